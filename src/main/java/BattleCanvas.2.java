import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;

public final class BattleCanvas extends GameCanvas implements CommandListener {

	/**
	 * Switches screens in two passes: the first switch tears down the screen in mode, the second
	 * builds nextScreen. Teardown always runs against the old id before mode is overwritten, so
	 * the order of the two switches must be kept.
	 */
	public final synchronized void setScreen(byte nextScreen) {
		log(new StringBuffer("curScreenID:").append(mode).toString());
		// Modes 1, 2, 3, 18 and any id without a case keep their images on exit. Their images are
		// released later by whichever screen they lead to.
		switch (mode) {
			case 0: // '\0'
				releaseImages();
				break;

			case 1: // '\001'
			case 2: // '\002'
			case 3: // '\003'
			default:
				break;

			case 4: // '\004'
				releaseImages();
				break;

			case 5: // '\005'
				releaseImages();
				autoRepeat = false;
				cityUnguarded = false;
				break;

			// Mode 6 has no break and falls into mode 7, so leaving 6 also clears listIndex,
			// cityUnguarded, lastSelected and flagReady and calls releaseImages a second time.
			case 6: // '\006'
				releaseImages();
				active = false;
				selectedSlot = 0;
				cursorY = 0;
				// fall through

			case 7: // '\007'
				releaseImages();
				listIndex = 0;
				cityUnguarded = false;
				lastSelected = 0;
				flagReady = false;
				break;

			case 8: // '\b'
				releaseImages();
				for (byte b2 = 0; b2 < 4; b2++)
					digits[b2] = 0;

				break;

			// Mode 9 falls into mode 10 after clearing hpValues, so releaseImages runs twice on
			// this path.
			case 9: // '\t'
				for (byte b3 = 0; b3 < 3; b3++)
					hpValues[b3] = 0;

				releaseImages();
				// fall through

			case 10: // '\n'
				releaseImages();
				break;

			case 11: // '\013'
				releaseImages();
				break;

			case 12: // '\f'
				releaseImages();
				for (byte b4 = 0; b4 < 4; b4++)
					digits[b4] = 0;

				amount = 0;
				break;

			case 13: // '\r'
				releaseImages();
				break;

			case 14: // '\016'
				for (byte b5 = 0; b5 < 4; b5++)
					digits[b5] = 0;

				releaseImages();
				cursorPosX = 0;
				cooldown = 0;
				break;

			case 15: // '\017'
				releaseImages();
				break;

			case 16: // '\020'
				releaseImages();
				for (byte b6 = 0; b6 < 4; b6++)
					digits[b6] = 0;

				isAlternate = false;
				break;

			case 17: // '\021'
				releaseImages();
				weaponIndex = 0;
				isAlternate = false;
				break;

			case 19: // '\023'
				releaseImages();
				break;

			case 20: // '\024'
				releaseImages();
				break;

			case 21: // '\025'
				releaseImages();
				hasFlag = false;
				break;

			case 22: // '\026'
				releaseImages();
				battleStage = 0;
				animPhase = 1;
				frameCounter = 0;
				fightPhase = 0;
				animFrame = 0;
				animating = true;
				animFrame2 = 0;
				blink = false;
				battleMode = 0;
				animFrame3 = 0;
				actionTaken = 0;
				debugOverlay = false;
				battleCode = -1;
				eventPending = false;
				break;

			// The name field is emptied on leaving mode 27, so its text never carries into the
			// next visit.
			case 27: // '\033'
				nameField.setString("");
				releaseImages();
				break;
		}
		// The new id is stored only after teardown, so the cases below see the new screen in mode.
		mode = nextScreen;
		log(new StringBuffer("nextScreenID:").append(mode).toString());
		switch (mode) {
			case 0: // '\0'
				images[0] = loadImage(300);
				break;

			case 1: // '\001'
				images[0] = loadImage(106);
				images[1] = loadImage(107);
				// Shared images such as arrowImage, backgroundImage, backImage, headerImage,
				// recordImage and buttonImage are loaded only when null. They survive
				// releaseImages and are reused across screens until mode 20 nulls them.
				if (arrowImage == null)
					arrowImage = loadImage(109);
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (backImage == null)
					backImage = loadImage(20);
				// The page depends on accessLevel. Level 0 always goes to page 1. Any level other
				// than 1 clears the selection and goes to page 1. A level already equal to 1 keeps
				// the current page.
				if (hasAccount) {
					if (accessLevel == 0) {
						setPage(1);
						break;
					}
					if (accessLevel != 1) {
						clearSelection();
						setPage(1);
					}
				}
				break;

			case 4: // '\004'
				images[0] = loadImage(1);
				images[1] = loadImage(2);
				setupPanels();
				if (hasAccount) {
					if (accessLevel == 0) {
						setPage(1);
						break;
					}
					if (accessLevel != 2) {
						clearSelection();
						setPage(2);
					}
				}
				break;

			case 5: // '\005'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (headerImage == null)
					headerImage = loadImage(303);
				images[3] = loadImage(10);
				// With no generals in the target group the screen shows sprite 0, sets
				// cityUnguarded and picks choice 1. The general sprite and button image are loaded
				// only when the group has members.
				if (gameState.generalCounts[gameState.targetGroup] > 0) {
					images[0] = loadImage(15);
					images[1] = loadSprite(gameState.unitIds[gameState.targetGroup][0]);
					images[2] = images[1];
					if (buttonImage == null)
						buttonImage = loadImage(14);
					break;
				}
				// no generals in the city
				images[1] = loadSprite((short) 0);
				cityUnguarded = true;
				message = "\u57CE\u5E02\u57FA\u672C\u4FE1\u606F";
				choice = 1;
				break;

			case 6: // '\006'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (headerImage == null)
					headerImage = loadImage(303);
				images[0] = loadSprite(gameState.cityLords[gameState.currentCity]);
				images[1] = loadImage(10);
				images[2] = loadImage(12);
				images[3] = loadImage(307);
				images[4] = loadImage(15);
				if (hasAccount) {
					if (accessLevel == 0) {
						setPage(1);
						break;
					}
					if (accessLevel != 2) {
						clearSelection();
						setPage(2);
					}
				}
				break;

			case 8: // '\b'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (recordImage == null)
					recordImage = loadImage(90);
				images[0] = loadImage(89);
				images[1] = loadImage(16);
				images[2] = loadImage(96);
				editing = false;
				entering = false;
				active2 = true;
				digitPos = 0;
				gold = 0;
				menuMode = 0;
				commandIds = 0;
				for (byte b7 = 0; b7 < 4; b7++)
					digits[b7] = 0;

				message = "\u5F81100\u5175 \u9700 20\u91D1";
				// Ceiling of size/10 for ten rows per page. With 23 entries, (23-1)/10+1 = 3
				// pages. A size of 0 gives (−1)/10+1 = 1 page, because Java division truncates
				// toward zero.
				pageCount = (byte) ((gameState.groupSizes2[gameState.currentCity] - 1) / 10 + 1);
				currentPage = 0;
				break;

			case 9: // '\t'
				images[1] = loadImage(16);
				images[2] = loadImage(309);
				if (recordImage == null)
					recordImage = loadImage(90);
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				message = new StringBuffer("\u57CE\u5185\u91D1\u5B50:")
						.append(gameState.hitPoints[gameState.currentCity]).append("\u7CAE\u98DF: ")
						.append(gameState.defense[gameState.currentCity]).append("\u5B9D:")
						.append(gameState.states[gameState.currentCity]).toString();
				// Each shown value is capped so the current and target cities together stay at or
				// below 30000 (99 for states). For example, with 25000 here and 8000 at the
				// target, the shown value is 30000-8000 = 22000.
				displayStats[0] = gameState.hitPoints[gameState.currentCity]
						+ gameState.hitPoints[gameState.targetGroup] > 30000
								? (short) (30000 - gameState.hitPoints[gameState.targetGroup])
								: gameState.hitPoints[gameState.currentCity];
				displayStats[1] = gameState.defense[gameState.currentCity]
						+ gameState.defense[gameState.targetGroup] > 30000
								? (short) (30000 - gameState.defense[gameState.targetGroup])
								: gameState.defense[gameState.currentCity];
				displayStats[2] = gameState.states[gameState.currentCity]
						+ gameState.states[gameState.targetGroup] > 99
								? (short) (99 - gameState.states[gameState.targetGroup])
								: (short) gameState.states[gameState.currentCity];
				break;

			case 10: // '\n'
				if (headerImage == null)
					headerImage = loadImage(303);
				images[0] = loadSprite(gameState.reporterId);
				message = "\u6267\u884C\u7ED3\u679C";
				break;

			case 11: // '\013'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (headerImage == null)
					headerImage = loadImage(303);
				images[0] = loadSprite(gameState.attackerIndex);
				message = "\u6267\u884C\u7ED3\u679C";
				break;

			case 12: // '\f'
				amount = 0;
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (recordImage == null)
					recordImage = loadImage(90);
				images[1] = loadImage(16);
				images[4] = loadSprite(gameState.attackerIndex);
				images[5] = loadImage(309);
				message = "\u541B\u4E3B\u7292\u8D4F\u5C06\u58EB";
				break;

			case 13: // '\r'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (recordImage == null)
					recordImage = loadImage(90);
				images[1] = loadSprite(gameState.attackerIndex);
				message = new StringBuffer("\u5C06\u6D88\u8017\u91D1\u5B50").append(gameState.actionCode).toString();
				break;

			case 16: // '\020'
				for (byte b8 = 0; b8 < 4; b8++)
					digits[b8] = 0;

				exchangeActive = true;
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (recordImage == null)
					recordImage = loadImage(90);
				images[1] = loadImage(16);
				images[2] = loadImage(308);
				images[3] = loadImage(309);
				if (isAlternate) {
					// Same 30000 cap, but with a 4/3 vs 3/4 conversion between the two values.
					// With alpha = 21000 and ammoLeft = 5000, (21000<<2)/3+5000 = 33000 > 30000,
					// so the shown value becomes (30000-5000)*3/4 = 18750.
					displayStats[0] = (gameState.alpha << 2) / 3 + gameState.ammoLeft <= 30000
							? gameState.alpha
							: (short) ((30000 - gameState.ammoLeft) * 3 / 4);
					displayStats[1] = gameState.ammoLeft * 3 / 4 + gameState.alpha <= 30000
							? gameState.ammoLeft
							: (short) ((30000 - gameState.alpha << 2) / 3);
				} else {
					displayStats[0] = (gameState.hitPoints[gameState.currentCity] << 2) / 3
							+ gameState.defense[gameState.currentCity] <= 30000
									? gameState.hitPoints[gameState.currentCity]
									: (short) ((30000 - gameState.defense[gameState.currentCity]) * 3 / 4);
					displayStats[1] = gameState.defense[gameState.currentCity] * 3 / 4
							+ gameState.hitPoints[gameState.currentCity] <= 30000
									? gameState.defense[gameState.currentCity]
									: (short) ((30000 - gameState.hitPoints[gameState.currentCity] << 2) / 3);
				}
				break;

			case 17: // '\021'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				images[0] = loadImage(93);
				images[1] = loadImage(16);
				message = "\u8BF7\u9009\u62E9\u8D2D\u4E70\u7684\u5175\u5668";
				break;

			case 18: // '\022'
				if (recordImage == null)
					recordImage = loadImage(90);
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (arrowImage == null)
					arrowImage = loadImage(109);
				listDirty = false;
				message = "\u8BF7\u9009\u62E9\u8BB0\u5F55";
				break;

			case 27: // '\033'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				images[0] = loadImage(310);
				images[1] = loadEffectImage(effectIds[classSlots[0]]);
				generalName = "";
				selectedIndex = 0;
				scrollIndex = 0;
				menuSection = 0;
				connected = false;
				busy = false;
				for (byte b9 = 0; b9 < 3; b9++)
					System.arraycopy(savedRows[b9], 0, bufferRows[b9], 0, 7);

				break;

			case 2: // '\002'
			case 3: // '\003'
			default:
				break;

			case 7: // '\007'
				images[0] = loadImage(13);
				// The list source and length depend on game state: the autoSave group, the bag
				// buffer when phase3 is 3 and moveDetail is 5 (which also sets flagReady), or else
				// the candidate generals. Paging below uses the same ten-per-page rule.
				if (gameState.autoSave) {
					scores = gameState.unitIds[gameState.activeIndex2];
					itemTotal = gameState.groupSizes2[gameState.activeIndex2];
				} else if (gameState.phase3 == 3 && gameState.moveDetail == 5) {
					flagReady = true;
					scores = gameState.buffer;
					itemTotal = gameState.bagSlotCount;
				} else {
					scores = gameState.candidateGenerals;
					itemTotal = gameState.candidateCount;
				}
				pageCount = (byte) ((itemTotal - 1) / 10 + 1);
				currentPage = 0;
				break;

			case 14: // '\016'
				images[0] = loadImage(16);
				images[1] = loadImage(308);
				if (recordImage == null)
					recordImage = loadImage(90);
				images[4] = loadImage(309);
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				displayStats[0] = gameState.hitPoints[gameState.currentCity];
				displayStats[1] = gameState.defense[gameState.currentCity];
				message = new StringBuffer("\u57CE\u5185\u91D1\u5B50:").append(displayStats[0]).append("\u7CAE\u98DF: ")
						.append(displayStats[1]).toString();
				break;

			case 15: // '\017'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				if (recordImage == null)
					recordImage = loadImage(90);
				short lordId = gameState.lordIds[gameState.baseValues[gameState.selectedForces[0]]];
				images[0] = loadSprite(lordId);
				message = "\u8BF7\u9009\u62E9\u52BF\u529B\u8FDB\u884C\u64CD\u4F5C";
				break;

			case 19: // '\023'
				if (gameState.actionCode < 14)
					images[1] = loadImage(11);
				else if (backImage == null)
					backImage = loadImage(20);
				showAiEvent();
				break;

			case 20: // '\024'
				// Mode 20 drops every shared image, along with the per-screen slots, before
				// loading its own, so all the lazy loads above start again on the next screen.
				headerImage = null;
				backgroundImage = null;
				recordImage = null;
				releaseImages();
				images[0] = loadImage(2);
				images[4] = loadImage(31);
				images[5] = loadImage(51);
				images[6] = loadImage(52);
				if (hasAccount) {
					if (accessLevel == 0) {
						setPage(1);
						break;
					}
					if (accessLevel != 3) {
						clearSelection();
						setPage(3);
					}
				}
				break;

			case 21: // '\025'
				activeSlot = 0;
				byte hpRegen = gameState.hpRegen;
				byte type = 0;
				// Maps hpRegen to a city type: 2 gives 3, 6 gives 1, 5 and 7 through 12 give 2,
				// and any other value stays 0. Only type 3 loads the flag image and sets hasFlag,
				// which is cleared again on leaving mode 21.
				switch (hpRegen) {
					case 2: // '\002'
						type = 3;
						break;

					case 6: // '\006'
						type = 1;
						break;

					case 5: // '\005'
					case 7: // '\007'
					case 8: // '\b'
					case 9: // '\t'
					case 10: // '\n'
					case 11: // '\013'
					case 12: // '\f'
						type = 2;
						break;
				}
				cityType = type;
				images[0] = loadImage(98);
				if (cityType == 3) {
					images[8] = loadImage(306);
					hasFlag = true;
				}
				images[9] = loadImage(56);
				images[4] = loadImage(63);
				images[2] = loadImage(58);
				images[1] = loadImage(305);
				images[5] = loadSprite(cityIndex2);
				images[6] = loadSprite(rightCityIndex);
				break;

			case 22: // '\026'
				baseY = 210;
				images[0] = loadImage(59);
				images[1] = loadImage(60);
				images[3] = loadSprite(cityIndex2);
				images[2] = loadImage(304);
				break;

			case 23: // '\027'
				// The state is refreshed before actionCode is read. An actionCode of 1 marks the
				// intro as done, while every other code restarts introStep at 0. actionCode also
				// indexes endingMessages, so it must stay within that array.
				gameState.refreshState();
				images[1] = loadImage(11);
				if (gameState.actionCode == 1) {
					images[0] = loadImage(132);
					message = new StringBuffer(
							String.valueOf(gameState.names[gameState.baseValues[gameState.activeGroup]]))
									.append(GameStrings.endingMessages[gameState.actionCode]).toString();
					introDone = true;
				} else {
					images[0] = loadImage(131);
					message = new StringBuffer(
							String.valueOf(gameState.names[gameState.baseValues[gameState.activeGroup]]))
									.append(GameStrings.endingMessages[gameState.actionCode]).toString();
					introStep = 0;
				}
				break;

			case 24: // '\030'
				if (recordImage == null)
					recordImage = loadImage(90);
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				message = "\u7CFB\u7EDF\u73AF\u5883\u8BBE\u7F6E";
				// configFlags[0] is 0 when an account exists and 1 when none exists.
				if (hasAccount)
					configFlags[0] = 0;
				else
					configFlags[0] = 1;
				break;

			case 25: // '\031'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				message = "\u4E0A\u4E0B\u952E\u6EDA\u52A8\u5C4F\u5E55";
				break;

			case 26: // '\032'
				if (backgroundImage == null)
					backgroundImage = loadImage(302);
				message = "\u8F93\u5165\u4F1A\u5458\u4FE1\u606F";
				gameState.loadLogin();
				if (gameState.playerName != null) {
					String playerName = gameState.playerName;
					String playerPass = gameState.playerPass;
				}
				break;
		}
		// These selection fields are reset after every switch, so each screen opens with the first
		// item and no hint or choice. This also overrides the choice of 1 set for an unguarded
		// city in mode 5.
		mode2 = 0;
		selectedIndex = 0;
		showHint = false;
		choice = 0;
		actionIndex = 0;
	}

	/**
	 * Centres the view three cells up and left of the first attacker, then clamps it to 0 at the
	 * low edge and to mapWidth-17 or mapHeight-19 at the high edge. On a 30-wide map with the
	 * attacker at x=28, 25 is clamped to 13.
	 */
	public final void clampViewport() {
		scrollX = (byte) (gameState.attackerX[0] - 3);
		scrollY = (byte) (gameState.attackerY[0] - 3);
		if (scrollX < 0)
			scrollX = 0;
		else if (scrollX > gameState.mapWidth - 17)
			scrollX = (byte) (gameState.mapWidth - 17);
		if (scrollY < 0)
			scrollY = 0;
		else if (scrollY > gameState.mapHeight - 19)
			scrollY = (byte) (gameState.mapHeight - 19);
	}

	/**
	 * Resets every war-map flag, cursor and scroll value. The cursor view goes back to 3,3, which
	 * is the same offset clampViewport uses.
	 */
	public final void clearWarFlags() {
		log("call clearWarFlag()");
		attackReady = false;
		defendReady = false;
		isTargeting = false;
		attacking = false;
		ambushSet = false;
		altTerrain = false;
		hasPendingAction = false;
		active3 = false;
		awaitingScoutChoice = false;
		inMenu = false;
		drawGrid = false;
		alertShown = false;
		movesLeft = 0;
		scrollX = 0;
		scrollY = 0;
		cursorX = 0;
		cursorY2 = 0;
		cursorViewX = 3;
		cursorViewY = 3;
		camW = 0;
		camH = 0;
		actionIndex = 0;
		strategyIndex = 0;
		lastKey = 0;
		hasMoved = false;
		blocked2 = false;
		isShowingHint = false;
		direction = 0;
		confirmed = false;
		hasFlag = false;
		activeUnitIndex = 0;
	}

	/**
	 * Unlike clearWarFlags, this leaves hasPendingAction set to true and does not touch the
	 * cursor, scroll or move state.
	 */
	public final void resetBattleFlags() {
		attackReady = false;
		defendReady = false;
		isTargeting = false;
		attacking = false;
		ambushSet = false;
		altTerrain = false;
		hasPendingAction = true;
		active3 = false;
		awaitingScoutChoice = false;
	}

	private byte mode;
	private Image[] images;
	private Image arrowImage;
	private Image backImage;
	private Image buttonImage;
	private Image recordImage;
	private Image headerImage;
	private Image backgroundImage;
	private Image backgroundImage2;
	private Image overlayImage;
	private byte mode2;
	private GameThread gameState;
	private byte selectedIndex;
	private byte selectedSlot;
	private byte cursorY;
	private boolean eventPending;
	private boolean showHint;
	private boolean active;
	private byte choice;
	private byte actionIndex;
	private byte weaponIndex;
	private String message;
	private byte accessLevel;
	private boolean hasAccount;
	private byte[] configFlags;
	private byte cityIndex;
	private byte generalIndex;
	private int frameTick;
	private byte[][] cellFlags;
	private byte listIndex;
	private boolean cityUnguarded;
	private short lastSelected;
	private short scores[];
	private byte itemTotal;
	private boolean flagReady;
	private byte pageCount;
	private byte currentPage;
	private boolean editing;
	private boolean entering;
	private boolean active2;
	private byte digitPos;
	private byte[] digits;
	private short gold;
	private byte menuMode;
	private byte[][] unitGrid;
	private short commandIds;
	private short[] hpValues;
	private short[] displayStats;
	private short amount;
	private boolean autoRepeat;
	private boolean exchangeActive;
	private byte activeUnitIndex;
	private boolean inMenu;
	private boolean alertShown;
	private byte movesLeft;
	private byte scrollX;
	private byte scrollY;
	private byte cursorX;
	private byte cursorY2;
	private short cursorViewX;
	private short cursorViewY;
	private boolean attackReady;
	private boolean defendReady;
	private boolean isTargeting;
	private boolean attacking;
	private boolean ambushSet;
	private boolean altTerrain;
	boolean hasPendingAction;
	boolean active3;
	private boolean awaitingScoutChoice;
	private byte strategyIndex;
	private byte warStep;
	private boolean warPaused;
	private boolean drawGrid;
	private byte lastKey;
	private boolean hasMoved;
	private boolean blocked2;
	private boolean isShowingHint;
	public byte direction;
	private short cursorPosX;
	private short cooldown;
	public short cityIndex2;
	public short rightCityIndex;
	public boolean confirmed;
	private boolean hasFlag;
	public byte battleResult;
	private short camW;
	private short camH;
	public byte turnCount;
	private byte activeSlot;
	boolean waiting;
	public boolean running;
	public boolean finished;
	private byte cityType;
	private byte battleStage;
	private byte animPhase;
	private byte frameCounter;
	private byte fightPhase;
	private byte animFrame;
	private boolean animating;
	private byte animFrame2;
	private boolean blink;
	private byte battleMode;
	private byte animFrame3;
	private byte actionTaken;
	private boolean debugOverlay;
	private byte battleCode;
	public boolean isAlternate;
	private int baseY;
	private boolean introDone;
	private byte introStep;
	private TextField nameField;
	private byte[] classSlots;
	private byte[][] bufferRows;
	private short[] effectIds;
	private byte menuSection;
	private byte scrollIndex;
	private boolean connected;
	private boolean busy;
	private String generalName;
	private boolean listDirty;
	private byte[][] savedRows;
}
