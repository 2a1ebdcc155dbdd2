import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * 战场画布类
 *
 * 负责战场地图上的按键处理：光标移动、武将移动、命令菜单和各类确认对话。
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {

    // ==================== 图像资源 ====================

    private Image panelImage;

    private Image buttonSheet;

    private Image recordImage;

    private Image backdropImage;

    private Image iconImage;

    /** 当前按键代码 */
    private byte keyState;

    /** 游戏逻辑对象 */
    private GameThread game;

    private byte selectedIndex;

    private byte selectedSlot;

    private boolean eventPending;

    /** 是/否对话框中的选择（0 为是） */
    private byte actionIndex;

    private byte[] aboutBytes;

    /** 当前提示消息 */
    private String message;

    private byte commandState;

    private byte[][] terrainGrid;

    private short commandIds;

    private boolean blocked;

    private short amount;

    private boolean inMoveMode;

    /** 当前操作的武将索引 */
    private byte activeUnitIndex;

    private boolean inMenu;

    private boolean alertShown;

    /** 剩余移动次数 */
    private byte movesLeft;

    /** 视口X偏移 */
    private byte scrollX;

    /** 视口Y偏移 */
    private byte scrollY;

    /** 武将所在地图X坐标 */
    private byte cursorX;

    /** 武将所在地图Y坐标 */
    private byte cursorY2;

    private byte dirY;

    private byte hp;

    private byte mp;

    private byte attack;

    /** 光标在视口内的X坐标 */
    private short cursorViewX;

    /** 光标在视口内的Y坐标 */
    private short cursorViewY;

    private boolean attackReady;

    private boolean defendReady;

    private boolean isTargeting;

    private boolean attacking;

    private boolean ambushSet;

    private boolean altTerrain;

    private boolean awaitingScoutChoice;

    private byte strategyIndex;

    private byte frameDelay;

    /** 命令菜单中选中的命令 */
    private byte cursorColumn;

    private boolean actionDone;

    private boolean drawGrid;

    private byte lastKey;

    /** 本次移动是否已离开原位 */
    private boolean hasMoved;

    private boolean blocked2;

    private boolean isShowingHint;

    /** 是/否对话框的提示文字 */
    private String dialogText;

    boolean hasPendingAction;

    boolean active3;

    public byte direction;

    public short cityIndex2;

    public boolean confirmed;

    public byte actionCode;

    public byte attackMode;

    public boolean autoPlay;

    private byte actionTaken;

    private boolean debugOverlay;

    /**
     * 处理按键输入
     */
    public final void handleInput() {
        // A pending event swallows exactly one key press; the key is consumed and nothing else
        // runs.
        if (eventPending) {
            eventPending = false;
            return;
        }

        // Once an action has finished, the next key reopens the command menu instead of being
        // handled as a move or selection.
        if (actionDone) {
            actionDone = false;
            ambushSet = true;
            hasPendingAction = false;
            return;
        }

        // A non-zero direction marks a message still on screen. Any key dismisses it, and most
        // codes also clear it and return. Some codes also advance the phase.
        switch (direction) {
            case 5:
            case 6:
            case 22:
                direction = 0;
                // Codes 5, 6 and 22 resolve the turn before phase 4 is set; the switch then
                // breaks, so the key is still handled below.
                game.resolveTurn();
                game.phase = 4;
                break;
            case 20:
            case 21:
            case 7:
            case 9:
                direction = 0;
                hasPendingAction = false;
                active3 = true;
                if (game.nextStep()) {
                    message = "撤退武将 " + game.names[game.attackerIndex];
                }
                return;
            case 8:
                direction = 0;
                game.phase = 1;
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            // Codes 10 to 14 fall through into the 15 to 19 group. They set phase 1 and then clear
            // the direction the same way.
            case 14:
                game.phase = 1;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                direction = 0;
                break;
            case 4:
                direction = 0;
                break;
            case 2:
            case 3:
                game.phase = 1;
                direction = 0;
                return;
            case 100:
                direction = 0;
                game.phase = 1;
                return;
            default:
                break;
        }

        // The scout prompt is shown one key press after it was armed. Difficulty modes above 2 get
        // a refusal text instead of the prompt.
        if (awaitingScoutChoice) {
            awaitingScoutChoice = false;
            if (game.mode <= 2) {
                message = "请选择要侦察的武将";
            }
            else {
                message = "超级难度无法查看敌将情报";
            }
            return;
        }

        // Key codes used here are 1 up, 2 down, 4 left, 8 right, 16 fire/confirm and 32 cancel;
        // the step directions passed to moveCursor are 2, 8, 4 and 6.
        switch (keyState) {
            case 1:
                if (attackReady && cursorY2 > 0) {
                    // 移动武将：按目标地形消耗移动力
                    if (game.musicData[activeUnitIndex] != 1) {
                        if (GameThread.classify(game.board[cursorY2 - 1][cursorX]) == 0) {
                            int step = GameThread.tileCost(game.board[cursorY2 - 1][cursorX], game.itemLevels[cityIndex2]);
                            debugLog("aStep:" + step + "-" + game.sfxData[activeUnitIndex]);
                            // In the menu phase each step subtracts the tile cost from the unit's
                            // move points. In the initial placement phase only the single
                            // movesLeft step is counted. With movesLeft at 0 the key is dropped.
                            if (step <= game.sfxData[activeUnitIndex]) {
                                if (inMenu) {
                                    game.sfxData[activeUnitIndex] -= step;
                                }
                                else if (movesLeft > 0) {
                                    movesLeft--;
                                }
                                else {
                                    return;
                                }
                                // The cursor moves inside the viewport until it reaches the top
                                // edge; after that the view scrolls instead.
                                if (cursorViewY > 0) {
                                    cursorViewY--;
                                }
                                else {
                                    scrollY--;
                                }
                                hasMoved = true;
                                cursorY2--;
                                game.attackerY[activeUnitIndex] = cursorY2;
                            }
                        }
                        debugLog("curP:" + game.attackerX[activeUnitIndex] + "-" + game.attackerY[activeUnitIndex]);
                    }
                    break;
                }
                if (altTerrain) {
                    selectPlan(2);
                    break;
                }
                if (hasPendingAction || defendReady && !awaitingScoutChoice || isTargeting && !altTerrain
                        || attacking) {
                    moveCursor(2);
                }
                return;
            case 2:
                // The bottom bound stops one row short of mapHeight, so the unit can never stand
                // on the last row.
                if (attackReady && cursorY2 < game.mapHeight - 2) {
                    if (game.musicData[activeUnitIndex] != 1) {
                        if (GameThread.classify(game.board[cursorY2 + 1][cursorX]) == 0) {
                            int step;
                            if ((step = GameThread.tileCost(game.board[cursorY2 + 1][cursorX], game.itemLevels[cityIndex2])) <= game.sfxData[activeUnitIndex]) {
                                if (inMenu) {
                                    game.sfxData[activeUnitIndex] -= step;
                                }
                                else {
                                    if (movesLeft <= 0) {
                                        return;
                                    }
                                    movesLeft--;
                                }
                                // The viewport is 19 rows tall (0 to 18). Scrolling stops at
                                // mapHeight - 19 so the view never runs past the map.
                                if (cursorViewY < 18) {
                                    cursorViewY++;
                                }
                                else if (scrollY < game.mapHeight - 19) {
                                    scrollY++;
                                }
                                cursorY2++;
                                game.attackerY[activeUnitIndex] = cursorY2;
                                hasMoved = true;
                            }
                        }
                    }
                    break;
                }
                if (altTerrain) {
                    selectPlan(8);
                    break;
                }
                if (hasPendingAction || defendReady && !awaitingScoutChoice || isTargeting && !altTerrain
                        || attacking) {
                    moveCursor(8);
                }
                return;
            case 8:
                // In a yes/no dialog, right selects "no" (1) and left selects "yes" (0) rather
                // than moving anything.
                if (blocked2 || isShowingHint) {
                    actionIndex = 1;
                    break;
                }
                // As with the bottom edge, the right bound stops at mapWidth - 2.
                if (attackReady && cursorX < game.mapWidth - 2) {
                    if (game.musicData[activeUnitIndex] != 1) {
                        if (GameThread.classify(game.board[cursorY2][cursorX + 1]) == 0) {
                            int step;
                            if ((step = GameThread.tileCost(game.board[cursorY2][cursorX + 1], game.itemLevels[cityIndex2])) <= game.sfxData[activeUnitIndex]) {
                                if (inMenu) {
                                    game.sfxData[activeUnitIndex] -= step;
                                }
                                else if (movesLeft > 0) {
                                    movesLeft--;
                                }
                                else {
                                    return;
                                }
                                // The viewport is 15 columns wide (0 to 14). Scrolling stops at
                                // mapWidth - 15.
                                if (cursorViewX < 14) {
                                    cursorViewX++;
                                }
                                else if (scrollX < game.mapWidth - 15) {
                                    scrollX++;
                                }
                                cursorX++;
                                game.attackerX[activeUnitIndex] = cursorX;
                                hasMoved = true;
                            }
                        }
                    }
                    break;
                }
                // Outside movement, left and right go first to the command menu, then to the map
                // cursor, the plan picker and the grid picker, in that priority.
                if (ambushSet) {
                    moveCommandSelection(6);
                }
                else if (hasPendingAction || defendReady && !awaitingScoutChoice || isTargeting && !altTerrain
                        || attacking) {
                    moveCursor(6);
                }
                else if (altTerrain) {
                    selectPlan(6);
                }
                else if (drawGrid) {
                    changePlanIndex(6);
                }
                else {
                    return;
                }
                break;
            case 4:
                if (blocked2 || isShowingHint) {
                    actionIndex = 0;
                    break;
                }
                if (attackReady && cursorX > 0) {
                    if (game.musicData[activeUnitIndex] != 1) {
                        if (GameThread.classify(game.board[cursorY2][cursorX - 1]) == 0) {
                            int step;
                            if ((step = GameThread.tileCost(game.board[cursorY2][cursorX - 1], game.itemLevels[cityIndex2])) <= game.sfxData[activeUnitIndex]) {
                                if (inMenu) {
                                    game.sfxData[activeUnitIndex] -= step;
                                }
                                else {
                                    if (movesLeft <= 0) {
                                        return;
                                    }
                                    movesLeft--;
                                }
                                if (cursorViewX > 0) {
                                    cursorViewX--;
                                }
                                else {
                                    scrollX--;
                                }
                                cursorX--;
                                game.attackerX[activeUnitIndex] = cursorX;
                                hasMoved = true;
                            }
                        }
                    }
                    break;
                }
                if (ambushSet) {
                    moveCommandSelection(4);
                }
                else if (hasPendingAction || defendReady && !awaitingScoutChoice || isTargeting && !altTerrain
                        || attacking) {
                    moveCursor(4);
                }
                else if (altTerrain) {
                    selectPlan(4);
                }
                else if (drawGrid) {
                    changePlanIndex(4);
                }
                else {
                    return;
                }
                break;
            case 16:
                if (isShowingHint) {
                    // 治疗确认：花费100并回复体力
                    if (actionIndex == 0) {
                        game.amount -= 100;
                        game.hp[cityIndex2] += game.rollBonus();
                        if (game.hp[cityIndex2] > game.maxHp[cityIndex2]
                                || game.hp[cityIndex2] < 0) {
                            game.hp[cityIndex2] = game.maxHp[cityIndex2];
                        }
                        direction = 17;
                    }
                    else {
                        actionIndex = 0;
                    }
                    hasPendingAction = true;
                    isShowingHint = false;
                }
                else if (blocked2) {
                    // 进入村庄确认：按地形类型分别处理
                    if (actionIndex == 0) {
                        byte terrain;
                        if ((terrain = (byte) (game.board[cursorY2][cursorX] & 0xf)) == 4) {
                            // A full-health unit gets message 15, and a unit with less than 100
                            // money gets message 16, instead of the heal dialog.
                            if (game.hp[cityIndex2] == game.maxHp[cityIndex2]) {
                                hasPendingAction = true;
                                direction = 15;
                            }
                            else if (game.amount < 100) {
                                hasPendingAction = true;
                                direction = 16;
                            }
                            else {
                                dialogText = "是否对武将进行治疗?";
                                isShowingHint = true;
                            }
                        }
                        else if (terrain == 1) {
                            game.phase = 5;
                        }
                        else if (terrain == 3) {
                            game.phase = 6;
                        }
                    }
                    else {
                        actionIndex = 0;
                        hasPendingAction = true;
                    }
                    blocked2 = false;
                }
                else if (hasPendingAction) {
                    selectUnitAtCursor();
                }
                else if (ambushSet) {
                    ambushSet = false;
                    // Command 0 (move) is refused with message 19 when the unit's state is above
                    // 3.
                    if (cursorColumn == 0
                            && game.attackerStates[activeUnitIndex] > 3) {
                        hasPendingAction = true;
                        direction = 19;
                    }
                    else {
                        executeAction(cursorColumn);
                        cursorColumn = 0;
                        active3 = true;
                    }
                }
                else if (active3) {
                    if (attackReady) {
                        game.attackerX[activeUnitIndex] = cursorX;
                        game.attackerY[activeUnitIndex] = cursorY2;
                        // Bit 64 on a board cell marks it as occupied by a unit. The move command
                        // clears it with & 0x3f, and it is set again here on the final square.
                        game.board[cursorY2][cursorX] |= 64;
                        active3 = false;
                        attackReady = false;
                        hasMoved = false;
                        if (inMenu) {
                            byte terrain = game.board[cursorY2][cursorX];
                            boolean isCity = (terrain &= 15) == 3 || terrain == 4
                                    || terrain == 1;
                            if (isCity) {
                                dialogText = "是否进入村庄?";
                                blocked2 = true;
                            }
                            else {
                                hasPendingAction = true;
                                message = "选择武将下命令";
                            }
                            if (inMenu) {
                                game.musicData[activeUnitIndex] = 1;
                            }
                        }
                        else if (activeUnitIndex == game.enemyCount - 1) {
                            inMenu = true;
                            activeUnitIndex = 0;
                            hasPendingAction = true;
                            movesLeft = 1;
                            game.phase = 1;
                            message = "选择武将下命令";
                        }
                        else {
                            active3 = true;
                            attackReady = true;
                            activeUnitIndex++;
                            alertShown = false;
                            initPosition();
                        }
                    }
                    else if (defendReady) {
                        showGeneralInfo();
                    }
                    else if (attacking) {
                        attackTarget();
                    }
                    else if (isTargeting) {
                        applyStrategy();
                    }
                    else if (drawGrid) {
                        if (selectedIndex == game.candidateCount2) {
                            game.continueTurn((byte) 0);
                        }
                        else {
                            game.continueTurn(game.bonusB[selectedIndex]);
                        }
                        selectedIndex = 0;
                        if (!confirmed) {
                            active3 = false;
                            dialogText = "选择武将下命令";
                            hasPendingAction = true;
                        }
                        else {
                            message = "撤退武将 " + game.names[game.attackerIndex];
                        }
                    }
                }
                break;
            case 32:
                if (active3) {
                    if (defendReady) {
                        ambushSet = true;
                        hasPendingAction = false;
                        defendReady = false;
                        active3 = false;
                        // Cancelling restores the viewport saved when the command started. dirY/hp
                        // hold the cursor view position and mp/attack hold the scroll.
                        cursorViewX = dirY;
                        cursorViewY = hp;
                        scrollX = mp;
                        scrollY = attack;
                    }
                    else if (attackReady) {
                        // 取消移动：武将回到原位
                        if (!inMenu) {
                            game.attackerX[activeUnitIndex] = dirY;
                            game.attackerY[activeUnitIndex] = hp;
                            movesLeft = 1;
                            cursorX = dirY;
                            cursorY2 = hp;
                            cursorViewX = (byte) (cursorX - scrollX);
                            cursorViewY = (byte) (cursorY2 - scrollY);
                        }
                        else if (hasMoved) {
                            hasMoved = false;
                            cursorX = dirY;
                            cursorY2 = hp;
                            // In the menu phase, cancelling after a move restores the move points
                            // that were saved in lastKey before the move began.
                            game.sfxData[activeUnitIndex] = lastKey;
                            game.attackerX[activeUnitIndex] = cursorX;
                            game.attackerY[activeUnitIndex] = cursorY2;
                            cursorViewX = (byte) (cursorX - scrollX);
                            cursorViewY = (byte) (cursorY2 - scrollY);
                            active3 = false;
                            attackReady = false;
                            ambushSet = true;
                            hasPendingAction = false;
                            // The start square is marked occupied again because the move command
                            // cleared its bit 64.
                            game.board[hp][dirY] |= 64;
                        }
                        else {
                            active3 = false;
                            attackReady = false;
                            ambushSet = true;
                            hasPendingAction = false;
                            game.board[hp][dirY] |= 64;
                        }
                    }
                    else if (isTargeting) {
                        altTerrain = false;
                        strategyIndex = 0;
                        ambushSet = true;
                        hasPendingAction = false;
                        isTargeting = false;
                        active3 = false;
                        scrollX = mp;
                        scrollY = attack;
                        cursorViewX = dirY;
                        cursorViewY = hp;
                    }
                    else if (attacking) {
                        attacking = false;
                        ambushSet = true;
                        hasPendingAction = false;
                    }
                    else if (drawGrid && !confirmed && !game.selectionLocked) {
                        drawGrid = false;
                        active3 = false;
                        ambushSet = true;
                        hasPendingAction = false;
                    }
                }
                else if (ambushSet) {
                    cursorColumn = 0;
                    ambushSet = false;
                    hasPendingAction = true;
                    message = "选择武将下命令";
                }
                break;
        }
    }

    /**
     * 选择光标位置的武将
     */
    private void selectUnitAtCursor() {
        // Only cells classified as 1 hold units. The viewport cursor plus the scroll offset gives
        // the map cell.
        if (GameThread.classify(game.board[cursorViewY + scrollY][cursorViewX + scrollX]) == 1) {
            for (byte i = 0; i < game.enemyCount; i++) {
                if (game.attackerX[i] == (byte) (cursorViewX + scrollX) && game.attackerY[i] == (byte) (cursorViewY + scrollY)) {
                    // Units in state 0, or in a state above 3, can be given commands; states 1 to
                    // 3 are skipped.
                    if (game.attackerStates[i] == 0 || game.attackerStates[i] > 3) {
                        hasPendingAction = false;
                        ambushSet = true;
                        cityIndex2 = game.adjacentSnapshot[i];
                        cursorX = game.attackerX[i];
                        cursorY2 = game.attackerY[i];
                        activeUnitIndex = i;
                    }
                }
            }
        }
    }

    /**
     * 执行命令菜单中选中的命令
     */
    private void executeAction(byte action) {
        switch (action) {
            case 0:
                byte i = 0;
                // This looks for the unit under the cursor. It saves the start square in dirY/hp
                // and the move points in lastKey so that a cancel can undo the move.
                while (i < game.enemyCount) {
                    if (game.attackerX[i] == cursorViewX + scrollX && game.attackerY[i] == cursorViewY + scrollY) {
                        attackReady = true;
                        cityIndex2 = game.adjacentSnapshot[i];
                        cursorX = (byte) (cursorViewX + scrollX);
                        cursorY2 = (byte) (cursorViewY + scrollY);
                        activeUnitIndex = i;
                        dirY = cursorX;
                        hp = cursorY2;
                        lastKey = game.sfxData[activeUnitIndex];
                        game.board[cursorY2][cursorX] &= 0x3f;
                        break;
                    }
                    i++;
                }
                // This check reads activeUnitIndex even when the loop found no unit, so the
                // previously active unit's flag decides the message.
                if (game.musicData[activeUnitIndex] == 0) {
                    attackReady = true;
                    message = "武将移动";
                }
                else {
                    message = "武将已经移动过了";
                }
                break;
            case 1:
                isTargeting = true;
                altTerrain = true;
                // The cursor view and scroll are saved so that cancelling a strategy or scout can
                // restore the screen.
                dirY = (byte) cursorViewX;
                hp = (byte) cursorViewY;
                mp = scrollX;
                attack = scrollY;
                frameDelay = game.getTier(cityIndex2);
                break;
            case 2:
                // Bit 16 of the link mask means an enemy is adjacent; without one the attack is
                // refused and the menu closes.
                if ((game.getLinks(cursorX, cursorY2) & 16) == 16) {
                    attacking = true;
                    message = "选择欲攻击敌将";
                }
                else {
                    message = "邻近无敌将!";
                    hasPendingAction = true;
                    active3 = false;
                }
                break;
            case 3:
                defendReady = true;
                dirY = (byte) cursorViewX;
                hp = (byte) cursorViewY;
                mp = scrollX;
                attack = scrollY;
                if (game.mode <= 2) {
                    message = "请选择要侦察的武将";
                }
                else {
                    message = "超级难度无法查看敌将情报";
                }
                break;
            case 4:
                game.selectCard(cityIndex2);
                // Direction 18 means the card selection ended with a message. In that case the
                // grid closes and command selection resumes; otherwise a retreat message names the
                // unit.
                if (direction == 18) {
                    drawGrid = false;
                    active3 = false;
                    hasPendingAction = true;
                }
                else {
                    message = "撤退武将 " + game.names[cityIndex2];
                }
                break;
            case 5:
                // Waiting ends this unit's input and sets phase 1.
                hasPendingAction = true;
                active3 = false;
                message = "我军待机中...";
                game.phase = 1;
                break;
        }
    }
}
