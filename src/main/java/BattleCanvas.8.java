import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
        private byte mode;
        private Image[] images;
        private Image arrowImage;
        private Image backImage;
        private Image buttonImage;
        private Image headerImage;
        private byte keyAction;  // last key action code
        private GameThread gameState;
        private int screenWidth;

        private int screenHeight;

        private boolean eventPending;

        private byte actionIndex;
        private byte[] aboutBytes;
        private String message;
        private String messageText;
        private short amount;
        private boolean autoRepeat;
        private boolean battleOver;
        private int foodValue;
        private boolean inMoveMode;
        private Sango game;
        private byte activeUnitIndex;
        private boolean inMenu;
        private byte scrollX;
        private byte scrollY;
        private byte cursorX;
        private byte cursorY2;
        private byte dirY;
        private byte hp;
        private byte mp;
        private short cursorViewX;
        private short cursorViewY;
        private boolean attackReady;
        private boolean ambushSet;
        private boolean altTerrain;
        boolean hasPendingAction;
        boolean active3;
        private boolean awaitingScoutChoice;

        private byte strategyIndex;

        private byte cursorColumn;

        private boolean actionDone;

        private boolean drawGrid;

        private boolean blocked2;

        private  boolean isShowingHint;

        private  String dialogText;

        public byte direction;
        public short cityIndex2;
        public boolean confirmed;
        public byte attackMode;
        boolean animating2;
        private byte actionTaken;
        private boolean debugOverlay;
        public boolean exitRequested;

        // Draws the units of both sides, the cursor, the HUD bar and any open overlays;
        // errors are reported through reportError.
        private void drawObject2(Graphics graphics) {
        try {
            for (byte index = 0; index < gameState.enemyCount; index++) {
                // States 1 to 3 are skipped, so only state 0 or states above 3 are drawn, and only
                // when the tile is inside the map and walkable.
                if ((gameState.attackerStates[index] == 0 || gameState.attackerStates[index] > 3) && isInsideMap((int) gameState.attackerX[index], (int) gameState.attackerY[index]) && isWalkable(gameState.attackerX[index], gameState.attackerY[index])) {
                    int column = gameState.cardValue[gameState.adjacentSnapshot[index]] / 300;
                    // Column is cardValue / 300, so each 300 of the value moves one 15-pixel
                    // column right; e.g. 650 gives column 2, source x 30. Row is itemLevels - 1,
                    // so level 1 is the top row. The shift binds after the subtraction: (attackerX
                    // - scrollX) * 16 is the screen position of the tile.
                    graphics.drawRegion(images[5], column * 15, (gameState.itemLevels[gameState.adjacentSnapshot[index]] - 1) * 15, 16, 16, 0, gameState.attackerX[index] - scrollX << 4, gameState.attackerY[index] - scrollY << 4, 20);
                    if (index == 0) {
                        graphics.setColor(16776960);
                        // Only the first attacker gets the 2x2 yellow dot inset 3 pixels from its
                        // tile corner.
                        graphics.fillRect((gameState.attackerX[index] - scrollX << 4) + 3, (gameState.attackerY[index] - scrollY << 4) + 3, 2, 2);
                        graphics.setColor(0);
                    }
                    // musicData 0 gives a green frame; any other value gives a grey one.
                    if (gameState.musicData[index] == 0) {
                        graphics.setColor(62720);
                        graphics.drawRect(gameState.attackerX[index] - scrollX << 4, gameState.attackerY[index] - scrollY << 4, 15, 15);
                        graphics.setColor(0);
                    } else {
                        graphics.setColor(9868950);
                        graphics.drawRect(gameState.attackerX[index] - scrollX << 4, gameState.attackerY[index] - scrollY << 4, 15, 15);
                        graphics.setColor(0);
                    }
                }
            }
            for (byte index = 0; index < gameState.defenderCount; index++) {
                if ((gameState.defenderStates[index] == 0 || gameState.defenderStates[index] > 3) && isInsideMap((int) gameState.defenderX[index], (int) gameState.defenderY[index]) && isWalkable(gameState.defenderX[index], gameState.defenderY[index])) {
                    int column = gameState.cardValue[gameState.defenderUnits[index]] / 300;
                    // Defender sprites take rows itemLevels + 2, three rows below the attacker row
                    // for the same level; e.g. level 1 uses row 3, source y 45.
                    graphics.drawRegion(images[5], column * 15, (gameState.itemLevels[gameState.defenderUnits[index]] + 2) * 15, 16, 16, 0, gameState.defenderX[index] - scrollX << 4, gameState.defenderY[index] - scrollY << 4, 20);
                    // The red frame on the first defender is shown only while gameState.mode is 2
                    // or less.
                    if (gameState.mode <= 2 && index == 0) {
                        graphics.setColor(16275794);
                        graphics.drawRect(gameState.defenderX[index] - scrollX << 4, gameState.defenderY[index] - scrollY << 4, 15, 15);
                        graphics.setColor(0);
                    }
                }
            }
            if (gameState.canMove) {
                if (!attackReady) {
                    // The cursor image sits 8 pixels into its tile, so anchor 20 (top-left) places
                    // it at the tile centre.
                    graphics.drawImage(images[0], (cursorViewX << 4) + 8, (cursorViewY << 4) + 8, 20);
                } else {
                    graphics.setColor(16275794);
                    // While an attack is ready, a red frame at the target tile replaces the cursor
                    // image.
                    graphics.drawRect(cursorX - scrollX << 4, cursorY2 - scrollY << 4, 15, 15);
                    graphics.setColor(16777215);
                }
            }
            // The HUD bar is anchored bottom-left (36) at screenHeight, so it fills the last 22
            // pixels of the screen.
            graphics.drawRegion(images[6], 0, 0, 240, 22, 0, 0, screenHeight, 36);
            if (ambushSet) {
                // The status message is cleared on every frame while ambushSet holds.
                message = "";
                // The second 22-pixel row of images[6] draws over the plain bar. The yellow box
                // moves 36 pixels per cursorColumn; e.g. column 2 starts at x 86.
                graphics.drawRegion(images[6], 0, 22, 240, 22, 0, 0, screenHeight, 36);
                graphics.setColor(16776960);
                graphics.drawRect(14 + 36 * cursorColumn, screenHeight - 18, 31, 16);
            }
            graphics.setColor(16777215);
            if (gameState.canMove) {
                // Anchor 24 (top-right) right-aligns these lines at screenWidth.
                graphics.drawString(new StringBuffer("机动力:").append(String.valueOf(gameState.sfxData[activeUnitIndex])).toString(), screenWidth, 5, 24);
                graphics.drawString(new StringBuffer("粮食: ").append(String.valueOf(gameState.ammoLeft)).toString(), screenWidth, 25, 24);
                graphics.drawString(new StringBuffer("金子: ").append(String.valueOf(gameState.alpha)).toString(), screenWidth, 45, 24);
            } else {
                graphics.drawString(new StringBuffer("粮食: ").append(String.valueOf(gameState.ammoTotal)).toString(), screenWidth, 5, 24);
                graphics.drawString(new StringBuffer("金子: ").append(String.valueOf(gameState.attackBonus)).toString(), screenWidth, 25, 24);
            }
            String label;
            // The day shown is capped at 30; any lightLevel above 30 shows as 30.
            if (gameState.lightLevel > 30) {
                label = GameStrings.formatDay(30);
            } else {
                label = GameStrings.formatDay(gameState.lightLevel);
            }
            graphics.drawString(label, 3, 3, 20);
            if (awaitingScoutChoice) {
                drawAiEventPanel(graphics);
            }
            if (altTerrain) {
                drawTerrainPanel(graphics);
            }
            if (actionDone) {
                graphics.setColor(10656072);
                graphics.fillRect(36, 57, 167, 140);
                graphics.drawImage(images[9], screenWidth >> 1, 60, 17);
                graphics.setColor(10053120);
                graphics.drawRect(36, 57, 167, 140);
                graphics.drawImage(images[7], screenWidth >> 1, 50, 17);
                graphics.setColor(16777215);
                graphics.drawString(describeEvent(100), screenWidth >> 1, 156, 17);
                // The cursor view is set from the cursor and scroll on every frame while
                // actionDone holds, so the cursor follows the map scroll.
                cursorViewX = (byte) (cursorX - scrollX);
                cursorViewY = (byte) (cursorY2 - scrollY);
                message = new StringBuffer("使用计策: ").append(GameStrings.tacticNames[strategyIndex]).toString();
            }
            if (drawGrid) {
                drawUnitList(graphics);
            }
            if (direction > 0) {
                drawHint(graphics, describeEvent((int) direction));
            }
            if (blocked2 || isShowingHint) {
                String dialog = dialogText;
                byte actionIdx = actionIndex;
                drawDialog(graphics, dialog);
            } else {
                // The dialog image is dropped once no dialog or hint is shown, so that slot holds
                // nothing while unused.
                images[1] = null;
            }
            drawHeaderBar(graphics);
        } catch (Exception ex) {
            reportError(new StringBuffer("drawObject():").append(ex.toString()).toString());
        }
    }


        // Loads the picture and builds the message text for the current AI event.
        private void showAiEvent() {
        // Every event code is reported first, including codes no case below handles.
        reportError(new StringBuffer("AI事件类型:").append(gameState.actionCode).toString());
        switch (gameState.actionCode) {
            case 1:
                images[0] = loadImage(120);
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.owner[gameState.currentCity]])).append(" 军攻打 ").append(gameState.labels2[gameState.targetGroup]).append("...").toString();
                break;
            case 2:
                images[0] = loadImage(121);
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.owner[gameState.currentCity]])).append(" 占领空城 ").append(gameState.labels2[gameState.targetGroup]).append("!").toString();
                break;
            case 3:
                images[0] = loadImage(120);
                // Case 3 always names entry 0 in names and labels2, not the current city's owner
                // or target.
                messageText = new StringBuffer(String.valueOf(gameState.names[0])).append(" 军攻打 ").append(gameState.labels2[0]).append("...").toString();
                break;
            case 4:
                images[0] = loadImage(122);
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.owner[gameState.currentCity]])).append(" 军攻占了 ").append(gameState.labels2[gameState.targetGroup]).append("!").toString();
                break;
            case 5:
                images[0] = loadImage(123);
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.owner[gameState.currentCity]])).append(" 军攻打 ").append(gameState.labels2[gameState.targetGroup]).append("失败了!").toString();
                break;
            case 6: // 旱灾
                images[0] = loadImage(124);
                messageText = " 发生旱灾!波及城市:";
                // Each affected city is appended with a leading space; with candidateCount2 at 0
                // only the heading is left.
                for (byte index = 0; index < gameState.candidateCount2; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.labels2[gameState.bonusB[index]]).toString();
                }
                break;
            case 7: // 水灾
                images[0] = loadImage(125);
                messageText = "发生水灾!波及城市:";
                for (byte index = 0; index < gameState.candidateCount2; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.labels2[gameState.bonusB[index]]).toString();
                }
                break;
            case 8: // 蝗灾
                images[0] = loadImage(126);
                messageText = "发生蝗灾!波及城市:";
                for (byte index = 0; index < gameState.candidateCount2; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.labels2[gameState.bonusB[index]]).toString();
                }
                break;
            case 9: // 瘟疫
                images[0] = loadImage(127);
                messageText = "发生瘟疫!波及城市:";
                for (byte index = 0; index < gameState.candidateCount2; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.labels2[gameState.bonusB[index]]).toString();
                }
                break;
            case 10: // 收金
                images[0] = loadImage(128);
                messageText = "收金的季节到了!";
                break;
            case 11: // 收粮
                images[0] = loadImage(129);
                messageText = "收粮的季节到了!";
                break;
            case 12:
                images[0] = loadImage(130);
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.attackerIndex])).append("跟随 ").append(gameState.names[gameState.activeSlot]).append(" 加入我军为君主效力!").toString();
                break;
            case 13:
                images[0] = loadImage(136);
                messageText = "百姓发生骚乱,波及城市:";
                for (byte index = 0; index < gameState.candidateCount2; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.labels2[gameState.bonusB[index]]).toString();
                }
                break;
            // Cases 14 and up load no picture, so images[0] keeps whatever an earlier event left
            // in it.
            case 14:
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.baseValues[gameState.activeIndex]])).append("　停战结束!").toString();
                break;
            case 16:
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.activeSlot])).append("正与敌方会谈中...").toString();
                break;
            case 17:
                messageText = new StringBuffer("糟了,").append(gameState.names[gameState.activeSlot]).append("投奔了").append(gameState.names[gameState.owner[gameState.currentCity]]).toString();
                break;
            case 18:
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.activeSlot])).append(" 势力灭亡了!").toString();
                break;
            case 19:
                messageText = new StringBuffer(String.valueOf(gameState.names[gameState.activeSlot])).append("死亡,新君主 ").append(gameState.names[gameState.baseValues[gameState.activeIndex]]).append(" 继位!").toString();
                break;
            // Code 15 and unknown codes leave messageText and images[0] unchanged.
            default:
                break;
        }
    }


        // Builds the message for a faction event and marks it as pending.
        final void showEvent(byte eventType, short factionIndex, short successorIndex) {
        // The flag is set before the switch, so an eventType other than 2, 5 or 6 still marks an
        // event as pending while keeping the old message.
        eventPending = true;
        switch (eventType) {
            case 2: // 君主死亡
                messageText = new StringBuffer(String.valueOf(gameState.names[factionIndex])).append("　君主死亡!").toString();
                break;
            case 5: // 势力灭亡
                messageText = new StringBuffer(String.valueOf(gameState.names[factionIndex])).append(" 势力灭亡了!").toString();
                break;
            // successorIndex is read only for type 6.
            case 6: // 新君主继位
                messageText = new StringBuffer(String.valueOf(gameState.names[factionIndex])).append("死亡,新君主 ").append(gameState.names[successorIndex]).append(" 继位!").toString();
                break;
        }
    }

        // '*' and '#' add 1000 to values of the current city.
        public final void keyReleased(int keyCode) {
        // Releasing any key clears exitRequested, which keyRepeated sets.
        exitRequested = false;
        // Codes 42 and 35 are '*' and '#'. Each release adds 1000 with no upper bound, so repeated
        // releases can overflow the array's element type.
        if (keyCode == 42) {
            gameState.defense[gameState.currentCity] += 1000;
        }
        if (keyCode == 35) {
            gameState.hitPoints[gameState.currentCity] += 1000;
        }
    }

        public final void keyRepeated(int keyCode) {
        // Repeats map only the four directions: right 8, left 4, down 2, up 1. Softkeys and fire
        // do not repeat. Negative codes are device keys and 50 to 56 are the digit keys.
        exitRequested = true;
        switch (keyCode) {
            case -4:
            // This case breaks where the others return; both just end the method.
            case 54:
                keyAction = 8;
                break;
            case -3:
            case 52:
                keyAction = 4;
                return;
            case -2:
            case 56:
                keyAction = 2;
                return;
            case -1:
            case 50:
                keyAction = 1;
                return;
            default:
                break;
        }
    }

        public final void keyPressed(int keyCode) {
        switch (keyCode) {
            // Flags are single bits: up 1, down 2, left 4, right 8, fire 16, softkey or 7 as 32. A
            // press replaces the earlier action instead of adding to it.
            case -7:
            case 55:
                keyAction = 32;
                return;
            case -5:
            case 53:
                keyAction = 16;
                return;
            case -4:
            case 54:
                keyAction = 8;
                return;
            case -3:
            case 52:
                keyAction = 4;
                return;
            case -2:
            case 56:
                keyAction = 2;
                return;
            case -1:
            case 50:
                keyAction = 1;
                // Other keys leave keyAction unchanged.
                return;
        }
    }
    }
