import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas that turns one key code per call into state changes for the current screen. Most screens
 * follow the same pattern: a confirming flag, a 0/1 confirmChoice flipped by the horizontal keys,
 * and a call back into gameState to close the screen.
 */
public final class BattleCanvas extends GameCanvas implements CommandListener {
    private byte mode;
    private Image[] images;
    private Image arrowImage;
    private Image backImage;
    private Image buttonImage;
    private Image titleImage;
    private Image headerImage;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image overlayImage;
    /**
     * Key code read by processInput. Across the screens, 1 moves the selection back, 2 moves it
     * forward, 4 and 8 step left and right, 16 accepts and 32 cancels. Any other value, including
     * 0, is ignored by most screens.
     */
    private byte keyAction;
    private GameThread gameState;
    private int screenWidth;
    private byte selection;
    private byte menuColumn;
    private byte menuRow;
    private boolean ignoreNextKey;
    private boolean confirming;
    private boolean subMenuOpen;
    private byte confirmChoice;
    private byte promptChoice;
    private byte page;
    private byte viewIndex;
    private byte[] aboutBytes;
    private String message;
    private String nextMessage;
    private byte menuState;
    private byte animFrame;
    private byte blinkCounter;
    private byte selectedCount;
    private boolean promptActive;
    private short selectedId;
    private short[] listIds;
    private byte listCount;
    private byte pageCount;
    private byte pageIndex;
    private boolean assigning;
    private boolean editing;
    private boolean choosingRow;
    private byte digitPos;
    private byte[] digits;
    /**
     * Troops not yet handed to an officer while troops are being assigned. Each edit of a row
     * moves its change in and out of this pool, so the pool plus the row values stays constant.
     */
    private short troopPool;
    private byte rowCursor;
    /**
     * One four-digit array per officer of the current city, indexed as rowCursor + pageIndex * 10,
     * with the lowest digit first.
     */
    private byte[][] rowDigits;
    /**
     * Value of the edited row before its last digit change. It is used to charge only the
     * difference to troopPool.
     */
    private short previousAmount;
    private boolean warningShown;
    private short[] values;
    private short[] valueLimits;
    private short goldAmount;
    private boolean viewingDetail;
    private Sango game;
    boolean loaded;
    boolean started;
    private byte returnMode;
    private short secondAmount;
    private short firstAmount;
    public short frameCount;
    public boolean soundEnabled;
    public byte speed;
    private byte step;
    boolean paused;
    public boolean showGrid;
    public boolean showHelp;
    public boolean showStatus;
    public boolean openedFromGame;
    private boolean skipRequested;
    private boolean textFinished;
    private byte textIndex;
    public boolean finished;

    /**
     * Handles keyAction for the current mode. Almost every path ends either with return or with
     * break dispatch, and both leave the method with nothing else to do after the switch. Modes 4,
     * 16, 18 and 24 have their own handlers.
     */
    public final void processInput() {
        dispatch: switch (mode) {
            case 4:
                handleKeysMode4();
                return;
            case 5:
                {
                    // While an info prompt is up, any real key closes the screen before anything
                    // else is looked at.
                    if (promptActive && keyAction > 0) {
                        gameState.closeInfo();
                        return;
                    }
                    switch (keyAction) {
                        case 1:
                            if (viewingDetail) {
                                selection--;
                                if (selection >= 0) {
                                    // The old portrait reference is dropped before the next one
                                    // loads, so only one image is held in slot 2 at a time.
                                    images[2] = null;
                                    images[2] = loadPortrait(gameState.officers[gameState.viewedCity][selection]);
                                    break dispatch;
                                }
                                // The index went below the first officer, so it is put back and
                                // the portrait is left unchanged.
                                selection++;
                                break dispatch;
                            }
                            return;
                        case 2:
                            if (viewingDetail) {
                                selection++;
                                if (selection < gameState.officerCounts[gameState.viewedCity]) {
                                    images[2] = null;
                                    images[2] = loadPortrait(gameState.officers[gameState.viewedCity][selection]);
                                    break dispatch;
                                }
                                // Stepping past the last officer of the viewed city undoes the
                                // increment in the same way.
                                selection--;
                                break dispatch;
                            }
                            return;
                        case 4:
                        case 8:
                            // Toggles between choice 0 (open the detail view) and choice 1
                            // (close).
                            confirmChoice ^= 1;
                            break dispatch;
                        case 16:
                            if (!viewingDetail) {
                                if (confirmChoice == 0) {
                                    viewingDetail = true;
                                    break dispatch;
                                }
                                gameState.closeInfo();
                                break dispatch;
                            }
                            // Accepting while the detail view is open always leaves the detail
                            // view. The screen itself closes only when choice 1 is selected.
                            viewingDetail = false;
                            if (confirmChoice == 1) {
                                break;
                            }
                            return;
                        case 32:
                            break;
                        default:
                            break dispatch;
                    }
                    gameState.closeInfo();
                    return;
                }
            case 6:
                {
                    // The first key after this menu opens is swallowed, so the key that opened it
                    // is not also treated as a menu action.
                    if (ignoreNextKey) {
                        ignoreNextKey = false;
                        break;
                    }
                    switch (keyAction) {
                        case 4:
                            if (!subMenuOpen) {
                                if (menuColumn > 0) {
                                    menuColumn--;
                                    break dispatch;
                                }
                                // Column movement wraps around the six columns, 0 to 5.
                                menuColumn = 5;
                                break dispatch;
                            }
                            if (menuRow > 0) {
                                menuRow--;
                                break dispatch;
                            }
                            // Inside an open column, row movement wraps around the four rows, 0 to
                            // 3.
                            menuRow = 3;
                            break dispatch;
                        case 8:
                            if (!subMenuOpen) {
                                if (menuColumn < 5) {
                                    menuColumn++;
                                    break dispatch;
                                }
                                menuColumn = 0;
                                break dispatch;
                            }
                            if (menuRow < 3) {
                                menuRow++;
                                break dispatch;
                            }
                            menuRow = 0;
                            break dispatch;
                        case 16:
                            if (!subMenuOpen) {
                                // The first accept only opens the column and starts at its top
                                // row. The second accept runs the entry chosen below.
                                subMenuOpen = true;
                                menuRow = 0;
                                break dispatch;
                            }
                            // Each column and row pair maps to a single screen. The byte passed is
                            // the mode that screen opens in, for example column 1 row 2 opens
                            // troop assignment as mode 8.
                            if (subMenuOpen && menuColumn == 0 && menuRow == 0) {
                                gameState.openCityInfo((byte) 1);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 0 && menuRow == 1) {
                                gameState.openMap((byte) 3);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 0 && menuRow == 2) {
                                gameState.showScreen((byte) 2);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 0 && menuRow == 3) {
                                gameState.openGoldInput((byte) 12);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 0) {
                                gameState.showScreen((byte) 6);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 1) {
                                gameState.openOfficerSelect((byte) 7);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 2) {
                                gameState.openTroopAssign((byte) 8);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 3) {
                                gameState.openValueInput((byte) 9);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 0) {
                                gameState.openReport((byte) 10);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 1) {
                                gameState.openResult((byte) 11);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 2) {
                                gameState.openConfirm((byte) 13);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 3) {
                                gameState.openAmountInput((byte) 14);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 0) {
                                gameState.openOfficerView((byte) 5);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 1) {
                                gameState.showScreen((byte) 20);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 2) {
                                gameState.openStory((byte) 21);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 3) {
                                gameState.showScreen((byte) 4);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 0) {
                                gameState.openOfficerList((byte) 15);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 1) {
                                gameState.openMapScreen((byte) 16);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 2) {
                                gameState.openSaveScreen((byte) 18);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 3) {
                                gameState.openOptions((byte) 19);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 0) {
                                gameState.showScreen((byte) 22);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 1) {
                                gameState.showScreen((byte) 23);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 2) {
                                // This is the only entry that switches the canvas mode directly
                                // instead of going through gameState.
                                setMode((byte) 24);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 3) {
                                game.exitGame();
                                break dispatch;
                            }
                            break;
                        case 32:
                            if (subMenuOpen) {
                                subMenuOpen = false;
                                break dispatch;
                            }
                            // Cancelling with no column open goes back to whatever screen was
                            // shown before the menu.
                            gameState.showScreen(gameState.previousScreen);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 7:
                {
                    switch (keyAction) {
                        case 1:
                            if (!confirming && !promptActive && selection > 0) {
                                selection--;
                                break dispatch;
                            }
                            break;
                        case 2:
                            {
                                // The last selectable row on the page is one past the final entry
                                // shown, and that extra row acts as the confirm row. Example: with
                                // 23 entries there are 3 pages and the last page holds 23 % 10 = 3
                                // entries. Rows 0 to 2 are entries and row 3 means done.
                                byte lastRow;
                                if (pageCount == 1) {
                                    lastRow = listCount;
                                } else if (pageIndex < pageCount - 1) {
                                    lastRow = 9;
                                } else {
                                    // On a last page holding exactly ten entries this gives 0, so
                                    // only row 0 can be reached there.
                                    lastRow = (byte) (listCount % 10);
                                }
                                if (!confirming && !promptActive && selection < lastRow) {
                                    selection++;
                                    break dispatch;
                                }
                                break;
                            }
                        case 4:
                            if (promptActive) {
                                // An open prompt takes the horizontal keys before the confirm
                                // dialog and paging do.
                                promptChoice ^= 1;
                                break dispatch;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            if (pageIndex > 0) {
                                pageIndex--;
                                // Changing page always puts the cursor back on the first row.
                                selection = 0;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (promptActive) {
                                promptChoice ^= 1;
                                break dispatch;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            if (pageIndex < pageCount - 1) {
                                pageIndex++;
                                selection = 0;
                                break dispatch;
                            }
                            break;
                        case 16:
                            {
                                if (promptActive) {
                                    if (promptChoice == 0) {
                                        gameState.answerPrompt(0);
                                        break dispatch;
                                    }
                                    gameState.answerPrompt(1);
                                    break dispatch;
                                }
                                if (gameState.singleSelect) {
                                    // Absolute list index from the page and the row. Example: page
                                    // 2, row 4 gives 24.
                                    int i = selection + pageIndex * 10;
                                    if (!confirming && i < listCount) {
                                        // Single-select mode keeps at most one flagged entry.
                                        // Choosing another entry moves the flag to it, and
                                        // choosing the same entry again clears the flag and leaves
                                        // nothing chosen.
                                        if (selectedId > 0) {
                                            gameState.selected[selectedId] = false;
                                            if (listIds[i] != selectedId) {
                                                gameState.selected[listIds[i]] = true;
                                                selectedId = listIds[i];
                                                showOfficer(selectedId);
                                                break;
                                            }
                                            selectedId = 0;
                                            break;
                                        }
                                        selectedId = listIds[i];
                                        gameState.selected[selectedId] = true;
                                        showOfficer(selectedId);
                                        break;
                                    }
                                    if (confirming) {
                                        gameState.finishSingleSelect((int) confirmChoice);
                                        break;
                                    }
                                    // Accepting on the confirm row works only once something is
                                    // chosen. Some callers finish at once, and others first ask
                                    // for confirmation.
                                    if (i == listCount && selectedId > 0) {
                                        if (!gameState.needsConfirm) {
                                            gameState.finishSingleSelect((int) confirmChoice);
                                            break;
                                        }
                                        confirming = true;
                                    }
                                    break dispatch;
                                }
                                int i = selection + pageIndex * 10;
                                if (!confirming && i < listCount) {
                                    // Multi-select toggles each entry and keeps selectedCount in
                                    // step with the flags in gameState.selected.
                                    if (!gameState.selected[listIds[i]]) {
                                        gameState.selected[listIds[i]] = true;
                                        selectedCount++;
                                        showOfficer(listIds[i]);
                                        break;
                                    }
                                    gameState.selected[listIds[i]] = false;
                                    selectedCount--;
                                    break;
                                }
                                if (confirming) {
                                    gameState.finishMultiSelect((int) confirmChoice);
                                    break;
                                }
                                // The confirm row in multi-select needs at least one flagged
                                // entry.
                                if (i == listCount && selectedCount > 0) {
                                    confirming = true;
                                }
                                break dispatch;
                            }
                        case 32:
                            // Cancel has an effect only on screens where needsConfirm is set. It
                            // then answers or finishes with choice 1.
                            if (gameState.needsConfirm) {
                                if (promptActive) {
                                    gameState.answerPrompt(1);
                                    break dispatch;
                                }
                                if (gameState.singleSelect) {
                                    gameState.finishSingleSelect(1);
                                    break dispatch;
                                }
                                gameState.finishMultiSelect(1);
                            }
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 8:
                {
                    switch (keyAction) {
                        case 1:
                            if (assigning && !confirming) {
                                if (choosingRow) {
                                    if (rowCursor > 0) {
                                        rowCursor--;
                                        break dispatch;
                                    }
                                    break;
                                }
                                // Raise one digit of the current officer's row, then undo the
                                // change if the new value is too large.
                                incrementDigit(rowDigits[rowCursor + pageIndex * 10], digitPos);
                                int i;
                                // One officer can hold at most 3000 troops, and no more than the
                                // pool plus what that officer already had. Example: with 500 in
                                // the pool and 2800 on the officer, the cap is 3000, not 3300.
                                if ((i = troopPool + previousAmount) > 3000) {
                                    i = 3000;
                                }
                                if (exceedsLimit(i, rowDigits[rowCursor + pageIndex * 10])) {
                                    decrementDigit(rowDigits[rowCursor + pageIndex * 10], digitPos);
                                }
                                // The pool is charged only with the change. Example: going from
                                // 1200 to 1300 takes 100 from the pool.
                                troopPool -= (short) (digitsToValue(rowDigits[rowCursor + pageIndex * 10]) - previousAmount);
                                previousAmount = digitsToValue(rowDigits[rowCursor + pageIndex * 10]);
                                break dispatch;
                            }
                            // Recruiting is allowed only while the city is below 31000 troops.
                            if (!confirming && gameState.cityTroops[gameState.currentCity] < 31000) {
                                incrementDigit(digits, digitPos);
                                int i;
                                // The recruit cap is the room left under 31000, but no more than
                                // five times the population. It is then limited by gold. At cost
                                // level 1 each troop costs 1 gold, and at every other level each
                                // costs 2. Example: 30000 troops, population 300 and 1500 gold at
                                // level 2 give min(1000, 1500) = 1000, then 1000 * 2 > 1500, so
                                // the cap becomes 750.
                                if ((i = 31000 - gameState.cityTroops[gameState.currentCity]) > gameState.cityPopulation[gameState.currentCity] * 5) {
                                    i = gameState.cityPopulation[gameState.currentCity] * 5;
                                }
                                if (gameState.costLevel == 1) {
                                    if (i > gameState.cityGold[gameState.currentCity]) {
                                        i = gameState.cityGold[gameState.currentCity];
                                    }
                                } else if (gameState.costLevel == 2) {
                                    if (i << 1 > gameState.cityGold[gameState.currentCity]) {
                                        i = gameState.cityGold[gameState.currentCity] / 2;
                                    }
                                } else if (i << 1 > gameState.cityGold[gameState.currentCity]) {
                                    i = gameState.cityGold[gameState.currentCity] / 2;
                                }
                                if (exceedsLimit(i, digits)) {
                                    decrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                            }
                            break;
                        case 2:
                            if (assigning && !confirming) {
                                // Moving down while choosing a row uses the same last-row rule as
                                // the selection list, so the row one past the last officer is the
                                // confirm row.
                                if (choosingRow) {
                                    int i;
                                    if (pageCount == 1) {
                                        i = gameState.officerCounts[gameState.currentCity];
                                    } else if (pageIndex < pageCount - 1) {
                                        i = 9;
                                    } else {
                                        i = gameState.officerCounts[gameState.currentCity] % 10;
                                    }
                                    if (rowCursor < i) {
                                        rowCursor++;
                                        break dispatch;
                                    }
                                    break;
                                }
                                // Lowering a row hands the difference back to the pool. The change
                                // is kept only if the pool stays between 0 and 31000 and the row
                                // stays at or below 3000. Otherwise the digit is raised back.
                                decrementDigit(rowDigits[rowCursor + pageIndex * 10], digitPos);
                                short pool;
                                if ((pool = (short) (troopPool - digitsToValue(rowDigits[rowCursor + pageIndex * 10]) + previousAmount)) <= 31000
                                        && digitsToValue(rowDigits[rowCursor + pageIndex * 10]) <= 3000 && pool >= 0) {
                                    troopPool = pool;
                                    previousAmount = digitsToValue(rowDigits[rowCursor + pageIndex * 10]);
                                    break dispatch;
                                }
                                incrementDigit(rowDigits[rowCursor + pageIndex * 10], digitPos);
                                break dispatch;
                            }
                            if (!confirming && gameState.cityTroops[gameState.currentCity] < 31000) {
                                decrementDigit(digits, digitPos);
                                int i;
                                if ((i = 31000 - gameState.cityTroops[gameState.currentCity]) > gameState.cityPopulation[gameState.currentCity] * 5) {
                                    i = gameState.cityPopulation[gameState.currentCity] * 5;
                                }
                                if (gameState.costLevel == 1) {
                                    if (i > gameState.cityGold[gameState.currentCity]) {
                                        i = gameState.cityGold[gameState.currentCity];
                                    }
                                } else if (gameState.costLevel == 2) {
                                    if (i << 1 > gameState.cityGold[gameState.currentCity]) {
                                        i = gameState.cityGold[gameState.currentCity] / 2;
                                    }
                                } else if (i << 1 > gameState.cityGold[gameState.currentCity]) {
                                    i = gameState.cityGold[gameState.currentCity] / 2;
                                }
                                if (exceedsLimit(i, digits)) {
                                    incrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                            }
                            break;
                        case 4:
                            if (assigning) {
                                // While a row is being edited the horizontal keys pick a digit.
                                // Otherwise they change the page and put the cursor on its top
                                // row.
                                if (editing) {
                                    digitPos = moveDigitLeft(digitPos);
                                } else if (pageIndex > 0) {
                                    pageIndex--;
                                    rowCursor = 0;
                                }
                                if (confirming) {
                                    confirmChoice ^= 1;
                                    break dispatch;
                                }
                                break;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            digitPos = moveDigitLeft(digitPos);
                            break dispatch;
                        case 8:
                            if (assigning) {
                                if (editing) {
                                    digitPos = moveDigitRight(digitPos);
                                } else if (pageIndex < pageCount - 1) {
                                    pageIndex++;
                                    rowCursor = 0;
                                }
                                if (confirming) {
                                    confirmChoice ^= 1;
                                    break dispatch;
                                }
                                break;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            digitPos = moveDigitRight(digitPos);
                            break dispatch;
                        case 16:
                            if (assigning) {
                                // Accepting on the row one past the last officer opens the final
                                // confirmation.
                                if (!confirming && rowCursor + pageIndex * 10 == gameState.officerCounts[gameState.currentCity]) {
                                    confirming = true;
                                    break dispatch;
                                }
                                if (confirming) {
                                    if (confirmChoice == 0) {
                                        // On yes, the city army total is rebuilt from scratch as
                                        // the sum of every officer's new troops, and whatever is
                                        // left in the pool becomes the city's own troops. On no,
                                        // nothing is written.
                                        gameState.cityArmyTotal[gameState.currentCity] = 0;
                                        for (byte index = 0; index < gameState.officerCounts[gameState.currentCity]; index++) {
                                            gameState.officerTroops[gameState.officers[gameState.currentCity][index]] = digitsToValue(rowDigits[index]);
                                            gameState.cityArmyTotal[gameState.currentCity] += gameState.officerTroops[gameState.officers[gameState.currentCity][index]];
                                        }
                                        gameState.cityTroops[gameState.currentCity] = troopPool;
                                    }
                                    gameState.finishTroopAssign(0);
                                    break dispatch;
                                }
                                // Accept toggles between editing the digits of the current row and
                                // choosing a row. Entering edit mode records the row's starting
                                // value for the pool accounting.
                                if (!editing) {
                                    editing = true;
                                    choosingRow = false;
                                    previousAmount = digitsToValue(rowDigits[rowCursor + pageIndex * 10]);
                                    break dispatch;
                                }
                                digitPos = 0;
                                editing = false;
                                choosingRow = true;
                                break dispatch;
                            }
                            if (!confirming) {
                                confirming = true;
                                break dispatch;
                            }
                            // A confirmed recruit moves this screen straight into the assignment
                            // phase. Each officer's current troops are loaded into rowDigits, and
                            // the pool starts from the city troops after recruiting.
                            if (confirmChoice == 0) {
                                short amount = digitsToValue(digits);
                                gameState.recruit(amount, gameState.currentCity);
                                digitPos = 0;
                                assigning = true;
                                confirming = false;
                                for (byte officer = 0; officer < gameState.officerCounts[gameState.currentCity]; officer++) {
                                    byte[][] rows = rowDigits;
                                    byte row = officer;
                                    short troops = gameState.officerTroops[gameState.officers[gameState.currentCity][officer]];
                                    // split the troop count into decimal digits, lowest digit first
                                    byte[] parts;
                                    (parts = new byte[4])[3] = (byte) (troops / 1000);
                                    // Example: 2507 troops gives parts[3]=2, parts[2]=5,
                                    // parts[1]=0 and parts[0]=7.
                                    if (parts[3] != 0) {
                                        parts[2] = (byte) ((troops - parts[3] * 1000) / 100);
                                    } else {
                                        parts[2] = (byte) (troops / 100);
                                    }
                                    if (parts[2] != 0) {
                                        parts[1] = (byte) ((troops - parts[3] * 1000 - parts[2] * 100) / 10);
                                    } else {
                                        parts[1] = (byte) ((troops - parts[3] * 1000) / 10);
                                    }
                                    if (parts[1] != 0) {
                                        parts[0] = (byte) (troops - parts[3] * 1000 - parts[2] * 100 - parts[1] * 10);
                                    } else {
                                        parts[0] = (byte) (troops % 10);
                                    }
                                    rows[row] = parts;
                                }
                                troopPool = gameState.cityTroops[gameState.currentCity];
                                break dispatch;
                            }
                            gameState.finishTroopAssign(1);
                            break dispatch;
                        case 32:
                            // Cancel during assignment returns choice 0, because the recruit has
                            // already been applied. Cancel before that returns choice 1.
                            if (assigning) {
                                gameState.finishTroopAssign(0);
                                break dispatch;
                            }
                            gameState.finishTroopAssign(1);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 9:
                {
                    // While the warning is up, any key clears it and puts the cursor back on the
                    // first value.
                    if (warningShown && keyAction > 0) {
                        warningShown = false;
                        confirming = false;
                        selection = 0;
                        break;
                    }
                    switch (keyAction) {
                        case 1:
                            // Selection 3 is the confirm row below the three values. Moving up
                            // from it leaves confirming.
                            if (selection == 3) {
                                confirming = false;
                            }
                            if (!editing && !confirming) {
                                if (selection > 0) {
                                    selection--;
                                }
                                // Moving to another value reloads the digit buffer from that
                                // value.
                                digits = valueToDigits(values[selection]);
                                break dispatch;
                            }
                            if (editing) {
                                incrementDigit(digits, digitPos);
                                if (exceedsLimit(valueLimits[selection], digits)) {
                                    decrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                            }
                            break;
                        case 2:
                            if (!editing && !confirming) {
                                if (selection < 3) {
                                    selection++;
                                }
                                if (selection == 3) {
                                    confirming = true;
                                    break dispatch;
                                }
                                digits = valueToDigits(values[selection]);
                                break dispatch;
                            }
                            if (editing) {
                                decrementDigit(digits, digitPos);
                                if (exceedsLimit(valueLimits[selection], digits)) {
                                    incrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                            }
                            break;
                        case 4:
                            // Digits are stored lowest first, so the left key moves to a higher
                            // place, up to index 3.
                            if (!confirming && digitPos < 3) {
                                digitPos++;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (!confirming && digitPos > 0) {
                                digitPos--;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 16:
                            // Outside the confirm row, accept toggles editing. Leaving edit mode
                            // stores the digits into the selected value, and entering it reloads
                            // the digits from that value.
                            if (!confirming) {
                                if (editing) {
                                    values[selection] = digitsToValue(digits);
                                } else {
                                    digits = valueToDigits(values[selection]);
                                }
                                editing = !editing;
                                break dispatch;
                            }
                            if (confirmChoice == 0) {
                                byte index = 0;
                                // 1 when none of the first three values is set
                                int i;
                                // Finds whether any of the three values is above zero. If none is,
                                // a warning is shown instead of applying them.
                                while (true) {
                                    if (index >= 3) {
                                        i = 1;
                                        break;
                                    }
                                    if (values[index] > 0) {
                                        i = 0;
                                        break;
                                    }
                                    index++;
                                }
                                if (i == 0) {
                                    gameState.applyValues(0, values);
                                    break dispatch;
                                }
                                warningShown = true;
                                break dispatch;
                            }
                            // Choice 1 always hands the values back, whatever they hold.
                            gameState.applyValues(1, values);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 10:
                if (keyAction > 0) {
                    gameState.closeReport();
                    return;
                }
                break;
            // In mode 11 a key closes the report but still reaches the handling below.
            case 11:
                if (keyAction > 0) {
                    gameState.closeReport();
                }
                // falls through into the handling of mode 12
            case 12:
                {
                    if (!warningShown) {
                        switch (keyAction) {
                            case 1:
                                if (editing) {
                                    incrementDigit(digits, digitPos);
                                    short limit;
                                    // The amount that can be entered is capped at the city
                                    // population or 100, whichever is lower.
                                    if ((limit = gameState.cityPopulation[gameState.currentCity]) > 100) {
                                        limit = 100;
                                    }
                                    if (exceedsLimit(limit, digits)) {
                                        decrementDigit(digits, digitPos);
                                        break dispatch;
                                    }
                                    break;
                                }
                                // Up and down move between the input field and the confirm row
                                // when no digits are being edited.
                                confirming = false;
                                break dispatch;
                            case 2:
                                if (editing) {
                                    decrementDigit(digits, digitPos);
                                    short limit;
                                    if ((limit = gameState.cityPopulation[gameState.currentCity]) > 100) {
                                        limit = 100;
                                    }
                                    if (exceedsLimit(limit, digits)) {
                                        incrementDigit(digits, digitPos);
                                        break dispatch;
                                    }
                                    break;
                                }
                                confirming = true;
                                break dispatch;
                            case 4:
                                if (editing) {
                                    digitPos = moveDigitLeft(digitPos);
                                    break dispatch;
                                }
                                if (!confirming) {
                                    selection = 0;
                                    break dispatch;
                                }
                                if (confirming) {
                                    confirmChoice ^= 1;
                                    break dispatch;
                                }
                                break;
                            case 8:
                                if (editing) {
                                    digitPos = moveDigitRight(digitPos);
                                    break dispatch;
                                }
                                if (!confirming) {
                                    // Option 1 can be picked only when the city has stock above
                                    // zero. Picking it resets the amount to 0.
                                    if (gameState.cityStock[gameState.currentCity] > 0) {
                                        selection = 1;
                                        goldAmount = 0;
                                        digits = valueToDigits(goldAmount);
                                        break dispatch;
                                    }
                                    break;
                                }
                                if (confirming) {
                                    confirmChoice ^= 1;
                                    break dispatch;
                                }
                                break;
                            case 16:
                                // Accept on option 0 toggles editing and always stores the current
                                // digits as goldAmount.
                                if (selection == 0) {
                                    editing = !editing;
                                    digitPos = 0;
                                    goldAmount = digitsToValue(digits);
                                    log(new StringBuffer("gold:").append(goldAmount).toString());
                                }
                                if (confirming) {
                                    if (warningShown) {
                                        warningShown = false;
                                        confirming = false;
                                        break dispatch;
                                    }
                                    if (confirmChoice == 0) {
                                        if (selection == 0) {
                                            // A zero amount on option 0 shows a warning instead of
                                            // finishing.
                                            if (goldAmount == 0) {
                                                warningShown = true;
                                                break dispatch;
                                            }
                                            warningShown = false;
                                            gameState.finishGoldInput(goldAmount, 0);
                                            log("go here");
                                            break dispatch;
                                        }
                                        // Option 1 always finishes with the fixed amount 200.
                                        gameState.finishGoldInput((short) 200, 0);
                                        break dispatch;
                                    }
                                    gameState.finishGoldInput((short) 0, 1);
                                    break dispatch;
                                }
                                break;
                            case 32:
                                gameState.finishGoldInput((short) 0, 1);
                                break;
                            default:
                                break dispatch;
                        }
                        return;
                    }
                    // The warning is dismissed by the next call, which also returns straight to
                    // editing the amount.
                    warningShown = false;
                    confirming = false;
                    editing = true;
                    break;
                }
            case 13:
                {
                    switch (keyAction) {
                        case 4:
                        case 8:
                            confirmChoice ^= 1;
                            break dispatch;
                        case 16:
                            gameState.answerConfirm((int) confirmChoice);
                            break dispatch;
                        case 32:
                            gameState.answerConfirm(1);
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 14:
                {
                    switch (keyAction) {
                        case 1:
                            if (editing) {
                                incrementDigit(digits, digitPos);
                                // Each of the two amounts is checked against its own limit in
                                // valueLimits, indexed by selection.
                                if (exceedsLimit(valueLimits[selection], digits)) {
                                    decrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                                break;
                            }
                            if (!confirming) {
                                selection = 0;
                                break dispatch;
                            }
                            if (confirming) {
                                confirming = false;
                                confirmChoice = 0;
                                break dispatch;
                            }
                            break;
                        case 2:
                            if (editing) {
                                decrementDigit(digits, digitPos);
                                if (exceedsLimit(valueLimits[selection], digits)) {
                                    incrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                                break;
                            }
                            if (!confirming) {
                                confirming = true;
                                break dispatch;
                            }
                            break;
                        case 4:
                            if (editing) {
                                digitPos = moveDigitLeft(digitPos);
                                break dispatch;
                            }
                            // The horizontal keys pick the first or second amount outside
                            // confirmation. Otherwise they toggle the confirm choice.
                            if (!confirming && !promptActive) {
                                selection = 0;
                                break dispatch;
                            }
                            confirmChoice ^= 1;
                            break dispatch;
                        case 8:
                            if (editing) {
                                digitPos = moveDigitRight(digitPos);
                                break dispatch;
                            }
                            if (!confirming && !promptActive) {
                                selection = 1;
                                break dispatch;
                            }
                            confirmChoice ^= 1;
                            break dispatch;
                        case 16:
                            // Choice 1 finishes with result 1 and the stored amounts. Choice 0
                            // falls to the call below with result 0.
                            if (confirming) {
                                if (confirmChoice != 0) {
                                    gameState.finishAmountInput(firstAmount, secondAmount, 1);
                                    break dispatch;
                                }
                            } else {
                                // Leaving edit mode stores the digits into the selected amount.
                                // Entering it loads that amount and starts at the lowest digit.
                                if (!confirming) {
                                    if (editing) {
                                        if (selection == 0) {
                                            firstAmount = digitsToValue(digits);
                                        } else {
                                            secondAmount = digitsToValue(digits);
                                        }
                                    } else {
                                        if (selection == 0) {
                                            digits = valueToDigits(firstAmount);
                                        } else {
                                            digits = valueToDigits(secondAmount);
                                        }
                                        digitPos = 0;
                                    }
                                    editing = !editing;
                                    break dispatch;
                                }
                                if (!confirming) {
                                    break;
                                }
                                confirming = false;
                                if (confirmChoice == 0) {
                                    if (selection == 0) {
                                        firstAmount = digitsToValue(digits);
                                    } else {
                                        secondAmount = digitsToValue(digits);
                                    }
                                    gameState.finishAmountInput(firstAmount, secondAmount, 0);
                                    break dispatch;
                                }
                            }
                            gameState.finishAmountInput(firstAmount, secondAmount, 0);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 15:
                {
                    switch (keyAction) {
                        case 1:
                            if (!confirming && selection > 0) {
                                images[0] = null;
                                selection--;
                                // The portrait is found through three lookups: list entry to
                                // general, then general to portrait id.
                                short portrait = gameState.portraitIds[gameState.generalIds[gameState.listEntries[selection]]];
                                images[0] = loadPortrait(portrait);
                                break dispatch;
                            }
                            break;
                        case 2:
                            // listSize is the upper bound here, so the selection never goes past
                            // the last entry.
                            if (!confirming && selection < gameState.listSize - 1) {
                                images[0] = null;
                                selection++;
                                short portrait = gameState.portraitIds[gameState.generalIds[gameState.listEntries[selection]]];
                                images[0] = loadPortrait(portrait);
                                break dispatch;
                            }
                            break;
                        case 4:
                        case 8:
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 16:
                            if (confirming) {
                                // The chosen list entry is passed back along with the answer.
                                // Cancel passes choice 1.
                                gameState.finishListChoice(gameState.listEntries[selection], (int) confirmChoice);
                                break dispatch;
                            }
                            confirming = true;
                            break dispatch;
                        case 32:
                            gameState.finishListChoice(gameState.listEntries[selection], 1);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 16:
                handleKeysMode16();
                return;
            case 17:
                {
                    switch (keyAction) {
                        case 1:
                            if (!confirming && selection > 0) {
                                selection--;
                                break dispatch;
                            }
                            break;
                        case 2:
                            // The options screen has four rows on each of four pages, 0 to 3.
                            if (!confirming && selection < 3) {
                                selection++;
                                break dispatch;
                            }
                            break;
                        case 4:
                            if (!confirming && page > 0) {
                                page--;
                                selection = 0;
                                break dispatch;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (!confirming && page < 3) {
                                page++;
                                selection = 0;
                                break dispatch;
                            }
                            if (confirming) {
                                confirmChoice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 16:
                            if (!confirming) {
                                confirming = true;
                                break dispatch;
                            }
                            if (confirmChoice == 0) {
                                applyOptions();
                                break dispatch;
                            }
                            // A declined or cancelled options screen sets the game state back to 2
                            // when it was opened during play. Otherwise the page is closed.
                            if (openedFromGame) {
                                gameState.state = 2;
                                break dispatch;
                            }
                            gameState.closePage(1);
                            break dispatch;
                        case 32:
                            if (openedFromGame) {
                                gameState.state = 2;
                                break dispatch;
                            }
                            gameState.closePage(1);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 18:
                handleKeysMode18();
                return;
            case 23:
                {
                    // Once the last text has been shown, the next call exits the game.
                    if (textFinished || skipRequested) {
                        textFinished = false;
                        gameState.state = 1;
                        game.exitGame();
                    }
                    // Up to seven texts are shown, one for each call, from index 0 to 6.
                    if (textIndex < 7) {
                        nextMessage = gameState.getText((int) textIndex);
                        String text = nextMessage;
                        message = text;
                        textIndex++;
                        break;
                    }
                    // After the seventh text the next call leaves through the exit above.
                    textFinished = true;
                    return;
                }
            case 24:
                handleKeysMode24();
                break;
            default:
                return;
        }
    }
}
