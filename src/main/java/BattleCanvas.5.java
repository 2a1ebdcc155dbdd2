import java.io.UnsupportedEncodingException;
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

	private Image titleImage;

	private Image headerImage;

	private Image backgroundImage;

	private Image backgroundImage2;

	private Image overlayImage;

	private byte keyAction;

	private GameThread gameState;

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

	private byte[] aboutBytes;

	private int[] palette = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863, 15147367, 2211047,
			9299745, 6513507};

	private String message;

	private String messageText;

	private int lineHeight;

	private int columnGap;

	private byte commandState;

	private byte[] configFlags;

	private byte cityIndex;

	private byte[][] grid;

	private boolean flagReady;

	private short gold;

	private byte menuMode;

	private byte[][] amounts;

	private short[] hpValues;

	boolean hasPendingAction;

	boolean active3;

	private short cursorPosX;

	public short cityIndex2;

	public short rightCityIndex;

	public boolean confirmed;

	public byte actionCode;

	private short camX;

	private short camH;

	public byte attackMode;

	private byte activeSlot;

	boolean animating2;

	public boolean autoPlay;

	public boolean finished;

	public boolean fullScreen2;

	private byte battleStage;

	private byte animPhase;

	private byte fightPhase;

	private byte animFrame;

	private boolean animating;

	private byte animFrame2;

	private boolean blink;

	private byte battleMode;

	private byte animFrame3;

	private byte actionTaken;

	private boolean debugOverlay;

	private String battleText;

	private byte battleCode;

	public boolean isAlternate;

	private int baseY;

	private boolean loading;

	private int bgScale;

	private boolean bgSet;

	public boolean exitRequested;

	private String displayText;

	private int customCount;

	private boolean customMode;

	private String lastText;

	private boolean chooseMode;

	public final void paint(Graphics gfx) {

		if (markInitialized()) {
			return;
		}
		try {
			drawHint(gfx, (byte) 0);
			switch (mode) {
			case (byte) -1: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				System.gc();
				out.drawImage(canvas.images[0], 0, 0, 0);
				out.drawString("\u8f7d\u5165\u4e2d...", canvas.screenWidth >> 1, 40, 17);
				out.setColor(16776960);
				out.fillRect(53 + canvas.bgScale, 89, 5, 5);
				break;
			}
			case 0: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.setColor(16777215);
				out.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				out.drawImage(canvas.images[0], canvas.screenWidth >> 1, canvas.screenHeight >> 1, 3);
				out.setColor(0);
				out.drawString("v1.6.8", canvas.screenWidth, canvas.screenHeight, 40);
				break;
			}
			case 1: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				switch (cityIndex) {
				case 0:
					out.drawImage(canvas.images[0], 0, 0, 20);
					out.drawRegion(canvas.images[1], 80 * canvas.selectedIndex, 0, 80, 19, 0, canvas.screenWidth >> 1,
							canvas.screenHeight - 8, 33);
					if (canvas.customMode) {
						out.drawImage(canvas.backImage, canvas.screenWidth >> 1, 70, 17);
						out.setColor(16777215);
						out.drawString("\u521b\u5efa\u6b66\u5c06", canvas.screenWidth >> 1, 90, 17);
						out.drawString("\u5220\u9664\u6b66\u5c06", canvas.screenWidth >> 1, 90 + canvas.lineHeight, 17);
						out.drawImage(canvas.arrowImage, (canvas.screenWidth >> 1) - 2 * canvas.columnGap - 10,
								95 + canvas.customCount * canvas.lineHeight, 20);
					}
					break;
				case 1:
					if (canvas.chooseMode) {
						Graphics out2 = out;
						BattleCanvas canvas2 = canvas;
						out2.drawImage(canvas2.backImage, canvas2.screenWidth >> 1, 70, 17);
						for (byte index = 0; index < 3; index++) {
							if (index == canvas2.selectedIndex) {
								out2.setColor(16275794);
							} else {
								out2.setColor(16777215);
							}
							out2.drawString(GameStrings.difficultyLevels[index], canvas2.screenWidth >> 1, 90 + index * 20, 17);
						}
						out2.drawImage(canvas2.arrowImage, 65, 95 + canvas2.selectedIndex * 20, 20);
					}
					break;
				case 2: {
					Graphics out2 = out;
					BattleCanvas canvas2 = canvas;
					out2.drawImage(canvas2.backgroundImage, 0, 0, 0);
					out2.drawImage(canvas2.images[2], 90, 40, 20);
					for (byte index = 0; index < 10; index++) {
						if (index == 7) {
							out2.drawRegion(canvas2.images[4], 220, 0, 20, 20, 0, 109 + index % 2 * 51, index / 2 * 28 + 125, 0);
						} else {
							out2.drawRegion(canvas2.images[4], index * 20, 0, 20, 20, 0, 109 + index % 2 * 51, index / 2 * 28 + 125, 0);
						}
					}
					out2.setColor(12359020);
					out2.fillRect(18, 25 * canvas2.selectedIndex + 20, 72, canvas2.lineHeight);
					for (byte index = 1; index < 9; index++) {
						out2.setColor(0);
						if (index == 8) {
							out2.setColor(0);
							out2.drawString("\u81ea\u5efa", 20, 20 + index * 25, 20);
							out2.drawString("=0", 70, 21 + index * 25, 20);
							canvas2.drawStatBar(out2, index, 55, 22 + index * 25);
						} else {
							out2.setColor(0);
							out2.drawString(canvas2.gameState.names[canvas2.gameState.baseValues[index]], 20, 20 + index * 25, 20);
							out2.drawString(new StringBuffer("=").append(String.valueOf(canvas2.gameState.groupSizes[index])).toString(), 70, 21 + index * 25, 20);
							canvas2.drawStatBar(out2, index, 55, 22 + index * 25);
						}
					}
					out2.drawImage(canvas2.images[3], 100, 48, 20);
					out2.setColor(0);
					out2.drawRect(100, 48, canvas2.images[3].getWidth(), canvas2.images[3].getHeight());
					out2.setColor(16777215);
					if (canvas2.selectedIndex < 8) {
						out2.setColor(16777215);
						short unitIndex = canvas2.gameState.exp[canvas2.gameState.baseValues[canvas2.selectedIndex]];
						out2.drawString(canvas2.gameState.names[unitIndex], 172, 63, 20);
						out2.setColor(16275794);
						out2.drawString(new StringBuffer("LV. ").append(String.valueOf(canvas2.gameState.tiers[unitIndex])).toString(), 177, 90, 20);
						out2.drawString(String.valueOf(canvas2.gameState.itemSlots[unitIndex]), 130, 125, 20);
						out2.drawString(String.valueOf(canvas2.gameState.baseSpeed[unitIndex]), 180, 125, 20);
						out2.drawString(String.valueOf(canvas2.gameState.agility[unitIndex]), 130, 155, 20);
						out2.drawString(String.valueOf(canvas2.gameState.age[unitIndex]), 180, 155, 20);
						out2.drawString(String.valueOf(canvas2.gameState.hp[unitIndex]), 130, 183, 20);
						out2.drawString(String.valueOf(canvas2.gameState.speeds[unitIndex]), 180, 183, 20);
						out2.drawString(String.valueOf(canvas2.gameState.cardValue[unitIndex]), 130, 210, 20);
						out2.drawString(String.valueOf(canvas2.gameState.cooldowns[unitIndex] / 100), 180, 210, 20);
						out2.drawString(canvas2.gameState.labels[canvas2.gameState.attackKinds[unitIndex]], 130, 238, 20);
						out2.drawString(canvas2.gameState.labels[canvas2.gameState.cellTerrainType[unitIndex]], 180, 238, 20);
					} else {
						out2.setColor(16777215);
						out2.drawString("\u81ea\u5efa", 172, 63, 20);
					}
					out2.drawImage(canvas2.arrowImage, 110 + canvas2.choice * 47, 274, 0);
					if (canvas2.buttonImage == null) {
						canvas2.buttonImage = canvas2.loadImage(14);
					}
					out2.drawRegion(canvas2.buttonImage, 0, 0, 29, 17, 0, 118, 270, 20);
					out2.drawRegion(canvas2.buttonImage, 29, 0, 29, 17, 0, 165, 270, 20);
					canvas2.drawTitle(out2, "\u541b\u4e3b\u9009\u62e9");
					canvas2.drawFooter(out2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 4:
				drawInfoScreen(gfx);
				break;
			case 5:
				drawGeneralPanel(gfx);
				break;
			case 6: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.headerImage, canvas.screenWidth >> 1, 35, 17);
				out.setColor(16776960);
				out.fillRect(11 + 38 * canvas.selectedSlot, 303, 29, 15);
				out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 45, 17);
				out.drawRegion(canvas.images[4], 200, 0, 20, 20, 0, 150, 46, 0);
				out.drawImage(canvas.images[2], canvas.screenWidth >> 1, canvas.screenHeight - 3, 33);
				out.drawImage(canvas.images[0], 138, 82, 20);
				out.setColor(0);
				out.drawRect(138, 82, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				Graphics out2 = out;
				BattleCanvas canvas2 = canvas;
				int expPart = canvas.gameState.experience[canvas2.gameState.currentCity] / 1000;
				int powerPart = canvas2.gameState.powers[canvas2.gameState.currentCity] / 100;
				canvas2.drawObject2(out2);
				out2.setColor(16275794);
				out2.drawString(String.valueOf(canvas2.gameState.difficulty), 180, 47, 17);
				out2.setColor(16777215);
				out2.drawString(canvas2.gameState.labels2[canvas2.gameState.currentCity], 100, 47, 17);
				out2.drawString(canvas2.gameState.names[canvas2.gameState.baseValues[canvas2.gameState.activeGroup2]], 100, 82, 17);
				out2.drawString(canvas2.gameState.names[canvas2.gameState.leaders[canvas2.gameState.currentCity]], 100, 109, 17);
				out2.drawString(String.valueOf(canvas2.gameState.kinds[canvas2.gameState.currentCity]), 100, 135, 17);
				out2.drawString(String.valueOf(expPart), 80, 165, 17);
				out2.drawString(String.valueOf(canvas2.gameState.groupSizes2[canvas2.gameState.currentCity]), 128, 165, 17);
				out2.drawString(String.valueOf(powerPart), 180, 165, 17);
				out2.drawString(String.valueOf(canvas2.gameState.attackPower2[canvas2.gameState.currentCity]), 80, 192, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityHorses[canvas2.gameState.currentCity]), 128, 192, 17);
				out2.drawString(String.valueOf(canvas2.gameState.levels[canvas2.gameState.currentCity]), 180, 192, 17);
				out2.drawString(String.valueOf(canvas2.gameState.hitPoints[canvas2.gameState.currentCity]), 100, 220, 17);
				out2.drawString(String.valueOf(canvas2.gameState.defense[canvas2.gameState.currentCity]), 170, 220, 17);
				if (canvas.active) {
					Graphics out3 = out;
					BattleCanvas canvas3 = canvas;
					out3.drawRegion(canvas3.images[3], 0, 0, 188, 24, 0, canvas3.screenWidth >> 1, 298, 33);
					out3.drawRegion(canvas3.images[3], 0, (canvas3.selectedSlot + 1) * 24, 188, 24, 0, canvas3.screenWidth >> 1,
							298, 33);
					out3.setColor(16776960);
					out3.drawRect(40 + 42 * canvas3.cursorY, 278, 34, 15);
				}
				break;
			}
			case 7:
				drawUnitList(gfx);
				break;
			case 8:
				drawAssignScreen(gfx);
				break;
			case 9:
				drawTransferScreen(gfx);
				break;
			case 10:
				drawCommandMenu(gfx);
				break;
			case 11: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.headerImage, canvas.screenWidth >> 1, 35, 17);
				out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 60, 17);
				out.setColor(0);
				out.drawRect(93, 60, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				canvas.drawTitle(out, GameStrings.actionsByCategory[1][0]);
				canvas.drawFooter(out);
				out.setColor(16777215);
				if (canvas.gameState.actionType != 1 && canvas.gameState.actionType != 2) {
					out.drawString(GameStrings.randomEventMessages[canvas.gameState.actionType], canvas.screenWidth >> 1, 180, 17);
					break;
				}
				out.drawString(new StringBuffer(String.valueOf(GameStrings.randomEventMessages[canvas.gameState.actionType])).append(canvas.gameState.actionCode).toString(), canvas.screenWidth >> 1, 180, 17);
				break;
			}
			case 12:
				drawAmountEditor(gfx);
				break;
			case 13: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.titleImage, canvas.screenWidth >> 1, 60, 17);
				out.drawImage(canvas.images[1], 137, 97, 20);
				out.setColor(0);
				out.drawRect(137, 97, canvas.images[1].getWidth(), canvas.images[1].getHeight());
				out.setColor(16777215);
				out.drawRegion(canvas.buttonImage, 58, 0, 29, 17, 0, 70, 100, 17);
				out.drawString(canvas.gameState.names[canvas.gameState.attackerIndex], 113, 100, 17);
				switch (canvas.gameState.actionType) {
				case 0:
					canvas.displayText = new StringBuffer("\u7cae\u98df: ").append(canvas.gameState.defense[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u519c\u4e1a: ").append(canvas.gameState.attackPower2[canvas.gameState.currentCity]).toString();
					out.drawString(new StringBuffer("\u519c\u4e1a: ").append(canvas.gameState.attackPower2[canvas.gameState.currentCity]).toString(), 60, 140, 20);
					break;
				case 1:
					canvas.displayText = new StringBuffer("\u91d1\u5b50: ").append(canvas.gameState.hitPoints[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u5546\u4e1a: ").append(canvas.gameState.cityHorses[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 140, 20);
					break;
				case 2:
					canvas.displayText = new StringBuffer("\u7edf\u6cbb: ").append(canvas.gameState.kinds[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u9632\u707e: ").append(canvas.gameState.levels[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 140, 20);
					break;
				case 3:
					canvas.displayText = new StringBuffer("\u7edf\u6cbb: ").append(canvas.gameState.kinds[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u4eba\u53e3: ").append(canvas.gameState.experience[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 140, 20);
					break;
				default:
					break;
				}
				canvas.displayText = null;
				canvas.drawTitle(out, GameStrings.actionsByCategory[2][canvas.gameState.actionType]);
				canvas.drawFooter(out);
				canvas.drawChoice(out, canvas.choice);
				break;
			}
			case 14:
				drawCommandPanel(gfx);
				break;
			case 15: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.titleImage, canvas.screenWidth >> 1, 60, 17);
				if (canvas.selectedIndex > 0) {
					out.drawRegion(canvas.arrowImage, 0, 0, 6, 8, 6, canvas.screenWidth >> 1, 80, 17);
				}
				if (canvas.selectedIndex < canvas.gameState.morale - 1) {
					out.drawRegion(canvas.arrowImage, 0, 0, 6, 8, 5, canvas.screenWidth >> 1, 192, 33);
				}
				out.drawImage(canvas.images[0], 137, 97, 20);
				out.setColor(0);
				out.drawRect(137, 97, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				out.setColor(16777215);
				canvas.displayText = new StringBuffer("\u52bf\u529b: ").append(canvas.gameState.names[canvas.gameState.baseValues[canvas.gameState.bonusA[canvas.selectedIndex]]]).toString();
				out.drawString(canvas.displayText, 50, 110, 20);
				canvas.displayText = new StringBuffer("\u57ce\u6c60\u6570: ").append(canvas.gameState.groupSizes[canvas.gameState.bonusA[canvas.selectedIndex]]).toString();
				out.drawString(canvas.displayText, 50, 140, 20);
				canvas.displayText = null;
				canvas.drawTitle(out, GameStrings.actionsByCategory[3][0]);
				canvas.drawFooter(out);
				if (canvas.showHint) {
					canvas.drawChoice(out, canvas.choice);
				}
				break;
			}
			case 16:
				drawShopPanel(gfx);
				break;
			case 17:
				drawFoodMenu(gfx);
				break;
			case 18:
				drawSummary(gfx);
				break;
			case 19: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				if (gameState.actionCode < 14) {
					out.setColor(0);
					out.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
					out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 50, 17);
					out.setColor(10053120);
					out.drawRect(38, 50, canvas.images[0].getWidth(), canvas.images[0].getHeight());
					out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 41, 17);
					out.setColor(16777215);
					canvas.drawWrappedText(out, canvas.messageText, 40, 180, 170, 140);
					break;
				}
				canvas.drawMessage(out, canvas.messageText);
				break;
			}
			case 20: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				drawTerrain(out);
				canvas.drawMapOverlay(out);
				break;
			}
			case 21: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				switch (attackMode) {
				case 1: {
					Graphics out2 = out;
					BattleCanvas canvas2 = canvas;
					if (canvas.backgroundImage == null) {
						canvas2.backgroundImage = canvas2.loadImage(302);
					}
					if (canvas2.titleImage == null) {
						canvas2.titleImage = canvas2.loadImage(90);
					}
					if (canvas2.backgroundImage2 == null) {
						canvas2.backgroundImage2 = canvas2.loadImage(49);
					}
					out2.drawImage(canvas2.backgroundImage, 0, 0, 20);
					if (canvas2.arrowImage == null) {
						canvas2.arrowImage = canvas2.loadImage(109);
					}
					out2.drawImage(canvas2.titleImage, canvas2.screenWidth >> 1, 60, 17);
					out2.drawImage(canvas2.backgroundImage2, canvas2.screenWidth >> 1, 80, 17);
					canvas2.drawTitle(out2, GameStrings.actionsByCategory[0][1]);
					out2.drawRegion(canvas2.arrowImage, 0, 0, 6, 8, 7, 50 + canvas2.activeSlot * 43, 193, 0);
					out2.drawImage(canvas2.images[5], 35, 78, 20);
					out2.drawImage(canvas2.images[6], 147, 78, 20);
					out2.setColor(16777215);
					out2.drawString(canvas2.gameState.names[canvas2.cityIndex2], 115, 82, 17);
					out2.drawString(canvas2.gameState.names[canvas2.rightCityIndex], 128, 132, 17);
					out2.setColor(0);
					canvas2.drawHeading("\u9635\u578b\u9009\u62e9");
					canvas2.drawFooter(out2);
					break;
				}
				case 2:
					if (canvas.gameState.cooldown2 > 0) {
						if (canvas.gameState.cooldown2 == 5 && canvas.gameState.shotSize > 0) {
							canvas.messageText = new StringBuffer(String.valueOf(GameStrings.battleOutcomeMessages[canvas.gameState.cooldown2])).append(" \u4f53\u529b\u51cf\u5c11").append(String.valueOf(canvas.gameState.shotSize)).toString();
						} else if (canvas.gameState.cooldown2 == 6 && canvas.gameState.shotSize > 0) {
							canvas.messageText = new StringBuffer(String.valueOf(GameStrings.battleOutcomeMessages[canvas.gameState.cooldown2])).append(" \u4f53\u529b\u51cf\u5c11").append(String.valueOf(canvas.gameState.shotSize)).append("  \u64a4\u9000\u4e2d\u6709\u58eb\u5175\u6295\u964d\u4e86\uff01").toString();
						} else {
							canvas.messageText = GameStrings.battleOutcomeMessages[canvas.gameState.cooldown2];
						}
						if (canvas.animating2) {
							canvas.eventPending = true;
						}
						canvas.animating2 = true;
						if (canvas.gameState.hp[canvas.cityIndex2] == 0) {
							canvas.gameState.cardValue[canvas.rightCityIndex] = canvas.gameState.sideTotal(false);
							break;
						}
						canvas.gameState.cardValue[canvas.cityIndex2] = canvas.gameState.sideTotal(true);
					} else {
						switch (canvas.gameState.stage) {
						case 0:
							canvas.gameState.stage = 1;
							canvas.gameState.setSlot(canvas.activeSlot);
							canvas.gameState.phase = 1;
							break;
						case 1:
							canvas.drawBattleScene(out);
							break;
						case 2:
							canvas.drawStatusPanel(out);
							break;
						default:
							break;
						}
					}
					break;
				default:
					break;
				}
				break;
			}
			case 22: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				try {
					switch (canvas.battleStage) {
					case 0: {
						if (canvas.battleMode > 0) {
							Graphics out2 = out;
							BattleCanvas canvas2 = canvas;
							canvas.drawScoreBar(out2);
							if (canvas2.battleMode == 1) {
								if (!canvas2.blink) {
									canvas2.battleText = new StringBuffer(String.valueOf(canvas2.gameState.names[canvas2.rightCityIndex])).append("\u6218\u4ea1\u6c99\u573a.").toString();
									if (canvas2.animFrame3 < 3) {
										out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 0, 5 + 124 * canvas2.actionTaken, canvas2.baseY, 20);
										out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 2, 51 + 128 * canvas2.actionTaken, canvas2.baseY + 10, 20);
										canvas2.animFrame3 = 3;
										break;
									}
									out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 0, 5 + 124 * canvas2.actionTaken, canvas2.baseY, 20);
									out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 2, 51 + 128 * canvas2.actionTaken, canvas2.baseY + 10, 20);
									break;
								}
								canvas2.battleText = new StringBuffer(String.valueOf(canvas2.gameState.names[canvas2.cityIndex2])).append("\u6218\u4ea1\u6c99\u573a.").toString();
								if (canvas2.animFrame3 < 3) {
									out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 0, 5 + 124 * canvas2.actionTaken, canvas2.baseY + 10, 20);
									out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 2, 51 + 128 * canvas2.actionTaken, canvas2.baseY, 20);
									canvas2.animFrame3++;
									break;
								}
								out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 0, 5 + 124 * canvas2.actionTaken, canvas2.baseY + 10, 20);
								out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 2, 51 + 128 * canvas2.actionTaken, canvas2.baseY, 20);
								break;
							}
							if (canvas2.battleMode == 2) {
								if (canvas2.debugOverlay) {
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.baseY, 24);
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.baseY, 20);
									canvas2.debugOverlay = false;
									canvas2.battleMode = 0;
									canvas2.fightPhase = 3;
									canvas2.animating = false;
									break;
								}
								if (!canvas2.blink) {
									out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 0, 5, canvas2.baseY, 20);
									out2.drawRegion(canvas2.images[2], 720, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.baseY, 24);
									break;
								}
								out2.drawRegion(canvas2.images[2], 720, 0, 60, 60, 0, 5, canvas2.baseY, 20);
								out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.baseY, 24);
								break;
							}
							if (canvas2.battleMode == 3) {
								if (!canvas2.blink) {
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.baseY, 20);
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, canvas2.screenWidth - 5, canvas2.baseY, 24);
									break;
								}
								out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, 5, canvas2.baseY, 20);
								out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.baseY, 24);
								break;
							}
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.baseY, 20);
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.baseY, 24);
							break;
						}
						Graphics out2 = out;
						BattleCanvas canvas2 = canvas;
						canvas.drawScoreBar(out2);
						if (canvas2.animating) {
							int column = canvas2.fightPhase % 3;
							int row = canvas2.fightPhase / 3;
							if (canvas2.arrowImage == null) {
								canvas2.arrowImage = canvas2.loadImage(109);
							}
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.baseY, 20);
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.baseY, 24);
							out2.drawImage(canvas2.images[1], canvas2.screenWidth >> 1, 50, 17);
							out2.drawImage(canvas2.images[3], 20, 54, 20);
							out2.setColor(0);
							out2.drawRect(20, 52, canvas2.images[3].getWidth(), canvas2.images[3].getHeight());
							out2.drawImage(canvas2.arrowImage, 95 + column * 42, 68 + row * 35, 0);
							break;
						}
						if (canvas2.animFrame2 == 0) {
							switch (canvas2.fightPhase) {
							case 0:
							case 1:
							case 2:
								canvas2.battleText = GameStrings.battleActionMessages[0];
								canvas2.drawFightFrame(out2, canvas2.animPhase, canvas2.fightPhase, false);
								break;
							case 3:
								if (canvas2.gameState.canHit(canvas2.cityIndex2, canvas2.rightCityIndex)) {
									canvas2.battleMode = 2;
									canvas2.blink = false;
									canvas2.battleText = GameStrings.battleActionMessages[1];
									canvas2.gameState.addAgility(canvas2.cityIndex2, (byte) 10);
									canvas2.gameState.addAgility(canvas2.rightCityIndex, (byte) 2);
									canvas2.gameState.addCharm(canvas2.cityIndex2, (byte) 10);
									break;
								}
								canvas2.battleMode = 100;
								canvas2.battleText = GameStrings.battleActionMessages[2];
								canvas2.animFrame2++;
								canvas2.animFrame = canvas2.gameState.chooseAiAction(canvas2.rightCityIndex, canvas2.cityIndex2);
								pause(500);
								break;
							case 4:
								if (canvas2.gameState.rollHitChance(canvas2.cityIndex2, canvas2.rightCityIndex)) {
									canvas2.battleMode = 3;
									canvas2.blink = true;
									canvas2.battleText = GameStrings.battleActionMessages[3];
									canvas2.gameState.addAgility(canvas2.cityIndex2, (byte) 2);
									canvas2.gameState.addAgility(canvas2.rightCityIndex, (byte) 10);
								} else {
									canvas2.battleMode = 100;
									canvas2.battleText = GameStrings.battleActionMessages[4];
								}
								canvas2.animFrame2++;
								break;
							case 5:
								canvas2.battleMode = 2;
								canvas2.blink = true;
								canvas2.battleText = GameStrings.battleActionMessages[5];
								break;
							default:
								break;
							}
							break;
						}
						switch (canvas2.animFrame) {
						case 0:
						case 1:
						case 2:
							canvas2.battleText = GameStrings.battleActionMessages[6];
							canvas2.drawFightFrame(out2, canvas2.animPhase, canvas2.animFrame, true);
							break;
						case 3:
							if (canvas2.gameState.canReach(canvas2.rightCityIndex, canvas2.cityIndex2)) {
								canvas2.battleMode = 2;
								canvas2.blink = true;
								canvas2.battleText = GameStrings.battleActionMessages[7];
								canvas2.gameState.addAgility(canvas2.cityIndex2, (byte) 2);
								canvas2.gameState.addAgility(canvas2.rightCityIndex, (byte) 10);
								canvas2.gameState.addCharm(canvas2.rightCityIndex, (byte) 10);
								break;
							}
							canvas2.battleMode = 100;
							canvas2.battleText = GameStrings.battleActionMessages[8];
							canvas2.fightPhase = 0;
							canvas2.animating = true;
							canvas2.animFrame2 = 0;
							pause(500);
							break;
						case 4:
							if (canvas2.gameState.rollCounterChance(canvas2.rightCityIndex, canvas2.cityIndex2)) {
								canvas2.battleMode = 3;
								canvas2.blink = false;
								canvas2.battleText = GameStrings.battleActionMessages[9];
								canvas2.gameState.addAgility(canvas2.cityIndex2, (byte) 10);
								canvas2.gameState.addAgility(canvas2.rightCityIndex, (byte) 2);
							} else {
								canvas2.battleMode = 100;
								canvas2.battleText = GameStrings.battleActionMessages[10];
							}
							canvas2.fightPhase = 0;
							canvas2.animating = true;
							canvas2.animFrame2 = 0;
							break;
						case 5:
							canvas2.battleMode = 2;
							canvas2.blink = false;
							canvas2.battleText = GameStrings.battleActionMessages[11];
							break;
						default:
							break;
						}
						break;
					}
					case 1:
						if (canvas.blink) {
							canvas.gameState.cooldown2 = 2;
						} else {
							canvas.gameState.cooldown2 = 1;
							canvas.battleCode = (byte) canvas.gameState.classifyPendingUnit();
						}
						if (canvas.battleCode < 0) {
							canvas.gameState.phase = 1;
						}
						break;
					case 2:
						if (canvas.blink) {
							canvas.gameState.cooldown2 = 4;
						} else {
							canvas.gameState.cooldown2 = 3;
						}
						canvas.gameState.phase = 1;
						break;
					case 3:
						if (canvas.blink) {
							canvas.gameState.resetFormation(false);
							canvas.gameState.phase = 1;
							break;
						}
						canvas.gameState.resetFormation(true);
						canvas.gameState.phase = 1;
						break;
					default:
						break;
					}
					if (canvas.battleCode >= 0) {
						byte code = canvas.battleCode;
						canvas.drawMessage(out, GameStrings.itemRewardMessages[code]);
					}
				} catch (Exception ex) {
					// a failed duel frame is skipped
				}
				break;
			}
			case 23: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.setColor(0);
				out.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
				if (canvas.loading) {
					out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 50, 17);
					out.setColor(10053120);
					out.drawRect(38, 50, canvas.images[0].getWidth(), canvas.images[0].getHeight());
					out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 40, 17);
					canvas.displayText = new StringBuffer("\u7edf\u4e00\u5ea6:").append(canvas.gameState.level).append(" \u5206\u6570:").append(canvas.gameState.score).toString();
					canvas.drawHeading(canvas.displayText);
					canvas.displayText = null;
					out.setColor(16776960);
					canvas.drawWrappedText(out, canvas.message, 40, 180, 170, 140);
					break;
				}
				out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 50, 17);
				out.setColor(10053120);
				out.drawRect(38, 50, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 40, 17);
				out.setColor(16776960);
				canvas.drawWrappedText(out, canvas.message, 40, 180, 170, 140);
				break;
			}
			case 24:
				drawMenu(gfx);
				break;
			case 25: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				if (backgroundImage == null) {
					canvas.backgroundImage = canvas.loadImage(302);
				}
				out.drawImage(canvas.backgroundImage, 0, 0, 0);
				canvas.drawFooter(out);
				canvas.drawTitle(out, "\u5173\u4e8e\u6e38\u620f");
				out.setColor(0);
				canvas.drawHint(out, (byte) 0);
				String aboutText = null;
				try {
					aboutText = new String(canvas.aboutBytes, "utf-8");
				} catch (UnsupportedEncodingException ex) {
					UnsupportedEncodingException ex2 = ex;
					ex.printStackTrace();
				}
				canvas.drawWrappedText(out, aboutText, 15, 35, canvas.screenWidth - 35, canvas.screenHeight - 60);
				break;
			}
			case 27:
				drawHelpScreen(gfx);
				break;
			default:
				break;
			}
			if (eventPending) {
				drawMessage(gfx, messageText);
			}
		} catch (Exception ex) {
			Throwable cause = ex;
			logError(ex);
			logError(new StringBuffer("paint() screenid:").append(mode).append("??W'&?\"\u0006??f?").append(cause.toString()).toString());
		}
		bgSet = false;
		String lastTextCopy = lastText;
	}

}
