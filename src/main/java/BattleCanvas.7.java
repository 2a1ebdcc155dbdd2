import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Game canvas: draws the battle scene, the terrain map, the command panel and the info panels.
public final class BattleCanvas extends GameCanvas
        implements CommandListener {
    private byte mode;
    private Image[] images;
    private Image arrowImage;
    private Image panelImage;
    private Image titleImage;
    private Image overlayImage;
    private Image backgroundImage;
    private Image extraImage;
    private GameState game;
    private int screenWidth;
    private int screenHeight;
    private byte selectedIndex;
    private boolean showHint;
    private byte choice;
    private String message;
    private boolean cityUnguarded;
    private boolean entering;
    private byte digitPos;
    private byte[] digits;
    private byte scrollX;
    private byte scrollY;
    private boolean menuOpen;
    private boolean dialogOpen;
    private boolean waitingInput;
    boolean redrawNeeded;
    boolean paused;
    private boolean turnOver;
    private byte strategyIndex;
    private byte frameDelay;
    private boolean playerTurn;
    private byte phase;
    private boolean soundOn;
    private boolean vibrationOn;
    private boolean loading;
    private String statusText;
    private short cursorPosX;
    private short cooldown;
    public short cityIndex2;
    public short rightCityIndex;
    public boolean finished;
    private boolean hasFlag;
    public byte pageIndex;
    private short camX;
    private short camY;
    private short camW;
    private short camH;
    public byte state;
    boolean active;
    private int cursorRow;
    private int originY;
    public boolean mapLoaded;
    public boolean isRunning;
    public boolean fullScreen2;
    private byte leftModifier;
    private byte cityType;
    public boolean blinkOn;
    public boolean keyHeld;
    private String displayText;

    private static final int 宫廷 = 10053120;

    private void drawBattleScene(Graphics graphics) {
        for (byte dirty3 = 0; dirty3 < 5; dirty3++) {
            for (byte dirty4 = 0; dirty4 < 4; dirty4++) {
                // Draws a 4 by 5 grid of 64 pixel tiles (256 by 320), taking the column of the
                // source strip picked by cityType; 64 is 1 << 6, so cityType 2 reads from x = 128.
                graphics.drawRegion(images[0], cityType << 6, 0, 64, 64,
                        0, dirty4 << 6, dirty3 << 6, 0);
            }
        }
        if (hasFlag) {
            for (byte i = 0; i < 15; i++) {
                graphics.drawRegion(images[8], 0, 0, 16, 16, 0, i << 4,
                        16, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(images[8], 0, 0, 16, 16, 0, i << 4,
                        144, Graphics.TOP | Graphics.LEFT);
            }
            // The board is read through pageIndex as a 15 column window, so board2 rows must hold
            // at least pageIndex + 15 entries or this indexing throws.
            for (byte i = 0; i < 15; i++) {
                for (byte j = 0; j < 7; j++) {
                    // The mask 0x32 keeps bits 0x20, 0x10 and 0x02 only; a cell with no kept bit
                    // maps to -1 and draws nothing, and mixed values such as 0x12 fall to default
                    // and draw tile column 0.
                    byte value = (byte) (game.board2[j][i + pageIndex] & 0x32);
                    int drawX = 0;
                    switch (value) {
                        case 0:
                            drawX = -1;
                            break;
                        case 2:
                            drawX = 1;
                            break;
                        case 32:
                            drawX = 0;
                            break;
                        case 16:
                            drawX = 2;
                            break;
                        default:
                            break;
                    }
                    if (drawX >= 0) {
                        graphics.drawRegion(images[8], drawX << 4, 0,
                                16, 16, 0, i << 4, (j << 4) + 32,
                                Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
        }
        graphics.drawRegion(images[1], 0, 0, 240, 92, 0, screenWidth >> 1,
                screenHeight, Graphics.BOTTOM | Graphics.HCENTER);
        graphics.setColor(16275794);
        // The high nibble of buyCount and lastCommand picks a glyph; a value of 0x53 selects entry
        // 5, so skillGlyphs needs one entry per possible high nibble.
        int dirty6 = game.buyCount >> 4;
        int dirty7 = game.lastCommand >> 4;
        graphics.drawString(GameStrings.skillGlyphs[dirty6], 53, screenHeight,
                Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameStrings.skillGlyphs[dirty7], screenWidth - 53, screenHeight,
                Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(images[5], 0, 230, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[6], screenWidth, 230, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString(game.names[cityIndex2], 24, screenHeight - 2, Graphics.BOTTOM
                | Graphics.HCENTER);
        graphics.drawString(game.names[rightCityIndex], 216, screenHeight
                - 2, Graphics.BOTTOM | Graphics.HCENTER);
        // refreshDisplay is called before the bonus columns are read, so the four rows drawn below
        // show values computed for this frame.
        game.refreshDisplay();
        for (byte i = 0; i < 4; i++) {
            graphics.drawString(String.valueOf(game.bonusA2[i]), 110, 235 + i
                    * 21, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(String.valueOf(game.bonusB2[i]), 138, 235 + i
                    * 21, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0);
        // These origins place the minimap one pixel inside the frame drawn at (80, 170), so cell
        // (0, 0) fills from (81, 171); each map cell is 5 pixels, and a 10 by 6 map gives a 52 by
        // 32 frame.
        cursorRow = 81;
        originY = 171;
        graphics.drawRect(80, 170, game.mapWidth2 * 5 + 2,
                game.mapHeight2 * 5 + 2);
        for (byte i = 0; i < game.countA; i++) {
            drawUnit(graphics, (byte) 0, i);
        }
        for (byte i = 0; i < game.boardSize; i++) {
            drawUnit(graphics, (byte) 1, i);
        }
        // The moving marker advances 8 pixels per frame toward the target set by setMoveRoute and
        // turns itself off on arrival; the stop test is exact equality, so start and end must
        // differ by a multiple of 8, which the 16 pixel steps ensure.
        if (mapLoaded) {
            switch (leftModifier) {
                case 2:
                    if (camY != camH) {
                        camY -= 8;
                        break;
                    }
                    mapLoaded = false;
                    break;
                case 4:
                    if (camX != camW) {
                        camX -= 8;
                        break;
                    }
                    mapLoaded = false;
                    break;
                case 6:
                    if (camX != camW) {
                        camX += 8;
                        break;
                    }
                    mapLoaded = false;
                    break;
                case 8:
                    if (camY != camH) {
                        camY += 8;
                        break;
                    }
                    mapLoaded = false;
                    break;
                default:
                    break;
            }
            if (mapLoaded) {
                // The marker is shifted left by the scroll page (pageIndex columns of 16 pixels)
                // and down 32 to match the board origin used by drawUnit.
                graphics.drawImage(images[3], camX - (pageIndex << 4),
                        camY + 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (isRunning) {
            // The indicator is drawn one column right of unit 0 of side 0 only while that unit
            // stays below column 13, and one row above it, clamped at row 0.
            if (game.cellCols[0][0] < 13) {
                int x = game.cellCols[0][0] + 1;
                int y = game.rows[0][0] - 1;
                if (y < 0) {
                    y = 0;
                }
                // The image is loaded lazily on first use and then kept in the shared slot;
                // drawStrategyMenu fills the same slot with a different resource when it runs
                // first.
                if (images[7] == null) {
                    images[7] = loadImage(105);
                }
                graphics.drawImage(images[7], 16 * (x - pageIndex),
                        20 + y * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (fullScreen2) {
            // Mirrors the block above for side 1: one column to the left, drawn only while that
            // unit is beyond column 1.
            if (game.cellCols[1][0] > 1) {
                int dirty11 = game.cellCols[1][0] - 1;
                int dirty12 = game.rows[1][0] - 1;
                if (dirty12 < 0) {
                    dirty12 = 0;
                }
                if (images[7] == null) {
                    images[7] = loadImage(105);
                }
                graphics.drawImage(images[7], 16 * (dirty11 - pageIndex),
                        16 + dirty12 * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Converts grid coordinates to pixels (column 3 becomes 48) and picks a direction code like a
     * phone keypad: 8 down, 2 up, 6 right, 4 left. A diagonal or zero length move leaves
     * leftModifier and the arrow image as they were but still sets mapLoaded.
     */
    public final void setMoveRoute(byte startCol, byte endCol, byte endMode,
            byte endRow, boolean canWalk) {
        camX = (short) (startCol * 16);
        camY = (short) (endCol * 16);
        camW = (short) (endMode * 16);
        camH = (short) (endRow * 16);
        boolean isLegal = true;
        // A high nibble of 5 on the moving side's command makes the move illegal, which selects
        // the left 16 pixel frame instead of the right one.
        if ((game.buyCount >> 4) == 5 && canWalk
                || (game.lastCommand >> 4) == 5 && !canWalk) {
            isLegal = false;
        }
        if (camX == camW && camY < camH) {
            leftModifier = 8;
            if (!isLegal) {
                // The last argument is the MIDP transform that rotates or mirrors the arrow frame
                // to face the move direction.
                images[3] = Image.createImage(images[4], 0, 0, 16, 16,
                        5);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16,
                        5);
            }
        } else if (camX == camW && camY > camH) {
            leftModifier = 2;
            if (!isLegal) {
                images[3] = Image.createImage(images[4], 0, 0, 16, 16,
                        6);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16,
                        6);
            }
        } else if (camX < camW && camY == camH) {
            leftModifier = 6;
            if (!isLegal) {
                images[3] = Image.createImage(images[4], 0, 0, 16, 16,
                        0);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16,
                        0);
            }
        } else if (camX > camW && camY == camH) {
            leftModifier = 4;
            if (!isLegal) {
                images[3] = Image.createImage(images[4], 0, 0, 16, 16, 2);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16, 2);
            }
        }
        mapLoaded = true;
    }

    /**
     * Draws one unit of side index (0 or 1) if it is active; its sprite row is index << 4 and its
     * column is cellKinds offset by 4 or 8 for states 0 and 1, mirrored for state 2.
     */
    private void drawUnit(Graphics graphics, byte index, byte dirtyRow) {
        if (game.active2[index][dirtyRow]) {
            // Units outside the 15 column visible window skip the sprite but still appear on the
            // minimap below.
            int played = game.cellCols[index][dirtyRow] - pageIndex;
            if (played >= 0 && played < 15) {
                switch (game.chosen[index][dirtyRow]) {
                    case 0:
                        graphics.drawRegion(images[9],
                                (game.cellKinds[index][dirtyRow] + 4) << 4,
                                index << 4, 16, 16, 0, played << 4,
                                (game.rows[index][dirtyRow] << 4) + 32,
                                0);
                        break;
                    case 1:
                        graphics.drawRegion(images[9],
                                (game.cellKinds[index][dirtyRow] + 8) << 4,
                                index << 4, 16, 16, 0, played << 4,
                                (game.rows[index][dirtyRow] << 4) + 32,
                                0);
                        break;
                    case 2:
                        graphics.drawRegion(images[9],
                                game.cellKinds[index][dirtyRow] << 4,
                                index << 4, 16, 16, 2, played << 4,
                                (game.rows[index][dirtyRow] << 4) + 32,
                                0);
                        break;
                    case 3:
                        graphics.drawRegion(images[9],
                                game.cellKinds[index][dirtyRow] << 4,
                                index << 4, 16, 16, 0, played << 4,
                                (game.rows[index][dirtyRow] << 4) + 32,
                                0);
                        break;
                    default:
                        break;
                }
                // The mark is cleared as it is drawn, so the overlay shows for a single frame per
                // setting.
                if (game.marked[index][dirtyRow]) {
                    game.marked[index][dirtyRow] = false;
                    graphics.drawImage(images[2], played << 4,
                            (game.rows[index][dirtyRow] << 4) + 32,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            if (index == 0) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(16275794);
            }
            // Unit 0 of each side is shown filled on the minimap and the others as outlines; 5 by
            // 5 fill and 4 by 4 outline cover the same cell size.
            if (dirtyRow == 0) {
                graphics.fillRect(cursorRow
                                + (game.cellCols[index][dirtyRow] * 5),
                        originY + (game.rows[index][dirtyRow] * 5),
                        5, 5);
                return;
            }
            graphics.drawRect(cursorRow
                            + (game.cellCols[index][dirtyRow] * 5),
                    originY + (game.rows[index][dirtyRow] * 5),
                    4, 4);
        }
    }

    private void drawCommandPanel(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleImage, screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
        graphics.drawRegion(images[1], 32, 0,
                32, 39, 0, 82, 98, Graphics.TOP | Graphics.HCENTER);
        graphics.drawRegion(images[1], 0, 0, 32,
                39, 0, 158, 98, Graphics.TOP | Graphics.HCENTER);
        // The two 15 pixel label frames are taken from opposite ends of a 60 pixel strip:
        // selectedIndex 0 shows rows 0 and 45, selectedIndex 1 shows 15 and 30.
        graphics.drawRegion(images[4], 0, selectedIndex * 15,
                27, 15, 0, 63, 158, Graphics.TOP | Graphics.HCENTER);
        graphics.drawRegion(images[4], 0, 45 -
                        selectedIndex * 15, 27, 15, 0,
                134, 158, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        if (entering) {
            if (selectedIndex == 0) {
                graphics.drawString(String.valueOf(cursorPosX), 170, 158,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(String.valueOf(cooldown), 96, 158,
                        Graphics.TOP | Graphics.HCENTER);
            }
            for (byte i = 0; i < 4; i++) {
                if (digitPos == i) {
                    graphics.setColor(16275794);
                } else {
                    graphics.setColor(0xffffff);
                }
                // Digits run right to left, 8 pixels apart, with digits[0] rightmost;
                // selectedIndex shifts the whole field 70 pixels to the other value.
                graphics.drawString(String.valueOf(digits[i]),
                        75 - i * 8 + 70 * selectedIndex + 30, 158,
                        Graphics.TOP | Graphics.LEFT);
            }
            graphics.drawImage(images[0], 77 - 8 * digitPos
                            + 70 * selectedIndex + 30,
                    155, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString(String.valueOf(cursorPosX), 170, 158,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(cooldown), 96, 158,
                    Graphics.TOP | Graphics.HCENTER);
        }
        drawPanelInfo(graphics);
        if (showHint) {
            drawHint(graphics, choice);
        }
        drawCaption(graphics, GameStrings.actionsByCategory[0][1]);
        if (cityUnguarded) {
            drawMessage(graphics, "该城已经无人把守!");
        }
    }

    private void drawTerrain(Graphics graphics) {
        byte tileStart;
        int graphicsTile;
        for (tileStart = 0; tileStart < 19; tileStart++) {
            for (byte tileStartY = 0; tileStartY < 15; tileStartY++) {
                // The outer loop walks 19 screen rows and the inner 15 columns; the board is
                // indexed [row][column], so it must reach scrollY + 19 rows and scrollX + 15
                // columns.
                graphicsTile = game.board[tileStart + scrollY][tileStartY
                        + scrollX] & 0xf;
                switch (graphicsTile) {
                    case 0:
                        graphicsTile = 6;
                        break;
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                        graphicsTile = 9;
                        break;
                    case 3:
                    case 4:
                    case 1:
                        graphicsTile = 16;
                        break;
                    // Kind 5 is drawn in two passes, the base tile at column 5 and then tile 7
                    // over it, so the lower tile shows through transparent pixels.
                    case 5:
                        // draw the base tile under the overlay tile
                        graphics.drawRegion(images[4],
                                graphicsTile << 4, 0, 16, 16, 0, (tileStartY << 4),
                                tileStart << 4, Graphics.TOP | Graphics.LEFT);
                        graphicsTile = 7;
                        break;
                    case 6:
                        graphicsTile = 13;
                        break;
                    case 2:
                        graphicsTile = 17;
                        break;
                    default:
                        break;
                }
                graphics.drawRegion(images[4],
                        graphicsTile << 4, 0, 16, 16, 0,
                        (tileStartY << 4), tileStart << 4, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    private void drawCityInfo(Graphics graphics) {
        int dirty7;
        if (images[3] == null) {
            images[3] = loadImage(15);
        }
        graphics.setColor(10656072);
        graphics.fillRect(40, 50, 165, 220);
        graphics.setColor(宫廷);
        graphics.drawRect(40, 50, 165, 220);
        // Ten 20 pixel icons laid out two per row across five rows, 75 pixels apart horizontally
        // and 25 vertically.
        for (byte i = 0; i < 10; i++) {
            dirty7 = i % 2;
            int dirty8 = i / 2;
            graphics.drawRegion(images[3], i * 20, 0, 20, 20, 0, 50 + dirty7 * 75,
                    146 + dirty8 * 25, 0);
        }
        graphics.drawImage(images[9], 55, 68, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(55, 68, images[9].getWidth(), images[9].getHeight());
        graphics.setColor(0xffffff);
        dirty7 = rightCityIndex;
        displayText = new StringBuffer(String.valueOf(game.names[dirty7])).append(" LV.").append(game.tiers[dirty7]).toString();
        graphics.drawString(displayText, 130, 75, Graphics.TOP | Graphics.LEFT);
        displayText = new StringBuffer("Exp：").append(game.cooldowns[dirty7]).toString();
        graphics.drawString(displayText, 130, 100, Graphics.TOP | Graphics.LEFT);
        displayText = null;
        graphics.drawString(String.valueOf(game.attack[dirty7]), 75, 146, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.defense[dirty7]), 150, 146, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.agility[dirty7]), 75, 171, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.intellect[dirty7]), 150, 171, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.command[dirty7]), 75, 196, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.morale[dirty7]), 150, 196, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.health[dirty7]), 75, 221, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(game.cellCooldown[dirty7]), 150, 221, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(game.itemNames[game.firstItem[dirty7]], 75, 246, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(game.itemNames[game.secondItem[dirty7]], 150, 246, Graphics.TOP | Graphics.LEFT);
        drawGauge(graphics, 72, 161, 50, 3, game.auxA[dirty7]);
        drawGauge(graphics, 147, 161, 50, 3, game.auxE[dirty7]);
        drawGauge(graphics, 72, 186, 50, 3, game.agilityProgress[dirty7]);
        drawGauge(graphics, 147, 186, 50, 3, game.auxC[dirty7]);
        drawGauge(graphics, 147, 211, 50, 3, game.auxD[dirty7]);
    }

    private void drawStrategyMenu(Graphics graphics) {
        // Wraps the selection back to the first tactic when it passes frameDelay, which bounds the
        // tactic list.
        if (strategyIndex > frameDelay) {
            strategyIndex = 0;
        }
        if (images[7] == null) {
            images[7] = loadImage(11);
        }
        graphics.setColor(10656072);
        graphics.fillRect(38, 57, 164, 160);
        graphics.setColor(宫廷);
        graphics.drawRect(38, 57, 164, 160);
        graphics.drawLine(38, 170, 202, 170);
        graphics.drawImage(images[7], screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(16776960);
        graphics.drawString(GameStrings.tacticNames[strategyIndex
        ], screenWidth >> 1, 175, Graphics.TOP | Graphics.HCENTER);
        graphics.setColor(0xffffff);
        String dirty5 = GameStrings.unitDescriptions[strategyIndex];
        int l = 70;
        int i1 = 40;
        // Splits the description into ten character lines; the loop runs one extra pass for the
        // remainder, and a length that is an exact multiple of ten yields an empty last line.
        int j = dirty5.length() / 10;// lines of ten characters
        if (j == 0) {
            j = 1;
        }
        for (int k = 0; k <= j; k++) {
            int l1 = k * 10;
            int i2 = k * 10 + 10;
            if (l1 > dirty5.length()) {
                break;
            }
            if (i2 > dirty5.length()) {
                i2 = dirty5.length();
            }
            graphics.drawString(dirty5.substring(l1, i2), l - 30, l + k
                    * 18, 0);
        }
        if (strategyIndex < frameDelay - 1) {
            graphics.drawString(GameStrings.tacticNames[strategyIndex
                    + 1], 190, 190, Graphics.TOP | Graphics.RIGHT);
            graphics.drawImage(arrowImage, 195, 180, Graphics.TOP | Graphics.LEFT);
        }
        if (strategyIndex > 0) {
            graphics.drawString(GameStrings.tacticNames[strategyIndex
                    - 1], 50, 190, Graphics.TOP | Graphics.LEFT);
            graphics.drawRegion(arrowImage, 0, 0, 6, 8, 2, 45, 180,
                    Graphics.TOP | Graphics.RIGHT);
        }
        String dirty7 = "请选择使用计策";
        message = dirty7;
    }

    private void drawCityList(Graphics graphics) {
        if (images[8] == null) {
            images[8] = loadImage(11);
        }
        graphics.setColor(10656072);
        graphics.fillRect(38, 57, 164, 120);
        graphics.setColor(宫廷);
        graphics.drawRect(38, 57, 164, 120);
        graphics.drawImage(images[8], screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        // Draws candidateCount2 names plus one trailing slot, three per row; the extra slot is
        // shown only when the attacker's cellCooldown is not 100.
        for (byte i = 0; i <= game.candidateCount2; i++) {
            int dirty4 = i % 3;
            int dirty5 = i / 3;
            if (i == game.candidateCount2) {
                if (game.cellCooldown[game.attackerIndex] != 100) {
                    graphics.setColor(16275794);
                    graphics.drawString("下野", 50 + dirty4 * 50,
                            63 + dirty5 * 40, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setColor(0);
                graphics.drawString(game.labels2[game.bonusB[i]], 50 + dirty4
                        * 50, 63 + dirty5 * 40, Graphics.TOP | Graphics.LEFT);
            }
        }
        int dirty5 = selectedIndex % 3;
        int dirty6 = selectedIndex / 3;
        graphics.drawImage(arrowImage, 42 + dirty5 * 50,
                67 + dirty6 * 40,
                0);
    }

    /**
     * True when board column i and row j fall in the 15 by 19 visible window that drawTerrain
     * paints.
     */
    private boolean isInsideMap(int i, int j) {
        return i >= scrollX && j >= scrollY && i - scrollX < 15 && j - scrollY < 19;
    }

    private boolean isWalkable(int i, int j) {
        // Terrain kind 2 in the low nibble is the only kind that blocks movement; note the board
        // is indexed [row][column], so j comes first.
        return (game.board[j][i] & 0xf) != 2;
    }
}
