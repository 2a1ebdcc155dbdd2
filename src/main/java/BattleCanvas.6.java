import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {

	private Image[] images;
	private Image arrowImage;
	private Image spareImage;
	private Image titleImage;
	private Image extraImage;
	private Image backgroundImage;
	// Loaded lazily when the tactic dialog is first shown
	private Image overlayImage;
	private GameLogic game;
	private int screenWidth;
	private int screenHeight;
	private byte gameState;
	private byte subState;
	private boolean showDialog;
	private byte dialogIndex;
	private String statusText;
	private byte[] pendingOrders;
	private byte menuPage;
	boolean active;
	boolean pending;
	private byte strategyIndex;
	private byte choiceIndex;
	public short cityIndex2;
	public short rightCityIndex;
	public byte screenMode;
	private short offsetX;
	private short offsetY;
	public byte stage;
	private byte selection;
	boolean loaded;
	private int tickCount;
	public boolean stateFlag;
	public boolean modeFlag;
	public boolean doneFlag;
	private byte battleMode;
	private boolean hintShown;
	private boolean dialogVisible;
	private byte menuIndex;
	private byte animPhase;
	private byte frameCounter;
	private byte commandIndex;
	private byte actionType;
	private boolean awaitingCommand;
	private byte roundCount;
	private boolean cursorFlip;
	private byte resultState;
	private byte pendingTransition;
	private String battleText;
	// Vertical position of the battle sprites
	private int slideOffset;
	private String displayText;

	private void drawMenu(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		String audioTitle = GameStrings.actionsByCategory[5][2];
		drawTitle(g, audioTitle);
		g.setColor(0x00ffffff);
		g.drawImage(titleImage, screenWidth >> 1, 60, Graphics.HCENTER|Graphics.TOP);
		for (byte i = 0; i < 3; i++) {
			if (menuPage == i) {
				g.setColor(0x00ffff00);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawString(GameStrings.audioOptionNames[i], 50, 90 + i * 30,
					Graphics.LEFT|Graphics.TOP);
		}
		// Rows 0 and 1 are on/off toggles taken from pendingOrders[0] and [1]. The selected value
		// is highlighted in yellow.
		for (byte val = 0; val < 2; val++) {
			for (byte pass = 0; pass < 2; pass++) {
				if (pendingOrders[pass] == val) {
					g.setColor(0x00ffff00);
				} else {
					g.setColor(0x00ffffff);
				}
				g.drawString(GameStrings.onOffLabels[val],
						90 + val * 50,
						90 + pass * 30,
						Graphics.LEFT|Graphics.TOP);
			}
		}
		// Row 2 is a five-step level taken from pendingOrders[2], spaced 20 pixels apart.
		for (byte d = 0; d < 5; d++) {
			if (pendingOrders[2] == d) {
				g.setColor(0x00ffff00);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawString(GameStrings.levelLabels[d],
					90 + d * 20, 150,
					Graphics.LEFT|Graphics.TOP);
		}
		if (showDialog) {
			drawHint(g, dialogIndex);
		}
		drawMessage(g);
	}

	/**
	 * This is the sliding approach: 23 frames at 6 pixels each, alternating column 5 and column 14
	 * (5 + 9) to make a walk cycle. For example, at frame 22 attackX is 179 - 132 = 47.
	 */
	private void playAttackAnimation(Graphics g, boolean flag) {
		try {
			Graphics gfx = g;
			if (flag) {
				int attackX = 179 - frameCounter * 6;
				if (frameCounter < 23) {
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							0, 5, slideOffset, Graphics.LEFT|Graphics.TOP);
					gfx.drawRegion(images[2],
							60 * 5 + (frameCounter % 2) * 60 * 9,
							0, 60, 60,
							2, attackX, slideOffset,
							Graphics.LEFT|Graphics.TOP);
					frameCounter = (byte)(frameCounter + 1);
					return;
				}
				animPhase = (byte)(animPhase + 1);
				frameCounter = 0;
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						0, 5, slideOffset, Graphics.LEFT|Graphics.TOP);
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						2, 51, slideOffset, Graphics.LEFT|Graphics.TOP);
				return;
			}
			int attackX = 139 - frameCounter * 6;
			if (frameCounter < 23) {
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						2, screenWidth - 5, slideOffset, Graphics.RIGHT|Graphics.TOP);
				gfx.drawRegion(images[2],
						60 * 5 + (frameCounter % 2) * 60 * 9,
						0, 60, 60,
						2, attackX, slideOffset,
						Graphics.LEFT|Graphics.TOP);
				frameCounter = (byte)(frameCounter + 1);
				return;
			}
			// The flag-false ending sets animPhase to 1 outright instead of incrementing it. It
			// finishes a whole exchange, so it counts a round and asks the AI for its next action.
			animPhase = 1;
			frameCounter = 0;
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					0, 5, slideOffset, Graphics.LEFT|Graphics.TOP);
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					2, screenWidth - 5, slideOffset,
					Graphics.RIGHT|Graphics.TOP);
			roundCount = (byte)(roundCount + 1);
			actionType = game.chooseAiAction(rightCityIndex, cityIndex2);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * This mirrors playAttackAnimation but runs 22 frames, moving from left to right by 6 pixels
	 * per frame.
	 */
	private void playSelectionAnimation(Graphics g, boolean flag) {
		try {
			int spriteX;
			Graphics gfx;
			if (flag) {
				spriteX = 55 + frameCounter * 6;
				gfx = g;
				if (frameCounter < 22) {
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							0, 5, slideOffset, Graphics.LEFT|Graphics.TOP);
					gfx.drawRegion(images[2],
							60 * 5 + (frameCounter % 2) * 60 * 9,
							0, 60, 60,
							0, spriteX, slideOffset,
							Graphics.LEFT|Graphics.TOP);
					frameCounter = (byte)(frameCounter + 1);
				} else {
					animPhase = 1;
					frameCounter = 0;
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							0, 5, slideOffset, Graphics.LEFT|Graphics.TOP);
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							2, screenWidth - 5, slideOffset,
							Graphics.RIGHT|Graphics.TOP);
					// Both sides are back in their home positions here, so the round counter is
					// reset and the player is prompted for a command.
					roundCount = 0;
					commandIndex = 0;
					awaitingCommand = true;
					battleText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
				}
				return;
			}
			spriteX = 5 + frameCounter * 6;
			gfx = g;
			if (frameCounter < 22) {
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						2, screenWidth - 5, slideOffset,
						Graphics.RIGHT|Graphics.TOP);
				gfx.drawRegion(images[2],
						60 * 5 + (frameCounter % 2) * 60 * 9,
						0, 60, 60,
						0, spriteX, slideOffset,
						Graphics.LEFT|Graphics.TOP);
				frameCounter = (byte)(frameCounter + 1);
				return;
			}
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					2, screenWidth - 5, slideOffset,
					Graphics.RIGHT|Graphics.TOP);
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					0, 137, slideOffset,
					Graphics.LEFT|Graphics.TOP);
			animPhase = (byte)(animPhase + 1);
			frameCounter = 0;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * This records how the battle ended. r is the cursor side and c is the transition to take once
	 * resultState is seen.
	 */
	private void setPendingResult(boolean r, int c) {
		resultState = 1;
		cursorFlip = r;
		pendingTransition = (byte)c;
	}

	/**
	 * This is called once per painted frame. Progress lives in frameCounter and animPhase, so each
	 * call draws only a single frame and returns.
	 */
	private void drawAnimation(Graphics g, int category, byte action, boolean f) {
		if (category == 1) {
			if (f) {
				playAttackAnimation(g, f);
			} else {
				playSelectionAnimation(g, f);
			}
			return;
		}
		if (category == 2) {
			Graphics gfx = g;
			switch (action) {
				case 1: {
					try {
						if (f) {
							if (frameCounter < 5) {
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										0, 5, slideOffset,
										Graphics.LEFT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * frameCounter, 0, 60, 60,
										2, 51, slideOffset,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								// This runs once, on the first frame after the five-frame swing,
								// because frameCounter is reset to 0 right after the hp change.
								byte r = game.planAttackAmount(
										rightCityIndex, cityIndex2,
										game.bonusC, game.bonusB3);
								int hp = game.hp[cityIndex2] - r;
								// The hp is checked before it is changed, so a killing blow leaves
								// hp at exactly 0 and never negative. The turn is then handed to
								// setPendingResult rather than advancing animPhase.
								if (hp <= 0) {
									game.hp[cityIndex2] = 0;
									setPendingResult(true, 0);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, 5, slideOffset,
											Graphics.LEFT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, 51, slideOffset,
											Graphics.LEFT|Graphics.TOP);
									game.hp[cityIndex2] -= r;
									animPhase = (byte)(animPhase + 1);
									frameCounter = 0;
								}
							}
						} else {
							if (frameCounter < 5) {
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										2, screenWidth - 5,
										slideOffset,
										Graphics.RIGHT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * frameCounter,
										0, 60, 60,
										0, screenWidth - 51,
										slideOffset,
										Graphics.RIGHT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = game.planAttackAmount(
										cityIndex2, rightCityIndex,
										game.bonusA3, game.bonusD);
								int hp = game.hp[rightCityIndex] - r;
								if (hp <= 0) {
									game.hp[rightCityIndex] = 0;
									setPendingResult(false, 1);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, screenWidth - 51,
											slideOffset,
											Graphics.RIGHT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, screenWidth - 5,
											slideOffset,
											Graphics.RIGHT|Graphics.TOP);
									game.hp[rightCityIndex] -= r;
									animPhase = (byte)(animPhase + 1);
									frameCounter = 0;
								}
							}
						}
					} catch (Exception e) {
						System.out.println(e.toString());
					}
					return;
				}
				case 0: {
					try {
						if (f) {
							if (frameCounter < 3) {
								// The sprite columns here are 2, 3 and 4. Odd columns shift the
								// sprite 8 pixels, giving a small lunge.
								byte sprite = (byte)(frameCounter + 2);
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										0, 5, slideOffset,
										Graphics.LEFT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * sprite, 0, 60, 60,
										2, 55 - 8 * (sprite % 2),
										slideOffset,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = game.calcHitRate(
										rightCityIndex,
										game.bonusC, game.bonusB3);
								int hp = game.hp[cityIndex2] - r;
								if (hp <= 0) {
									game.hp[cityIndex2] = 0;
									setPendingResult(true, 0);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, 5, slideOffset,
											Graphics.LEFT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, 51, slideOffset,
											Graphics.LEFT|Graphics.TOP);
									game.hp[cityIndex2] -= r;
									animPhase = (byte)(animPhase + 1);
									frameCounter = 0;
								}
							}
						} else {
							if (frameCounter < 3) {
								byte sprite = (byte)(frameCounter + 2);
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										2, screenWidth - 5,
										slideOffset,
										Graphics.RIGHT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * sprite, 0, 60, 60,
										0, 137 + 8 * (sprite % 2),
										slideOffset,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = game.calcHitRate(
										cityIndex2,
										game.bonusA3, game.bonusD);
								int hp = game.hp[rightCityIndex] - r;
								if (hp <= 0) {
									game.hp[rightCityIndex] = 0;
									setPendingResult(false, 1);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, screenWidth - 51,
											slideOffset,
											Graphics.RIGHT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, screenWidth - 5,
											slideOffset,
											Graphics.RIGHT|Graphics.TOP);
									game.hp[rightCityIndex] -= r;
									animPhase = (byte)(animPhase + 1);
									frameCounter = 0;
								}
							}
						}
					} catch (Exception e) {
						System.out.println(e.toString());
					}
					return;
				}
				case 2: {
					try {
						// f true means the right-hand side is acting on the left-hand city
						// (cityIndex2); f false reverses the roles and mirrors the draw positions.
						if (f) {
							if (frameCounter < 11) {
								int idx;
								// This runs 11 frames. Frames 0 to 5 use sprite columns 5 to 10,
								// then frames 6 to 10 wrap to columns 0 to 4. For example,
								// frameCounter 7 gives column 1.
								if (frameCounter < 6) {
									idx = frameCounter + 5;
								} else {
									idx = frameCounter - 6;
								}
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										0, 5, slideOffset,
										Graphics.LEFT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * idx, 0, 60, 60,
										2, 51, slideOffset,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = game.planDefenseAmount(
										rightCityIndex, cityIndex2,
										game.bonusC, game.bonusB3);
								// The sign of the planned amount picks who is hurt. A positive
								// value comes off the left city's hp, anything else is added to
								// the right city's hp, so a negative value damages the actor
								// instead.
								if (r > 0) {
									int hp = game.hp[cityIndex2] - r;
									if (hp <= 0) {
										game.hp[cityIndex2] = 0;
										setPendingResult(true, 0);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, 5, slideOffset,
												Graphics.LEFT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, 51, slideOffset,
												Graphics.LEFT|Graphics.TOP);
										game.hp[cityIndex2] -= r;
										animPhase = (byte)(animPhase + 1);
										frameCounter = 0;
									}
								} else {
									int hp = game.hp[rightCityIndex] + r;
									if (hp <= 0) {
										game.hp[rightCityIndex] = 0;
										setPendingResult(false, 0);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, 5, slideOffset,
												Graphics.LEFT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, 51, slideOffset,
												Graphics.LEFT|Graphics.TOP);
										game.hp[rightCityIndex] += r;
										animPhase = (byte)(animPhase + 1);
										frameCounter = 0;
									}
								}
							}
						} else {
							if (frameCounter < 11) {
								int idx;
								if (frameCounter < 6) {
									idx = frameCounter + 5;
								} else {
									idx = frameCounter - 6;
								}
								gfx.drawRegion(images[2],
										60 * idx, 0, 60, 60,
										0, screenWidth - 51,
										slideOffset,
										Graphics.RIGHT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										2, screenWidth - 5,
										slideOffset,
										Graphics.RIGHT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = game.planDefenseAmount(
										cityIndex2, rightCityIndex,
										game.bonusA3, game.bonusD);
								// In this direction the sign test is inverted. A negative value is
								// added to the left city's hp, otherwise it comes off the right
								// city's hp.
								if (r < 0) {
									int hp = game.hp[cityIndex2] + r;
									if (hp <= 0) {
										game.hp[cityIndex2] = 0;
										setPendingResult(true, 1);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, screenWidth - 51,
												slideOffset,
												Graphics.RIGHT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, screenWidth - 5,
												slideOffset,
												Graphics.RIGHT|Graphics.TOP);
										game.hp[cityIndex2] += r;
										animPhase = (byte)(animPhase + 1);
										frameCounter = 0;
									}
								} else {
									int hp = game.hp[rightCityIndex] - r;
									if (hp <= 0) {
										game.hp[rightCityIndex] = 0;
										setPendingResult(false, 1);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, screenWidth - 51,
												slideOffset,
												Graphics.RIGHT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, screenWidth - 5,
												slideOffset,
												Graphics.RIGHT|Graphics.TOP);
										game.hp[rightCityIndex] -= r;
										animPhase = (byte)(animPhase + 1);
										frameCounter = 0;
									}
								}
							}
						}
					} catch (Exception e) {
						// errors in this animation are ignored
					}
					return;
				}
				default:
					return;
			}
		}
		// Category 3 uses the same two movement animations as category 1 with the branch
		// assignment swapped.
		if (category == 3) {
			if (f) {
				playSelectionAnimation(g, f);
			} else {
				playAttackAnimation(g, f);
			}
		}
	}

	private void drawScoreBar(Graphics g) {
		g.drawImage(images[0], 0, 0, Graphics.TOP|Graphics.LEFT);
		g.setColor(0x00ffffff);
		int leftX = screenWidth >> 2;
		g.drawString(game.names[cityIndex2], leftX, 2,
				Graphics.HCENTER|Graphics.TOP);
		g.drawString(game.names[rightCityIndex], screenWidth * 3 >> 2, 2,
				Graphics.HCENTER|Graphics.TOP);
		g.setColor(0);
		statusText = battleText;
		drawMessage(g);
		g.setColor(0x00f85952);
		g.drawString(String.valueOf(game.hp[cityIndex2]), 0, 28, 0);
		g.drawString(String.valueOf(game.hp[rightCityIndex]), screenWidth, 28,
				Graphics.RIGHT|Graphics.TOP);
		// Each bar is 100 one-pixel columns, one per hp point; hp above 100 still fills only 100.
		// The right bar grows leftward from x 223, so both bars fill from their outer edges.
		for (int i = 0; i < 100; i++) {
			if (i < game.hp[cityIndex2]) {
				g.setColor(0x00f85952);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawLine(i + 18, 28, i + 18, 43);
		}
		for (int j = 0; j < 100; j++) {
			if (j < game.hp[rightCityIndex]) {
				g.setColor(0x00f85952);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawLine(223 - j, 28, 223 - j, 43);
		}
		g.setColor(0);
		g.drawRect(18, 28, 100, 15);
		g.drawRect(123, 28, 100, 15);
	}

	/**
	 * The bottom panel is drawn from a 240x154 region of images[1] anchored to the screen's bottom
	 * centre. The text coordinates below are fixed to that 240-wide layout.
	 */
	private void drawStatusPanel(Graphics g) {
		short bonusA = 0, bonusD = 0;
		// Element 0 is skipped, so only entries 1 to 3 of each bonus array are summed.
		for (byte i = 1; i < 4; i++) {
			bonusA = (short)(bonusA + game.bonusA2[i]);
			bonusD = (short)(bonusD + game.bonusB2[i]);
		}
		g.drawRegion(images[1], 0, 93, 240, 154, 0,
				screenWidth >> 1, screenHeight,
				Graphics.BOTTOM|Graphics.HCENTER);
		g.setColor(0x00f85952);
		g.drawString(String.valueOf(bonusD), 203, 296, Graphics.LEFT|Graphics.TOP);
		g.setColor(0x00ffffff);
		g.drawImage(images[5], 6, 167, Graphics.LEFT|Graphics.TOP);
		g.drawString(game.names[cityIndex2], 36, 240, Graphics.HCENTER|Graphics.TOP);
		g.drawString(String.valueOf(game.hp[cityIndex2]), 55, 272, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(game.agility[cityIndex2]), 135, 272, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(game.itemSlots[cityIndex2]), 208, 272, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(game.moveCount), 55, 296, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(bonusA), 128, 296, Graphics.LEFT|Graphics.TOP);
		for (byte idx = 0; idx < 4; idx++) {
			g.drawString(GameStrings.armyOrders[game.scratch[idx]],
					179, 174 + idx * 19,
					Graphics.LEFT|Graphics.TOP);
		}
		// The arrow sits 4 pixels lower than the order text it points at (178 against 174), with
		// the same 19-pixel row step.
		g.drawImage(arrowImage, 170, 178 + game.lastAction * 19, 0);
		if (dialogVisible) {
			// Loading here means the first frame with the dialog open pays the loading cost; later
			// frames reuse the image.
			if (overlayImage == null) {
				overlayImage = loadImage(11);
			}
			g.setColor(0x00a29948);
			g.fillRect(38, 57, 164, 160);
			g.setColor(0x00996600);
			g.drawRect(38, 57, 164, 160);
			g.drawLine(38, 170, 202, 170);
			g.drawImage(overlayImage, screenWidth >> 1, 50, Graphics.HCENTER|Graphics.TOP);
			g.setColor(0x00ffff00);
			g.drawString(GameStrings.skillNames[strategyIndex], screenWidth >> 1, 175, Graphics.HCENTER|Graphics.TOP);
			g.setColor(0x00ffffff);
			drawWrappedText(g, GameStrings.tacticDescriptions[strategyIndex], 20, 70, 180, 100);
			displayText = new StringBuffer("\u5269\u4f59\u8ba1\u7b56\u70b9:")
					.append(String.valueOf(game.moveCount)).toString();
			g.drawString(displayText, screenWidth >> 1, 120, Graphics.HCENTER|Graphics.TOP);
			displayText = null;
			// Neighbouring tactic names are shown only where they exist. Index 0 has no previous
			// one and index 5 has no next one, so strategyIndex must stay within 0 to 5.
			if (strategyIndex < 5) {
				g.drawString(GameStrings.skillNames[strategyIndex + 1], 190, 190, Graphics.RIGHT|Graphics.TOP);
				g.drawImage(arrowImage, 195, 180, Graphics.LEFT|Graphics.TOP);
			}
			if (strategyIndex > 0) {
				g.drawString(GameStrings.skillNames[strategyIndex - 1], 50, 190, Graphics.LEFT|Graphics.TOP);
				// This draws the same arrow image mirrored (transform 2) so it points the other
				// way.
				g.drawRegion(arrowImage, 0, 0, 6, 8, 2, 45, 180, Graphics.RIGHT|Graphics.TOP);
			}
		}
	}


}
