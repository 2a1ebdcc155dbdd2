import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {
	private byte mode;
	private Image[] images;
	private Image cursorImage;
	private Image buttonSheet;
	private Image recordImage;
	private Image backdropImage;
	private Image customBackground;
	private Image iconImage;
	private byte keyState;
	private GameThread game;
	private int screenWidth;
	private int screenHeight;
	private byte selectedIndex;
	private byte selectedSlot;
	private byte cursorY;
	private boolean eventPending;
	private boolean showHint;
	private boolean active;
	private byte choice;
	private byte actionIndex;
	private byte actionType;
	private byte cursorIndex;
	private int[] colorPalette = {
	16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047, 9299745, 6513507 };
	private String message;
	private byte deckIndex;
	private int digitSpacing;
	private boolean cityUnguarded;
	private byte digitPos;
	private byte[] digits;
	private boolean blocked;
	private boolean autoRepeat;
	private boolean battleOver;
	private int foodValue;
	boolean hasPendingAction;
	public short cityIndex2;
	public boolean confirmed;
	public byte actionCode;
	public byte attackMode;
	boolean animating2;
	public boolean autoPlay;
	public boolean finished;
	public boolean fullScreen2;
	private boolean animating;
	private byte animFrame2;
	private boolean blink;
	private byte battleMode;
	private byte animFrame3;
	public boolean isAlternate;
	private boolean bgSet;
	public boolean exitRequested;


	/**
	 * Draws one of three layouts. A city with cityUnguarded set shows only group statistics. In
	 * autoRepeat mode it shows the general at selectedIndex in the target group. Otherwise it
	 * shows group statistics plus owner and leader names. drawFrame is always drawn last so it
	 * overlays every layout.
	 */
	private void drawGeneralPanel(Graphics graphics) {

		
		graphics.drawImage(this.customBackground, 0, 0, 20);
		graphics.drawImage(this.backdropImage, screenWidth >> 1, 35, 17);
		if (this.cityUnguarded) {

			graphics.drawImage(this.images[3], this.screenWidth >> 1,
					45, 17);
			graphics.drawImage(this.images[1], 138, 82, 20);
			graphics.setColor(0);
			graphics.drawRect(138, 82, this.images[1].getWidth(),
					this.images[1].getHeight());

			drawLabel(graphics, GameStrings.actionsByCategory[3][3]);
			graphics.setColor(16777215);

			graphics.drawString(game.labels2[game.targetGroup], 100, 47, 17);

			graphics.drawString(String.valueOf(game.kinds[game.targetGroup]),
					99, 135,

					17);

			// Shown in thousands and hundreds with truncation, so 2500 displays as 2 and 199 as 1.
			int experienceK = game.experience[game.targetGroup] / 1000;
			int powerHundreds = game.powers[game.targetGroup] / 100;

			graphics.drawString(String.valueOf(experienceK), 80, 165, 17);
			graphics.drawString(String.valueOf(game.groupSizes2[game.targetGroup]),
					128, 165, 17);
			graphics.drawString(String.valueOf(powerHundreds), 180, 165, 17);
			graphics.drawString(String.valueOf(game.attackPower2[game.targetGroup]),
					80, 192, 17);
			graphics.drawString(String.valueOf(game.cityHorses[game.targetGroup]),
					128, 192, 17);
			graphics.drawString(String.valueOf(game.levels[game.targetGroup]),
					180, 192, 17);
			graphics.drawString(String.valueOf(game.hitPoints[game.targetGroup]),
					100, 220, 17);
			graphics.drawString(String.valueOf(game.defense[game.targetGroup]), 170,
					220, 17);


		} else if (this.autoRepeat) {

			drawLabel(graphics, GameStrings.actionsByCategory[3][3]);
			this.message = "\u8be5\u57ce\u6b66\u5c06\u4fe1\u606f,\u4e0a\u4e0b\u952e\u7ffb\u9875";
			graphics.drawImage(this.images[2], 57, 48, 20);
			graphics.setColor(0);
			graphics.drawRect(57, 48, this.images[2].getWidth(),
					this.images[2].getHeight());

			// Ten 20-pixel cells from images[0] are laid out in two columns (x 60 and 135) and
			// five rows 25 pixels apart. Slot 3 goes to x 135, y 150.
			for (byte slot = 0; slot < 10; ++slot) {
				graphics.drawRegion(this.images[0], slot * 20, 0, 20, 20,
						0, 60 + slot % 2 * 75, 125 + slot / 2 * 25, 0);
			}

			// selectedIndex must be a valid position in unitIds for the target group. The
			// resulting id then indexes every per-general array below.
			short generalId = game.unitIds[game.targetGroup][this.selectedIndex];
			graphics.setColor(16777215);

			graphics.drawString(game.names[generalId], 115, 54, 20);

			// Level 1 and 2 get their own troop type label. Every other value, including 0, falls
			// through to the third.
			if (game.itemLevels[generalId] == 1) {
				graphics.drawString(GameStrings.troopTypes[1], 170, 54,
						20);
			} else if (game.itemLevels[generalId] == 2) {
				graphics.drawString(GameStrings.troopTypes[2], 170, 54,
						20);
			} else {
				graphics.drawString(GameStrings.troopTypes[3], 170, 54,
						20);
			}

			graphics.setColor(16275794);

			graphics.drawString("LV. " + game.tiers[generalId], 140, 75, 20);

			graphics.drawString("EXP\uff1a" + game.cooldowns[generalId], 120, 100, 20);

			graphics.drawString(String.valueOf(game.itemSlots[generalId]), 85, 125, 20);
			graphics.drawString(String.valueOf(game.baseSpeed[generalId]), 160, 125, 20);
			graphics.drawString(String.valueOf(game.agility[generalId]), 85, 150, 20);
			graphics.drawString(String.valueOf(game.age[generalId]), 160, 150, 20);
			graphics.drawString(String.valueOf(game.hp[generalId]), 85, 175, 20);
			graphics.drawString(String.valueOf(game.speeds[generalId]), 160, 175, 20);
			graphics.drawString(String.valueOf(game.cardValue[generalId]), 85, 200, 20);
			graphics.drawString(String.valueOf(game.cellCooldown[generalId]), 160, 200, 20);

			graphics.drawString(game.labels[game.attackKinds[generalId]], 85, 228, 20);
			graphics.drawString(game.labels[game.cellTerrainType[generalId]], 160, 228, 20);

			graphics.drawRegion(this.buttonSheet, 87, 0, 29, 17,
					0, 72, 267, 0);
			graphics.drawRegion(this.buttonSheet, 29, 0, 29, 17,
					0, 135, 267, 0);
			// The cursor steps 63 pixels per choice, lining up with the two buttons drawn at x 72
			// and 135.
			graphics.drawImage(this.cursorImage, 60 + this.choice * 63, 271, 0);

			drawGauge(graphics, 82, 140, 50, 3,
					game.auxA[generalId]);
			drawGauge(graphics, 157, 140, 50, 3,
					game.auxE[generalId]);
			drawGauge(graphics, 82, 165, 50, 3,
					game.agilityProgress[generalId]);
			drawGauge(graphics, 157, 165, 50, 3,
					game.auxC[generalId]);
			drawGauge(graphics, 157, 190, 50, 3,
					game.auxD[generalId]);

		} else {

			graphics.drawImage(this.images[3], this.screenWidth >> 1,
					45, 17);
			graphics.drawImage(this.images[1], 138, 82, 20);
			graphics.setColor(0);
			graphics.drawRect(138, 82, this.images[1].getWidth(),
					this.images[1].getHeight());

			drawLabel(graphics, GameStrings.actionsByCategory[3][3]);
			graphics.setColor(16777215);

			graphics.drawString(game.labels2[game.targetGroup], 100, 47, 17);
			graphics.drawString(game.names[game.owner[game.targetGroup]], 100,
					82, 17);
			graphics.drawString(game.names[game.leaders[game.targetGroup]], 100,
					109, 17);
			graphics.drawString(String.valueOf(game.kinds[game.targetGroup]), 100,
					135, 17);
			int experienceK = game.experience[game.targetGroup] / 1000;
			int powerHundreds = game.powers[game.targetGroup] / 100;

			graphics.drawString(String.valueOf(experienceK), 80, 165, 17);
			graphics.drawString(String.valueOf(game.groupSizes2[game.targetGroup]),
					128, 165, 17);
			graphics.drawString(String.valueOf(powerHundreds), 180, 165, 17);
			graphics.drawString(String.valueOf(game.attackPower2[game.targetGroup]),
					80, 192, 17);
			graphics.drawString(String.valueOf(game.cityHorses[game.targetGroup]),
					128, 192, 17);
			graphics.drawString(String.valueOf(game.levels[game.targetGroup]),
					180, 192, 17);
			graphics.drawString(String.valueOf(game.hitPoints[game.targetGroup]),
					100, 220, 17);
			graphics.drawString(String.valueOf(game.defense[game.targetGroup]), 170,
					220, 17);

			// Both non-autoRepeat branches share the right button. Only the left one differs,
			// coming from source x 58 here and 87 in the general view. In the cityUnguarded layout
			// no buttons or cursor are drawn.
			graphics.drawRegion(this.buttonSheet, 58, 0, 29, 17,

					0, 72, 267, 0);
			graphics.drawRegion(this.buttonSheet, 29, 0, 29, 17,

					0, 135, 267, 0);
			graphics.drawImage(this.cursorImage, 60 + this.choice * 63, 271, 0);



		}

		drawFrame(graphics);

	}

	private void drawShopPanel(Graphics graphics) {
		if (!this.battleOver) {
			// The entered amount is converted in both directions with integer division, so results
			// truncate. With selectedIndex 0, 75 gives (75 << 2) / 3 = 100. Otherwise, 100 gives
			// 100 * 3 / 4 = 75. 10 gives 13 one way and 7 the other, so converting back does not
			// restore the input.
			short amount = digitsToValue(this.digits);
			// exchange rate: 100 food for 75 gold
			if (this.selectedIndex == 0) {
				// The shift is done after promotion to int, so four times the largest short cannot
				// overflow before the divide.
				this.foodValue = (amount << 2) / 3;
			} else {
				this.foodValue = amount * 3 / 4;
			}

			graphics.drawImage(this.customBackground, 0, 0, 20);
			graphics.drawImage(this.recordImage,
					this.screenWidth >> 1, 60, 17);
			this.message = "100\u7c73 \u53ef\u6613 75\u91d1";
			// Both the icon source x (32 * selectedIndex) and the two swapped label positions
			// depend on selectedIndex being 0 or 1. Other values read past the two icon cells.
			graphics.drawRegion(this.images[2], 32 * this.selectedIndex, 0, 32, 39,
					0, this.screenWidth >> 1, 90, 17);
			graphics.drawRegion(this.images[3], 0, 30, 27, 15, 0,
					130 - 90 * this.selectedIndex, 145, 20);
			graphics.drawRegion(this.images[3], 0, 0, 27, 15, 0,
					40 + 90 * this.selectedIndex, 145, 20);
			graphics.setColor(16777215);
			graphics.drawString("= ", 112, 144, 20);
			graphics.drawString(String.valueOf(this.foodValue), 158, 143, 20);

			for (byte pos = 0; pos < 4; ++pos) {
				if (this.digitPos == pos) {
					graphics.setColor(16275794);
				} else {
					graphics.setColor(16777215);
				}

				// Anchor 24 is TOP|RIGHT, so each digit is right-aligned. Position 0 sits at x =
				// 102 and each higher position moves digitSpacing further left, making digits[0]
				// the rightmost column.
				graphics.drawString(String.valueOf(this.digits[pos]), 102 - this.digitSpacing
						* pos, 143, 24);
			}

			// The caret follows the same right-to-left layout as the digits, offset 7 pixels left
			// of the digit column it marks.
			graphics.drawImage(this.images[1], 95 - this.digitSpacing * this.digitPos,
					141, 20);
			// The blocked warning and the hint are drawn after the digits so they overlay the
			// entry row.
			if (this.blocked) {
				drawMessage(graphics, "\u8d2d\u4e70\u6570\u91cf\u4e0d\u80fd\u4e3a0!");

			}

			if (this.showHint) {
				drawHint(graphics, this.choice);
			}
		} else {

			graphics.setColor(16777215);
			graphics.drawImage(this.customBackground, 0, 0, 20);
			graphics.drawImage(this.recordImage,
					this.screenWidth >> 1, 60, 17);
			graphics.drawRegion(this.images[2], 0, 0, 32, 39, 0, 60,
					110, 20);
			graphics.drawRegion(this.images[2], 32, 0, 32, 39, 0,
					140, 110, 20);
			// The cursor moves 80 pixels per selectedIndex, matching the two icons at x 60 and
			// 140.
			graphics.drawImage(this.cursorImage, 51 + 80 * this.selectedIndex, 126, 0);
			if (this.selectedIndex == 0) {
				this.message = "\u8d2d\u4e70\u7cae\u98df";

			} else {
				this.message = "\u8d2d\u4e70\u9ec4\u91d1";
			}
		}

		// Drawn after both branches so the label and frame appear in the selection view and the
		// entry view alike.
		drawLabel(graphics, GameStrings.actionsByCategory[4][0]);

		drawFrame(graphics);

	}

	private void drawFoodMenu(Graphics graphics) {
		graphics.drawImage(this.customBackground, 0, 0, 20);
		graphics.setColor(10656072);
		graphics.fillRect(36, 77, 168, 120);
		graphics.setColor(0);
		graphics.drawRect(36, 77, 168, 120);
		graphics.drawImage(this.images[0], this.screenWidth >> 1,
				60, 17);

		drawLabel(graphics, GameStrings.actionsByCategory[4][1]);

		drawFrame(graphics);
		// Transform 5 rotates the small cursor glyph. The marker steps 45 pixels per actionType to
		// sit over the selected category.
		graphics.drawRegion(this.cursorImage, 0, 0, 6, 8, 5, 50 + this.actionType * 45,
				60, 20);

		graphics.drawImage(this.cursorImage, 50, 105 + 20 * this.selectedIndex, 0);

		for (byte row = 0; row < 4; ++row) {
			if (row == this.selectedIndex) {
				graphics.setColor(16275794);
			} else {
				graphics.setColor(16777215);
			}

			// Each of the four rows maps through getTableValue to an index into labels and
			// cooldown, so the per-city tables need at least four entries.
			byte itemId = this.getTableValue(this.actionType, row);
			graphics.drawString(new StringBuffer().append(game.labels[itemId]).append(
					"  \u9700\u91d1: ").append(game.cooldown[itemId]).toString(),
					60, 100 + row * 20, 0);
		}

		if (this.showHint) {
			drawHint(graphics, this.choice);
		}

	}

	/**
	 * Picks row idx of one of four per-city tables, chosen by cat. The table index comes from
	 * cityStamina[currentCity] normally, or tags[mode2] when isAlternate is set. A cat outside
	 * 0..3 returns 0. The index is narrowed to byte, so values above 127 wrap to negative indices.
	 */
	private byte getTableValue(byte cat, byte idx) {
		byte groupOffset = 0;
		byte cityId;
		if (!this.isAlternate) {
			cityId = (byte) (game.cityStamina[game.currentCity]);
		} else {
			cityId = (byte) (game.tags[game.mode2]);
		}

		switch (cat) {
			case 0:
				groupOffset = game.cellAttackers[cityId][idx];
				break;
			case 1:
				groupOffset = game.cellRanges[cityId][idx];
				break;
			case 2:

				groupOffset = game.citySupplies[cityId][idx];
				break;
			case 3:
				groupOffset = game.groupLinks[cityId][idx];
				break;
			default:
				break;
		}

		return groupOffset;
	}

	/**
	 * Synchronized so that of concurrent callers exactly one gets false: the first call sets bgSet
	 * and returns false, and every later call returns true. bgSet is never cleared here, so this
	 * is a one-shot test-and-set.
	 */
	private synchronized boolean markInitialized() {
		if (!this.bgSet) {
			this.bgSet = true;
			return false;
		} else {
			return true;
		}
	}

}
