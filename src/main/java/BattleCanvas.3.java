import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener
{
    // 图片资源缓存数组
    private Image[] images;

    // 提示箭头图标
    private Image arrowImage;

    // 按钮图片
    private Image buttonImage;

    // 标题图片
    private Image titleImage;

    // 头部图片
    private Image headerImage;

    // 背景图片
    private Image backgroundImage;

    private Image overlayImage;

    private byte keyAction;

    private GameThread gameState;

    // 屏幕宽度(像素)
    private int screenWidth;

    // 屏幕高度(像素)
    private int screenHeight;

    private byte selectedIndex;

    private byte selectedSlot;

    private byte cursorY;

    private boolean eventPending;

    // 是否显示操作提示
    private boolean showHint;

    private boolean active;

    // 当前用户选择(提示按钮索引)
    private byte choice;

    private byte count;

    // 当前显示的提示消息文本
    private String message;

    // 行高(像素)
    private int lineHeight;

    // 数字间距(像素)
    private int digitSpacing;

    // 是否显示放弃城市的确认框
    private boolean cityUnguarded;

    // 列表中显示的武将索引
    private short[] scores;

    // 列表项总数
    private byte itemTotal;

    // 为真时提示任命军队主将
    private boolean flagReady;

    // 总页数
    private byte pageCount;

    // 当前显示页码(从0开始)
    private byte currentPage;

    private boolean editing;

    // 数字输入状态(正在输入新值)
    private boolean entering;

    // 当前编辑的数字位
    private byte digitPos;

    // 当前输入的4位数字(用于输入状态)
    private byte[] digits;

    private short gold;

    // 列表中当前选中的行
    private byte menuMode;

    // 每行的4位分配数字
    private byte[][] amounts;

    // 为真时显示数量无效的提示
    private boolean blocked;

    private short[] hpValues;

    // 当前操作数量
    private short amount;

    boolean hasPendingAction;

    boolean active3;

    private byte cursorColumn;

    private boolean actionDone;

    public short cityIndex2;

    public byte attackMode;

    /**
     * Draws the amount entry screen. In entry mode the four digits are drawn right-aligned (anchor
     * 24, TOP|RIGHT) with digits[0] rightmost, so digits[i] is the 10^i place. Otherwise the
     * committed amount is shown centred.
     */
    private void drawAmountEditor(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleImage, screenWidth >> 1, 60, 17);
        g.drawImage(images[4], 70, 80, 17);
        g.setColor(0);
        g.drawRect(43, 80, images[4].getWidth(), images[4].getHeight());
        g.drawRegion(buttonImage, 58, 0, 29, 17, 0, 130, 90, 20);
        g.setColor(16777215);
        g.drawString(gameState.names[gameState.attackerIndex], 135, 120, 20);
        // Picks 15px-high frames from the images[5] strip. The two calls mirror each other:
        // selectedIndex 0 uses frames 0 and 5 (y 0 and 75), and selectedIndex 1 uses frames 1 and
        // 4.
        g.drawRegion(images[5], 0, 15 * selectedIndex, 27, 15, 0, 60, 165, 20);
        g.drawRegion(images[5], 0, 75 - 15 * selectedIndex, 27, 15, 0, 150, 165, 20);
        if (entering)
        {
            for (byte i = 0; i < 4; i++)
            {
                if (digitPos == i)
                {
                    // The selected digit gets the highlight colour and the others are white.
                    g.setColor(16275794);
                }
                else
                {
                    g.setColor(16777215);
                }
                g.drawString(String.valueOf(digits[i]), 130 - digitSpacing * i, 164, 24);
            }
            // 绘制数字输入光标
            g.drawImage(images[1], 123 - digitSpacing * digitPos, 162, 20);
        }
        else
        {
            g.drawString(new StringBuffer().append(amount).toString(), 118, 164, 17);
        }
        drawMessage(g, Texts.menuTitles[1][2]);
        drawStatusBar(g);
        // The notice and the hint are drawn last so they overlay the editor.
        if (blocked)
        {
            drawNotice(g, "\u5956\u8d4f\u9ec4\u91d1\u4e0d\u80fd\u4e3a0!");
        }
        if (showHint)
        {
            drawHint(g, choice);
        }
    }

    /**
     * Draws the per-row allotment screen. When not editing it shows the city summary with a
     * four-digit entry field. When editing it shows a list of the city's units, each with a
     * four-digit amount from amounts[row].
     */
    private void drawAssignScreen(Graphics g)
    {
        // Row pitch is the font line height plus 2px of gap. The arrow, cursor and text rows all
        // use it.
        int col = lineHeight + 2;
        if (!editing)
        {
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(titleImage, screenWidth >> 1, 60, 17);
            g.drawImage(images[0], screenWidth >> 1, 83, 17);
            drawStatusBar(g);
            drawMessage(g, Texts.menuTitles[0][2]);
            g.setColor(16777215);
            g.drawString(String.valueOf(gameState.hitPoints[gameState.currentCity]), 115, 84, 20);
            g.drawString(String.valueOf(gameState.rollHitChance(
                    gameState.unitIds[gameState.currentCity],
                    gameState.groupSizes2[gameState.currentCity])), 115, 108, 20
            );
            g.drawString(String.valueOf(gameState.bonus[gameState.currentCity]), 115, 133, 20);
            // The cursor tracks digitPos one digitSpacing to the left per place, matching the
            // right-aligned digits drawn below at x 160.
            g.drawImage(images[1], 153 - digitSpacing * digitPos, 151, 20);
            g.setColor(16776960);
            for (byte i = 0; i < 4; i++)
            {
                g.drawString(String.valueOf(digits[i]), 160 - digitSpacing * i, 153, 24);
            }
            if (showHint)
            {
                drawHint(g, choice);
            }
        }
        else
        {
            g.setColor(0);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(images[2], 180, screenHeight - 4, 36);
            // Anchor 40 is BOTTOM|RIGHT, so the value hugs the lower-right corner next to the icon
            // drawn with anchor 36 (BOTTOM|LEFT).
            g.drawString(String.valueOf(gold), screenWidth - 15, screenHeight - 2, 40);
            g.drawString("\u8bf7\u5206\u914d\u540e\u5907\u5175", 90, screenHeight - 5, 33);
            drawMessage(g, Texts.menuTitles[0][2]);
            // Anchor 0 is treated as TOP|LEFT. menuMode is the row within the current page, so the
            // arrow needs no page offset.
            g.drawImage(arrowImage, 35, 36 + col * menuMode, 0);
            // A single page lists every unit and ends with the confirm entry on the row after the
            // last one.
            if (pageCount == 1)
            {
                for (byte row = 0; row < gameState.groupSizes2[gameState.currentCity]; row++)
                {
                    if (row == menuMode)
                    {
                        if (entering)
                        {
                            // The cursor is drawn 2px above the text row so it frames the digit
                            // being edited.
                            g.drawImage(images[1], 188 - digitSpacing * digitPos, 28 + col * row, 20);
                        }
                        g.setColor(16275794);
                    }
                    else
                    {
                        g.setColor(0);
                    }
                    g.drawString(gameState.names[gameState.unitIds[gameState.currentCity][row]], 45, 30 + col * row, 20);
                    g.drawString(Texts.levelNames[gameState.itemLevels[gameState.unitIds[gameState.currentCity][row]]], 110, 30 + col * row, 20);
                    for (byte digit = 0; digit < 4; digit++)
                    {
                        g.drawString(String.valueOf(amounts[row][digit]), 186 - digitSpacing * digit, 30 + col * row, 20);
                    }
                }
                g.setColor(0);
                // 列表末尾显示"决定"选项
                g.drawString("\u51b3\u5b9a", 45, 30 + col * gameState.groupSizes2[gameState.currentCity], 20);
            }
            else
            {
                // Pages hold 10 rows. Full pages draw rows currentPage*10 to currentPage*10+9, and
                // the last page draws only up to groupSizes2. For example, 23 units give 3 pages,
                // and the last page shows rows 20 to 22.
                if (currentPage < pageCount - 1)
                {
                    for (byte row = (byte) (currentPage * 10); row < (currentPage + 1) * 10; row++)
                    {
                        int line = row % 10;
                        // menuMode is page-relative, so it is shifted by the page start before
                        // comparing with the absolute row.
                        if (row == menuMode + currentPage * 10)
                        {
                            if (entering)
                            {
                                g.drawImage(images[1], 145 - digitSpacing * digitPos, 24 + col * line, 20);
                            }
                            g.setColor(16275794);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        g.drawString(gameState.names[gameState.unitIds[gameState.currentCity][row]], 30, 30 + col * line, 20);
                        g.drawString(Texts.levelNames[gameState.itemLevels[gameState.unitIds[gameState.currentCity][row]]], 80, 30 + col * line, 20);
                        for (byte digit = 0; digit < 4; digit++)
                        {
                            g.drawString(String.valueOf(amounts[row][digit]), 146 - digitSpacing * digit, 30 + col * line, 20);
                        }
                    }
                }
                else if (currentPage == pageCount - 1)
                {
                    for (byte row = (byte) (currentPage * 10); row < gameState.groupSizes2[gameState.currentCity]; row++)
                    {
                        int line = row % 10;
                        if (row == menuMode + currentPage * 10)
                        {
                            if (entering)
                            {
                                g.drawImage(images[1], 145 - digitSpacing * digitPos, 24 + col * line, 20);
                            }
                            g.setColor(16275794);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        g.drawString(gameState.names[gameState.unitIds[gameState.currentCity][row]], 30, 30 + col * line, 20);
                        g.drawString(Texts.levelNames[gameState.itemLevels[gameState.unitIds[gameState.currentCity][row]]], 80, 30 + col * line, 20);
                        for (byte digit = 0; digit < 4; digit++)
                        {
                            g.drawString(String.valueOf(amounts[row][digit]), 146 - digitSpacing * digit, 30 + col * line, 20);
                        }
                    }
                    g.setColor(0);
                    // On the last page the confirm entry takes the line after the last unit. With
                    // 23 units it is line 3.
                    g.drawString("\u51b3\u5b9a", 30, 30 + col * (gameState.groupSizes2[gameState.currentCity] % 10), 20);
                }
                g.setColor(16777215);
                // Shows a 1-based page counter such as "2/3". Below it, one arrow points right and
                // a mirrored copy (transform 2) points left.
                g.drawString(new StringBuffer(String.valueOf(currentPage + 1)).append("/").append(pageCount).toString(),
                        screenWidth >> 1, screenHeight - 32, 17);
                g.drawImage(arrowImage, 140, screenHeight - 30, 20);
                g.drawRegion(arrowImage, 0, 0, 6, 8, 2, 100, screenHeight - 30, 24);
            }
        }
        // On the summary branch the hint is drawn twice, once inside and once here. This is
        // harmless because the second draw repeats the same pixels.
        if (showHint)
        {
            drawHint(g, choice);
        }
    }

    /**
     * Draws the selectable unit list. Units already flagged in cellVisited are highlighted, and
     * the prompt text depends on flagReady and the phase.
     */
    private void drawUnitList(Graphics g)
    {
        g.setColor(16777215);
        g.drawImage(images[0], 0, 0, 20);
        int col = lineHeight + 2;
        if (pageCount == 1)
        {
            int row;
            for (row = 0; row < itemTotal; row++)
            {
                // scores holds unit indices, so every attribute lookup goes through scores[row]
                // and not through row.
                if (gameState.cellVisited[scores[row]])
                {
                    g.setColor(16275794);
                }
                else
                {
                    g.setColor(16777215);
                }
                g.drawString(gameState.names[scores[row]], 8, 22 + col * row, 20);
                g.drawString(String.valueOf(gameState.itemSlots[scores[row]]), 64, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.hp[scores[row]]), 91, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.agility[scores[row]]), 118, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.age[scores[row]]), 147, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.speeds[scores[row]]), 176, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.baseSpeed[scores[row]]), 205, 22 + col * row, 17);
                // Values above 99 are shown as "--" so the last column stays two characters wide.
                if (gameState.cellCooldown[scores[row]] > 99)
                {
                    g.drawString("--", 229, 22 + col * row, 17);
                }
                else
                {
                    g.drawString(String.valueOf(gameState.cellCooldown[scores[row]]), 229, 22 + col * row, 17);
                }
            }
            g.setColor(16777215);
            // On a single page the confirm entry is placed one row below the last unit.
            g.drawString("\u51b3\u5b9a", 8, col * (row + 1), 20);
        }
        else
        {
            if (currentPage < pageCount - 1)
            {
                // Full pages draw exactly 10 rows. Only the last page stops at itemTotal and adds
                // the confirm entry at line itemTotal % 10.
                for (int row = (byte) (currentPage * 10); row < (currentPage + 1) * 10; row++)
                {
                    if (gameState.cellVisited[scores[row]])
                    {
                        g.setColor(16275794);
                    }
                    else
                    {
                        g.setColor(16777215);
                    }
                    int line = row % 10;
                    g.drawString(gameState.names[scores[row]], 8, 22 + col * line, 20);
                    g.drawString(String.valueOf(gameState.itemSlots[scores[row]]), 64, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.hp[scores[row]]), 89, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.agility[scores[row]]), 118, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.age[scores[row]]), 147, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.speeds[scores[row]]), 176, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.baseSpeed[scores[row]]), 205, 22 + col * line, 17);
                    if (gameState.cellCooldown[scores[row]] > 99)
                    {
                        g.drawString("--", 229, 22 + col * line, 17);
                    }
                    else
                    {
                        g.drawString(String.valueOf(gameState.cellCooldown[scores[row]]), 229, 22 + col * line, 17);
                    }
                }
            }
            else if (currentPage == pageCount - 1)
            {
                for (int row = (byte) (currentPage * 10); row < itemTotal; row++)
                {
                    if (gameState.cellVisited[scores[row]])
                    {
                        g.setColor(16275794);
                    }
                    else
                    {
                        g.setColor(16777215);
                    }
                    int line = row % 10;
                    g.drawString(gameState.names[scores[row]], 8, 22 + col * line, 20);
                    g.drawString(String.valueOf(gameState.itemSlots[scores[row]]), 64, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.hp[scores[row]]), 89, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.agility[scores[row]]), 118, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.age[scores[row]]), 147, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.speeds[scores[row]]), 176, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.baseSpeed[scores[row]]), 205, 22 + col * line, 17);
                    if (gameState.cellCooldown[scores[row]] > 99)
                    {
                        g.drawString("--", 229, 22 + col * line, 17);
                    }
                    else
                    {
                        g.drawString(String.valueOf(gameState.cellCooldown[scores[row]]), 229, 22 + col * line, 17);
                    }
                }
                g.setColor(16777215);
                g.drawString("\u51b3\u5b9a", 8, 22 + col * (itemTotal % 10), 20);
            }
            g.setColor(16777215);
            g.drawString(new StringBuffer(String.valueOf(currentPage + 1)).append("/").append(pageCount).toString(),
                    screenWidth >> 1, 176, 17);
            g.drawImage(arrowImage, 104, 177, 20);
            g.drawRegion(arrowImage, 0, 0, 6, 8, 2, 76, 177, 24);
        }
        // selectedIndex counts rows within the page. The arrow's +5 offset centres it on the text
        // row that starts at y 22.
        g.drawImage(arrowImage, 2, 27 + col * selectedIndex, 0);
        // flagReady takes precedence over every phase prompt. In the next test, && binds tighter
        // than ||, so phase 3 and phase 1 match only with their specific moveDetail, while phases
        // 9 and 100 match on their own.
        if (flagReady)
        {
            message = "\u8bf7\u4efb\u547d\u519b\u961f\u4e3b\u5c06";
        }
        else if (gameState.phase3 == 3 && gameState.moveDetail == 3 || gameState.phase3 == 9 || gameState.phase3 == 100 || gameState.phase3 == 1 && gameState.moveDetail == 2)
        {
            message = "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88";
        }
        else if (gameState.phase3 == 7)
        {
            message = Texts.promptPhase7;
        }
        else if (gameState.phase3 == 20)
        {
            message = "\u8bf7\u9009\u62e9\u79bb\u95f4\u7684\u6b66\u5c06";
        }
        else if (gameState.phase3 == 21)
        {
            message = "\u8bf7\u9009\u62e9\u8981\u62db\u63fd\u6b66\u5c06";
        }
        else if (gameState.phase3 == 22)
        {
            message = Texts.promptPhase22;
        }
        else if (gameState.phase3 == 112)
        {
            message = Texts.promptPhase112;
        }
        else if (gameState.phase3 == 111)
        {
            message = Texts.promptPhase111;
        }
        else if (gameState.phase3 == 113)
        {
            message = Texts.promptPhase113;
        }
        else
        {
            // This prompt is the default for any phase not listed above.
            message = "\u9009\u62e9\u6267\u884c\u6b66\u5c06";
        }
        drawStatusBar(g);
        if (showHint)
        {
            drawHint(g, choice);
        }
        // The confirm box is drawn last so it sits above the list and the hint.
        if (cityUnguarded)
        {
            drawConfirm(g, "\u662f\u5426\u653e\u5f03\u6b64\u57ce\u5e02\uff1f");
        }
    }

    /**
     * Draws the two-button hint bar. selected 0 or 1 places the arrow at x 72 or 117, just left of
     * the buttons at x 80 and x 125.
     */
    private void drawHint(Graphics g, byte selected)
    {
        // The images are loaded on first use so the hint works even if the screen that owns these
        // images never loaded them.
        if (buttonImage == null)
        {
            buttonImage = loadImage(14);
        }

        if (arrowImage == null)
        {
            arrowImage = loadImage(109);
        }

        g.drawImage(arrowImage, 72 + selected * 45, 264, 0);
        g.drawRegion(buttonImage, 0, 0, 29, 17, 0, 80, 260, 20);
        g.drawRegion(buttonImage, 29, 0, 29, 17, 0, 125, 260, 20);
    }

    private void drawCommandMenu(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        drawStatusBar(g);
        drawMessage(g, "\u6267\u884c\u6307\u4ee4");
        g.drawImage(headerImage, screenWidth >> 1, 35, 17);
        g.drawImage(images[0], screenWidth >> 1, 60, 17);
        g.setColor(0);
        // 绘制矩形边框
        g.drawRect(93, 60, images[0].getWidth(), images[0].getHeight());
        g.setColor(16777215);
        // Wraps the status text into a 185 by 100 box under the picture.
        drawWrappedText(g, gameState.statusText, 35, 188, 185, 100);
    }

    /**
     * Draws the transfer screen with three rows 25px apart at y 96, 121 and 146. The row at
     * selectedIndex shows the digit editor in place of its stored hpValues entry. Any other index
     * shows all three stored values.
     */
    private void drawTransferScreen(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleImage, screenWidth >> 1, 60, 17);
        g.setColor(16776960);
        if (selectedIndex == 0)
        {
            // Each icon is a 27x15 frame from images[2]. The frame at offset 0, 30 or 60 differs
            // per row from the 15, 45 or 75 frame, so the active row is shown with a different
            // frame.
            g.drawRegion(images[2], 0, 0, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(hpValues[1]), 140, 121, 17);
            g.drawString(String.valueOf(hpValues[2]), 140, 146, 17);
        }
        else if (selectedIndex == 1)
        {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 30, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(hpValues[0]), 140, 96, 17);
            g.drawString(String.valueOf(hpValues[2]), 140, 146, 17);
        }
        else if (selectedIndex == 2)
        {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 60, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(hpValues[0]), 140, 96, 17);
            g.drawString(String.valueOf(hpValues[1]), 140, 121, 17);
        }
        else
        {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(hpValues[0]), 140, 96, 17);
            g.drawString(String.valueOf(hpValues[1]), 140, 121, 17);
            g.drawString(String.valueOf(hpValues[2]), 140, 146, 17);
        }
        // While the hint is up, the digit editor is hidden so the two do not overlap.
        if (!showHint)
        {
            for (byte i = 0; i < 4; i++)
            {
                if (digitPos == i && entering)
                {
                    g.setColor(16275794);
                }
                else
                {
                    g.setColor(16777215);
                }
                // The digits follow the active row: y = 96 + 25 * selectedIndex.
                g.drawString(String.valueOf(digits[i]), 145 - digitSpacing * i, 96 + selectedIndex * 25, 20);
            }
            if (entering)
            {
                g.drawImage(images[1], 147 - digitSpacing * digitPos, 92 + selectedIndex * 25, 20);
            }
        }
        drawMessage(g, Texts.menuTitles[0][3]);
        drawStatusBar(g);
        if (blocked)
        {
            drawNotice(g, "\u8f93\u9001\u6570\u91cf\u4e0d\u80fd\u5168\u4e3a\u7a7a!");
        }
        if (showHint)
        {
            drawHint(g, choice);
        }
    }

    /**
     * Draws a 50px gauge. Each 2 units of value fill one 1px column, so 100 fills the box and 37
     * fills 18 columns.
     */
    private static void drawGauge(Graphics g, int horizontalAlign, int verticalAlign, int width, int height, byte value)
    {
        g.setColor(16275794);
        // 按数值的一半绘制填充线, 每条1像素宽
        byte fill = (byte) (value / 2);
        for (byte i = 0; i < fill; i++)
        {
            // Each fill column spans y to y+3, which is 4 pixel rows and matches the 4-row border
            // drawn by drawRect with height 3.
            g.drawLine(horizontalAlign + i, verticalAlign, horizontalAlign + i, verticalAlign + 3);
        }

        // 绘制进度条边框(50px宽, 3px高)
        g.setColor(0);
        g.drawRect(horizontalAlign, verticalAlign, 50, 3);
    }
}
