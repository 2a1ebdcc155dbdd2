import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends GameCanvas implements CommandListener {
    private byte mode;
    private Image[] images;
    private Image arrowImage;
    private Image backImage;
    private Image buttonImage;
    private Image titleFrameImage;
    private Image headerImage;
    private Image backgroundImage;
    private Image formationImage;
    private Image tacticHeaderImage;
    private byte keyAction;
    private GameThread gameState;
    private int screenWidth;
    private int screenHeight;
    private byte selectedIndex;
    private byte menuColumn;
    private byte menuRow;
    private boolean eventPending;
    private boolean confirming;
    private boolean subMenuOpen;
    private byte choice;
    private byte dialogChoice;
    private byte shopCategory;
    private byte mapCursorX;
    private byte mapCursorY;
    private byte[] aboutBytes;
    private int[] colorPalette = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863,
            15147367, 2211047, 9299745, 6513507};
    private String message;
    private String messageText;
    private String statsText;
    private Font font;
    private int lineHeight;
    private int columnGap;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    private byte musicTrack;
    private byte musicVolume;
    private boolean musicOn;
    private byte[] settings;
    private byte settingsRow;
    private byte titlePage;
    private byte titleMenuSize;
    private int digitSpacing;
    private byte[][] cityGrid;
    private byte selectedCount;
    private boolean cityUnguarded;
    private short lastSelected;
    private short[] listIds;
    private byte listCount;
    private boolean choosingCommander;
    private byte pageCount;
    private byte currentPage;
    private boolean assigning;
    private boolean editing;
    private boolean choosingRow;
    private byte digitPos;
    private byte[] digits;
    private short troopPool;
    private byte rowCursor;
    private byte[][] rowDigits;
    private short previousAmount;
    private boolean warningShown;
    private short[] transportAmounts;
    private short[] inputLimits;
    private short rewardGold;
    private boolean viewingDetail;
    private boolean choosingTrade;
    private int tradeAmount;
    private boolean choosingSave;
    private Sango midlet;
    private byte activeUnitIndex;
    private boolean commandPhase;
    private boolean placementCursorSet;
    private byte movesLeft;
    private byte scrollX;
    private byte scrollY;
    private byte cursorX;
    private byte cursorY;
    private byte savedCursorX;
    private byte savedCursorY;
    private byte savedScrollX;
    private byte savedScrollY;
    private short cursorViewX;
    private short cursorViewY;
    private boolean movingUnit;
    private boolean choosingScout;
    private boolean isTargeting;
    private boolean attacking;
    private boolean commandBarOpen;
    private boolean tacticListOpen;
    boolean hasPendingAction;
    boolean commandInProgress;
    private boolean scoutPanelShown;
    private byte strategyIndex;
    private byte tacticCount;
    private byte commandIndex;
    private boolean tacticResultShown;
    private boolean retreatListShown;
    private byte savedMobility;
    private boolean hasMoved;
    private boolean villageDialogOpen;
    private boolean healDialogOpen;
    private String dialogText;
    public byte warMessage;
    private short warFood;
    private short warGold;
    public short ownGeneral;
    public short enemyGeneral;
    public byte agentChoice;
    public boolean retreatForced;
    private boolean fieldHasWalls;
    public byte fieldScroll;
    private short arrowX;
    private short arrowY;
    private short arrowTargetX;
    private short arrowTargetY;
    public byte fieldStage;
    private byte formation;
    boolean resultArmed;
    private int minimapX;
    private int minimapY;
    public boolean arrowMoving;
    public boolean ownBlastShown;
    public boolean enemyBlastShown;
    private byte arrowDirection;
    private boolean challengeWon;
    private boolean skillDialogOpen;
    private byte fieldType;
    private byte duelStage;
    private byte animPhase;
    private byte frameCounter;
    private byte ownCommand;
    private byte enemyCommand;
    private boolean commandGridShown;
    private byte exchangeSide;
    private boolean ownLost;
    private byte duelResult;
    private byte deathFrames;
    private byte deathSide;
    private boolean persuasionAsked;
    private String battleText;
    private byte rewardItem;
    public boolean fromVillage;
    private int spriteY;
    private boolean endingSkipped;
    private boolean endingDone;
    private byte textIndex;
    private int lineChars;
    private int visibleLines;
    private int totalLines;
    private int scrollLine;
    private int loadingDotX;
    private boolean painting;
    public boolean keyHeld;
    private Form form;
    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private TextField userField;
    private TextField passField;
    private String displayText;
    private byte[] portraitChoice;
    private short[] fieldRects;
    private byte[][] stats;
    private short[] portraitIds;
    private byte createRow;
    private byte createType;
    private boolean editingStat;
    private boolean choosingPortrait;
    private String generalName;
    private int customOption;
    private boolean customMenuOpen;
    private boolean retry;
    private String osName;
    private boolean loginFailed;
    private boolean choosingDifficulty;
    private boolean debugEnabled;
    private byte[][] baseStats;
    private byte maxStat;
    private static final int 宫廷 = 10053120;

    public BattleCanvas(Sango midlet) {
        // Passing false keeps the normal keyPressed and keyReleased events instead of suppressing
        // them for game keys.
        super(false);
        // Three flags, with only index 1 set to 1 at start; the other two are zero.
        byte[] flags = new byte[3];
        flags[1] = 1;
        this.settings = flags;
        // Map grid of 34 rows by 30 columns; a non-zero cell holds a numbered entry
        byte[][] grid = new byte[34][];
        byte[] row;
        grid[0] = new byte[30];
        grid[1] = new byte[30];
        grid[2] = new byte[30];
        row = new byte[30];
        // Entry numbers run from 1 to 36 and each number appears at exactly one cell; for example
        // grid[7][1] holds 1 and grid[32][28] holds 36. Any change to a number or cell must keep
        // the numbering unique.
        row[23] = 29;
        grid[3] = row;
        row = new byte[30];
        row[2] = 3;
        grid[4] = row;
        grid[5] = new byte[30];
        row = new byte[30];
        row[14] = 17;
        row[21] = 28;
        grid[6] = row;
        row = new byte[30];
        row[1] = 1;
        row[18] = 22;
        grid[7] = row;
        row = new byte[30];
        row[20] = 32;
        grid[8] = row;
        grid[9] = new byte[30];
        row = new byte[30];
        row[17] = 20;
        grid[10] = row;
        row = new byte[30];
        row[5] = 5;
        row[24] = 30;
        grid[11] = row;
        row = new byte[30];
        row[12] = 10;
        row[15] = 13;
        row[19] = 25;
        grid[12] = row;
        row = new byte[30];
        row[9] = 9;
        grid[13] = row;
        row = new byte[30];
        row[22] = 34;
        grid[14] = row;
        row = new byte[30];
        row[18] = 19;
        grid[15] = row;
        row = new byte[30];
        row[8] = 6;
        grid[16] = row;
        row = new byte[30];
        row[15] = 14;
        row[21] = 23;
        grid[17] = row;
        grid[18] = new byte[30];
        row = new byte[30];
        row[13] = 12;
        grid[19] = row;
        grid[20] = new byte[30];
        row = new byte[30];
        row[9] = 8;
        row[23] = 31;
        grid[21] = row;
        row = new byte[30];
        row[15] = 15;
        row[18] = 21;
        grid[22] = row;
        row = new byte[30];
        row[21] = 26;
        grid[23] = row;
        row = new byte[30];
        row[26] = 35;
        grid[24] = row;
        grid[25] = new byte[30];
        row = new byte[30];
        row[5] = 4;
        grid[26] = row;
        row = new byte[30];
        row[16] = 18;
        row[21] = 27;
        grid[27] = row;
        row = new byte[30];
        row[25] = 33;
        grid[28] = row;
        row = new byte[30];
        row[12] = 11;
        grid[29] = row;
        grid[30] = new byte[30];
        row = new byte[30];
        row[9] = 7;
        row[21] = 24;
        grid[31] = row;
        row = new byte[30];
        row[4] = 2;
        row[16] = 16;
        row[28] = 36;
        grid[32] = row;
        grid[33] = new byte[30];
        this.cityGrid = grid;
        this.digits = new byte[4];
        this.transportAmounts = new short[3];
        this.inputLimits = new short[3];
        // There are three slots, and only slot 1 starts at 5.
        byte[] slots = new byte[3];
        slots[1] = 5;
        this.portraitChoice = slots;
        // This is a flat list of shorts that callers read by fixed offsets, so the order and the
        // total of 28 values must be kept together with the code that reads them.
        this.fieldRects = (new short[] { 34, 126, 55, 68, 144, 123, 66, 21, 124, 148, 29, 22, 180, 148, 29, 22, 124, 176, 29, 22, 180, 176, 29, 22, 124, 202, 180, 202 });
        this.portraitIds = (new short[] { 234, 235, 236, 237, 238, 229, 230, 231, 232, 233 });
        String[] emptySaveLabels = { "尚无存档", "尚无存档", "尚无存档" };
        // Each row has 7 bytes to match the 7-column stats. The third row starts all zero,
        // and loadData later overwrites all three rows from the bundle.
        this.baseStats = (new byte[][] { { 90, 80, 90, 60, 90, 80, 70 }, { 80, 90, 80, 50, 80, 90, 90 }, new byte[7] });
        new Random();
        this.mode = 0;
        this.images = new Image[10];
        this.keyAction = 0;
        this.selectedIndex = 0;
        this.menuColumn = 0;
        this.menuRow = 0;
        this.eventPending = false;
        this.confirming = false;
        this.subMenuOpen = false;
        this.choice = 0;
        this.dialogChoice = 0;
        this.shopCategory = 0;
        this.mapCursorX = 0;
        this.mapCursorY = 0;
        this.message = "";
        this.messageText = null;
        this.statsText = null;
        this.musicPlayer = null;
        this.volumeControl = null;
        this.musicTrack = 0;
        this.musicVolume = 1;
        this.musicOn = false;
        this.settingsRow = 0;
        this.titlePage = 0;
        this.titleMenuSize = 5;
        this.digitSpacing = 8;
        this.selectedCount = 0;
        this.cityUnguarded = false;
        this.lastSelected = 0;
        this.listIds = new short[10];
        this.listCount = 0;
        this.choosingCommander = false;
        this.pageCount = 0;
        this.currentPage = 0;
        this.assigning = false;
        this.editing = false;
        this.choosingRow = true;
        this.digitPos = 0;
        this.troopPool = 0;
        this.rowCursor = 0;
        this.rowDigits = new byte[232][4];
        this.previousAmount = 0;
        this.warningShown = false;
        this.rewardGold = 0;
        this.viewingDetail = false;
        this.choosingTrade = false;
        this.tradeAmount = 0;
        this.choosingSave = false;
        this.activeUnitIndex = 0;
        this.commandPhase = false;
        this.placementCursorSet = false;
        this.movesLeft = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.cursorX = 0;
        this.cursorY = 0;
        this.savedCursorX = 0;
        this.savedCursorY = 0;
        this.savedScrollX = 0;
        this.savedScrollY = 0;
        // The cursor starts at view cell (3,3) rather than at the origin.
        this.cursorViewX = 3;
        this.cursorViewY = 3;
        this.movingUnit = false;
        this.choosingScout = false;
        this.isTargeting = false;
        this.attacking = false;
        this.commandBarOpen = false;
        this.tacticListOpen = false;
        this.hasPendingAction = false;
        this.commandInProgress = false;
        this.scoutPanelShown = false;
        this.strategyIndex = 0;
        // The frame delay starts at 16; callers treat this value as the initial pacing.
        this.tacticCount = 16;
        this.commandIndex = 0;
        this.tacticResultShown = false;
        this.retreatListShown = false;
        this.savedMobility = 0;
        this.hasMoved = false;
        this.villageDialogOpen = false;
        this.healDialogOpen = false;
        this.warMessage = 0;
        this.retreatForced = false;
        this.fieldHasWalls = false;
        this.fieldScroll = 0;
        this.arrowX = 0;
        this.arrowY = 0;
        this.arrowTargetX = 0;
        this.arrowTargetY = 0;
        this.fieldStage = 1;
        this.formation = 0;
        this.resultArmed = false;
        this.arrowMoving = false;
        this.ownBlastShown = false;
        this.enemyBlastShown = false;
        this.arrowDirection = 0;
        this.challengeWon = false;
        this.skillDialogOpen = false;
        this.fieldType = 0;
        this.duelStage = 0;
        this.animPhase = 1;
        this.frameCounter = 0;
        this.ownCommand = 0;
        this.enemyCommand = 0;
        this.commandGridShown = true;
        this.exchangeSide = 0;
        this.duelResult = 0;
        this.deathFrames = 0;
        this.deathSide = 0;
        this.battleText = "请选择执行命令";
        this.rewardItem = -1;
        this.fromVillage = false;
        this.endingSkipped = false;
        this.endingDone = false;
        this.loadingDotX = 1;
        this.painting = false;
        this.keyHeld = false;
        // Command types 4 and 7 are Command.OK and Command.EXIT, both at priority 1.
        this.okCommand = new Command("确定", 4, 1);
        this.backCommand = new Command("返回", 7, 1);
        // The general's name field accepts at most 4 characters.
        this.nameField = new TextField("武将名", "", 4, 0);
        this.userField = new TextField("用户:", "", 30, 0);
        // The constraint 65536 is TextField.PASSWORD, so the entered text is masked; the maximum
        // length is 10 characters.
        this.passField = new TextField("口令:", "", 10, 65536);
        this.displayText = null;
        this.stats = new byte[3][7];
        this.createRow = 0;
        this.createType = 0;
        this.editingStat = false;
        this.choosingPortrait = false;
        this.generalName = "";
        this.customOption = 0;
        this.customMenuOpen = false;
        this.retry = false;
        this.osName = "";
        this.loginFailed = false;
        new IdleTask(this);
        this.choosingDifficulty = false;
        this.debugEnabled = true;
        // Full-screen mode is requested here, but width and height are then fixed at 240×320
        // rather than taken from getWidth() and getHeight(), so drawing code assumes that size
        // even on other screens.
        this.setFullScreenMode(true);
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.midlet = midlet;
        // System.getProperty may return null on devices that do not define this property, in which
        // case the empty string set earlier is replaced by null.
        this.osName = System.getProperty("microedition.platform");
    }

    /**
     * Stores the thread before reading, because readFile is called through gameState; loadData
     * must therefore be called with a non-null thread before anything uses gameState.
     */
    public final void loadData(GameThread thread) {
        this.gameState = thread;
        byte[] bundle = this.gameState.readFile("/lib97.jg");
        Random rng = new Random(50L);
        // idx is a byte, so it wraps negative past 127 and the bundle read would then throw; this
        // holds only while baseStats has no more than 127 cells in total.
        byte idx = 0;
        // Decode the bundle with a fixed-seed random stream
        for (int fileIdx = 0; fileIdx < bundle.length; fileIdx++) {
            bundle[fileIdx] = GameThread.xorByte(bundle[fileIdx], rng);
        }
        // Copies the decoded bundle into baseStats row by row, so the bundle must hold at least
        // one byte per cell of baseStats plus one trailing byte: with three rows of seven that is
        // 22 bytes, 21 for the rows and one for maxStat. A shorter bundle throws
        // ArrayIndexOutOfBoundsException before loadAboutText runs.
        for (int row = 0; row < this.baseStats.length; row++) {
            for (int rowIdx = 0; rowIdx < this.baseStats[row].length; rowIdx++) {
                // This overwrites the two preset rows and the zeroed third row set in the
                // constructor, so those initial values only last until loadData is called.
                this.baseStats[row][rowIdx] = bundle[idx];
                idx++;
            }
        }
        // The byte that follows the last baseStats cell is stored as maxStat; it is read here but
        // not compared against anything in loadData.
        this.maxStat = bundle[idx];
        this.loadAboutText();
    }

    /**
     * Clears all 10 image slots, then hints the VM to reclaim them; any later draw has to reload
     * images first, or it will meet null entries.
     */
    private void releaseImages() {
        for (int idx = 0; idx < 10; idx++) {
            this.images[idx] = null;
        }
        System.gc();
    }

    /**
     * Shows or hides the war map's retreat-city list (drawRetreatList); it does not change the
     * canvas's own visibility.
     */
    public final void showRetreatList(boolean shown) {
        this.retreatListShown = shown;
    }

	/**
	 * Switches screens in two passes: the first switch tears down the screen in mode, the second
	 * builds nextScreen. Teardown always runs against the old id before mode is overwritten, so
	 * the order of the two switches must be kept.
	 */
	public final synchronized void setScreen(byte nextScreen) {
		logDebug(new StringBuffer("curScreenID:").append(mode).toString());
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
				viewingDetail = false;
				cityUnguarded = false;
				break;

			// Mode 6 has no break and falls into mode 7, so leaving 6 also clears selectedCount,
			// cityUnguarded, lastSelected and choosingCommander and calls releaseImages a second time.
			case 6: // '\006'
				releaseImages();
				subMenuOpen = false;
				menuColumn = 0;
				menuRow = 0;
				// fall through

			case 7: // '\007'
				releaseImages();
				selectedCount = 0;
				cityUnguarded = false;
				lastSelected = 0;
				choosingCommander = false;
				break;

			case 8: // '\b'
				releaseImages();
				for (byte i = 0; i < 4; i++)
					digits[i] = 0;

				break;

			// Mode 9 falls into mode 10 after clearing transportAmounts, so releaseImages runs twice on
			// this path.
			case 9: // '\t'
				for (byte i = 0; i < 3; i++)
					transportAmounts[i] = 0;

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
				for (byte i = 0; i < 4; i++)
					digits[i] = 0;

				rewardGold = 0;
				break;

			case 13: // '\r'
				releaseImages();
				break;

			case 14: // '\016'
				for (byte i = 0; i < 4; i++)
					digits[i] = 0;

				releaseImages();
				warFood = 0;
				warGold = 0;
				break;

			case 15: // '\017'
				releaseImages();
				break;

			case 16: // '\020'
				releaseImages();
				for (byte i = 0; i < 4; i++)
					digits[i] = 0;

				fromVillage = false;
				break;

			case 17: // '\021'
				releaseImages();
				shopCategory = 0;
				fromVillage = false;
				break;

			case 19: // '\023'
				releaseImages();
				break;

			case 20: // '\024'
				releaseImages();
				break;

			case 21: // '\025'
				releaseImages();
				fieldHasWalls = false;
				break;

			case 22: // '\026'
				releaseImages();
				duelStage = 0;
				animPhase = 1;
				frameCounter = 0;
				ownCommand = 0;
				enemyCommand = 0;
				commandGridShown = true;
				exchangeSide = 0;
				ownLost = false;
				duelResult = 0;
				deathFrames = 0;
				deathSide = 0;
				persuasionAsked = false;
				rewardItem = -1;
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
		logDebug(new StringBuffer("nextScreenID:").append(mode).toString());
		switch (mode) {
			case 0: // '\0'
				images[0] = loadLibImage(300);
				break;

			case 1: // '\001'
				images[0] = loadLibImage(106);
				images[1] = loadLibImage(107);
				// Shared images such as arrowImage, backgroundImage, backImage, headerImage,
				// titleFrameImage and buttonImage are loaded only when null. They survive
				// releaseImages and are reused across screens until mode 20 nulls them.
				if (arrowImage == null)
					arrowImage = loadLibImage(109);
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (backImage == null)
					backImage = loadLibImage(20);
				// The page depends on musicTrack. Level 0 always goes to page 1. Any level other
				// than 1 clears the selection and goes to page 1. A level already equal to 1 keeps
				// the current page.
				if (musicOn) {
					if (musicTrack == 0) {
						playMusic(1);
						break;
					}
					if (musicTrack != 1) {
						stopMusic();
						playMusic(1);
					}
				}
				break;

			case 4: // '\004'
				images[0] = loadLibImage(1);
				images[1] = loadLibImage(2);
				updateStatusText();
				if (musicOn) {
					if (musicTrack == 0) {
						playMusic(1);
						break;
					}
					if (musicTrack != 2) {
						stopMusic();
						playMusic(2);
					}
				}
				break;

			case 5: // '\005'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (headerImage == null)
					headerImage = loadLibImage(303);
				images[3] = loadLibImage(10);
				// With no generals in the target group the screen shows sprite 0, sets
				// cityUnguarded and picks choice 1. The general sprite and button image are loaded
				// only when the group has members.
				if (gameState.officerCounts[gameState.targetCity] > 0) {
					images[0] = loadLibImage(15);
					images[1] = loadAvatar(gameState.officers[gameState.targetCity][0]);
					images[2] = images[1];
					if (buttonImage == null)
						buttonImage = loadLibImage(14);
					break;
				}
				// no generals in the city
				images[1] = loadAvatar((short) 0);
				cityUnguarded = true;
				message = "\u57CE\u5E02\u57FA\u672C\u4FE1\u606F";
				choice = 1;
				break;

			case 6: // '\006'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (headerImage == null)
					headerImage = loadLibImage(303);
				images[0] = loadAvatar(gameState.cityGovernors[gameState.currentCity]);
				images[1] = loadLibImage(10);
				images[2] = loadLibImage(12);
				images[3] = loadLibImage(307);
				images[4] = loadLibImage(15);
				if (musicOn) {
					if (musicTrack == 0) {
						playMusic(1);
						break;
					}
					if (musicTrack != 2) {
						stopMusic();
						playMusic(2);
					}
				}
				break;

			case 8: // '\b'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				images[0] = loadLibImage(89);
				images[1] = loadLibImage(16);
				images[2] = loadLibImage(96);
				assigning = false;
				editing = false;
				choosingRow = true;
				digitPos = 0;
				troopPool = 0;
				rowCursor = 0;
				previousAmount = 0;
				for (byte i = 0; i < 4; i++)
					digits[i] = 0;

				message = "\u5F81100\u5175 \u9700 20\u91D1";
				// Ten rows per page, counting the confirm row after the last entry: 23 entries
				// give 3 pages, and 20 give 3 as well, the last holding only the confirm row.
				pageCount = (byte) (gameState.officerCounts[gameState.currentCity] / 10 + 1);
				currentPage = 0;
				break;

			case 9: // '\t'
				images[1] = loadLibImage(16);
				images[2] = loadLibImage(309);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				message = new StringBuffer("\u57CE\u5185\u91D1\u5B50:")
						.append(gameState.cityGold[gameState.currentCity]).append("\u7CAE\u98DF: ")
						.append(gameState.cityFood[gameState.currentCity]).append("\u5B9D:")
						.append(gameState.cityStock[gameState.currentCity]).toString();
				// Each shown value is capped so the current and target cities together stay at or
				// below 30000 (99 for cityStock). For example, with 25000 here and 8000 at the
				// target, the shown value is 30000-8000 = 22000.
				inputLimits[0] = gameState.cityGold[gameState.currentCity]
						+ gameState.cityGold[gameState.targetCity] > 30000
								? (short) (30000 - gameState.cityGold[gameState.targetCity])
								: gameState.cityGold[gameState.currentCity];
				inputLimits[1] = gameState.cityFood[gameState.currentCity]
						+ gameState.cityFood[gameState.targetCity] > 30000
								? (short) (30000 - gameState.cityFood[gameState.targetCity])
								: gameState.cityFood[gameState.currentCity];
				inputLimits[2] = gameState.cityStock[gameState.currentCity]
						+ gameState.cityStock[gameState.targetCity] > 99
								? (short) (99 - gameState.cityStock[gameState.targetCity])
								: (short) gameState.cityStock[gameState.currentCity];
				break;

			case 10: // '\n'
				if (headerImage == null)
					headerImage = loadLibImage(303);
				images[0] = loadAvatar(gameState.reporterId);
				message = "\u6267\u884C\u7ED3\u679C";
				break;

			case 11: // '\013'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (headerImage == null)
					headerImage = loadLibImage(303);
				images[0] = loadAvatar(gameState.actingGeneral);
				message = "\u6267\u884C\u7ED3\u679C";
				break;

			case 12: // '\f'
				rewardGold = 0;
				digits = valueToDigits(rewardGold);
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				images[1] = loadLibImage(16);
				images[4] = loadAvatar(gameState.actingGeneral);
				images[5] = loadLibImage(309);
				message = "\u541B\u4E3B\u7292\u8D4F\u5C06\u58EB";
				break;

			case 13: // '\r'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				images[1] = loadAvatar(gameState.actingGeneral);
				message = new StringBuffer("\u5C06\u6D88\u8017\u91D1\u5B50").append(gameState.resultValue).toString();
				break;

			case 16: // '\020'
				for (byte i = 0; i < 4; i++)
					digits[i] = 0;

				choosingTrade = true;
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				images[1] = loadLibImage(16);
				images[2] = loadLibImage(308);
				images[3] = loadLibImage(309);
				if (fromVillage) {
					// Same 30000 cap, but with a 4/3 vs 3/4 conversion between the two values.
					// With armyGold = 21000 and armyFood = 5000, (21000<<2)/3+5000 = 33000 > 30000,
					// so the shown value becomes (30000-5000)*3/4 = 18750.
					inputLimits[0] = (gameState.armyGold << 2) / 3 + gameState.armyFood <= 30000
							? gameState.armyGold
							: (short) ((30000 - gameState.armyFood) * 3 / 4);
					inputLimits[1] = gameState.armyFood * 3 / 4 + gameState.armyGold <= 30000
							? gameState.armyFood
							: (short) ((30000 - gameState.armyGold << 2) / 3);
				} else {
					inputLimits[0] = (gameState.cityGold[gameState.currentCity] << 2) / 3
							+ gameState.cityFood[gameState.currentCity] <= 30000
									? gameState.cityGold[gameState.currentCity]
									: (short) ((30000 - gameState.cityFood[gameState.currentCity]) * 3 / 4);
					inputLimits[1] = gameState.cityFood[gameState.currentCity] * 3 / 4
							+ gameState.cityGold[gameState.currentCity] <= 30000
									? gameState.cityFood[gameState.currentCity]
									: (short) ((30000 - gameState.cityGold[gameState.currentCity] << 2) / 3);
				}
				break;

			case 17: // '\021'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				images[0] = loadLibImage(93);
				images[1] = loadLibImage(16);
				message = "\u8BF7\u9009\u62E9\u8D2D\u4E70\u7684\u5175\u5668";
				break;

			case 18: // '\022'
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (arrowImage == null)
					arrowImage = loadLibImage(109);
				retry = false;
				message = "\u8BF7\u9009\u62E9\u8BB0\u5F55";
				break;

			case 27: // '\033'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				images[0] = loadLibImage(310);
				images[1] = loadPngImage(portraitIds[portraitChoice[0]]);
				generalName = "";
				selectedIndex = 0;
				createType = 0;
				createRow = 0;
				editingStat = false;
				choosingPortrait = false;
				for (byte i = 0; i < 3; i++)
					System.arraycopy(baseStats[i], 0, stats[i], 0, 7);

				break;

			case 2: // '\002'
			case 3: // '\003'
			default:
				break;

			case 7: // '\007'
				images[0] = loadLibImage(13);
				// The list source and length depend on game state: the listFromCity group, the bag
				// armyGenerals when currentCommand is 3 and commandStep is 5 (which also sets choosingCommander), or else
				// the candidate generals. Paging below uses the same ten-per-page rule.
				if (gameState.listFromCity) {
					listIds = gameState.officers[gameState.listCity];
					listCount = gameState.officerCounts[gameState.listCity];
				} else if (gameState.currentCommand == 3 && gameState.commandStep == 5) {
					choosingCommander = true;
					listIds = gameState.armyGenerals;
					listCount = gameState.armyGeneralCount;
				} else {
					listIds = gameState.candidateGenerals;
					listCount = gameState.candidateCount;
				}
				pageCount = (byte) (listCount / 10 + 1);
				currentPage = 0;
				break;

			case 14: // '\016'
				images[0] = loadLibImage(16);
				images[1] = loadLibImage(308);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				images[4] = loadLibImage(309);
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				inputLimits[0] = gameState.cityGold[gameState.currentCity];
				inputLimits[1] = gameState.cityFood[gameState.currentCity];
				message = new StringBuffer("\u57CE\u5185\u91D1\u5B50:").append(inputLimits[0]).append("\u7CAE\u98DF: ")
						.append(inputLimits[1]).toString();
				break;

			case 15: // '\017'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				short lordId = gameState.generalIds[gameState.rulerGenerals[gameState.listEntries[0]]];
				images[0] = loadAvatar(lordId);
				message = "\u8BF7\u9009\u62E9\u52BF\u529B\u8FDB\u884C\u64CD\u4F5C";
				break;

			case 19: // '\023'
				if (gameState.resultValue < 14)
					images[1] = loadLibImage(11);
				else if (backImage == null)
					backImage = loadLibImage(20);
				showAiEvent();
				break;

			case 20: // '\024'
				// Mode 20 drops every shared image, along with the per-screen slots, before
				// loading its own, so all the lazy loads above start again on the next screen.
				headerImage = null;
				backgroundImage = null;
				titleFrameImage = null;
				releaseImages();
				images[0] = loadLibImage(2);
				images[4] = loadLibImage(31);
				images[5] = loadLibImage(51);
				images[6] = loadLibImage(52);
				if (musicOn) {
					if (musicTrack == 0) {
						playMusic(1);
						break;
					}
					if (musicTrack != 3) {
						stopMusic();
						playMusic(3);
					}
				}
				break;

			case 21: // '\025'
				formation = 0;
				byte battleTerrain = gameState.battleTerrain;
				byte type = 0;
				// Maps battleTerrain to a city type: 2 gives 3, 6 gives 1, 5 and 7 through 12 give 2,
				// and any other value stays 0. Only type 3 loads the flag image and sets fieldHasWalls,
				// which is cleared again on leaving mode 21.
				switch (battleTerrain) {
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
				fieldType = type;
				images[0] = loadLibImage(98);
				if (fieldType == 3) {
					images[8] = loadLibImage(306);
					fieldHasWalls = true;
				}
				images[9] = loadLibImage(56);
				images[4] = loadLibImage(63);
				images[2] = loadLibImage(58);
				images[1] = loadLibImage(305);
				images[5] = loadAvatar(ownGeneral);
				images[6] = loadAvatar(enemyGeneral);
				break;

			case 22: // '\026'
				spriteY = 210;
				images[0] = loadLibImage(59);
				images[1] = loadLibImage(60);
				images[3] = loadAvatar(ownGeneral);
				images[2] = loadLibImage(304);
				break;

			case 23: // '\027'
				// The state is refreshed before resultValue is read. A resultValue of 1 marks the
				// intro as done, while every other code restarts textIndex at 0. resultValue also
				// indexes endingMessages, so it must stay within that array.
				gameState.refreshState();
				images[1] = loadLibImage(11);
				if (gameState.resultValue == 1) {
					images[0] = loadLibImage(132);
					message = new StringBuffer(
							String.valueOf(gameState.generalNames[gameState.rulerGenerals[gameState.playerForce]]))
									.append(GameStrings.endingMessages[gameState.resultValue]).toString();
					endingDone = true;
				} else {
					images[0] = loadLibImage(131);
					message = new StringBuffer(
							String.valueOf(gameState.generalNames[gameState.rulerGenerals[gameState.playerForce]]))
									.append(GameStrings.endingMessages[gameState.resultValue]).toString();
					textIndex = 0;
				}
				break;

			case 24: // '\030'
				if (titleFrameImage == null)
					titleFrameImage = loadLibImage(90);
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				message = "\u7CFB\u7EDF\u73AF\u5883\u8BBE\u7F6E";
				// settings[0] is 0 when an account exists and 1 when none exists.
				if (musicOn)
					settings[0] = 0;
				else
					settings[0] = 1;
				break;

			case 25: // '\031'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
				message = "\u4E0A\u4E0B\u952E\u6EDA\u52A8\u5C4F\u5E55";
				break;

			case 26: // '\032'
				if (backgroundImage == null)
					backgroundImage = loadLibImage(302);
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
		keyAction = 0;
		selectedIndex = 0;
		confirming = false;
		choice = 0;
		dialogChoice = 0;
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
		logDebug("call clearWarFlag()");
		movingUnit = false;
		choosingScout = false;
		isTargeting = false;
		attacking = false;
		commandBarOpen = false;
		tacticListOpen = false;
		hasPendingAction = false;
		commandInProgress = false;
		scoutPanelShown = false;
		commandPhase = false;
		retreatListShown = false;
		placementCursorSet = false;
		movesLeft = 0;
		scrollX = 0;
		scrollY = 0;
		cursorX = 0;
		cursorY = 0;
		cursorViewX = 3;
		cursorViewY = 3;
		arrowTargetX = 0;
		arrowTargetY = 0;
		dialogChoice = 0;
		strategyIndex = 0;
		savedMobility = 0;
		hasMoved = false;
		villageDialogOpen = false;
		healDialogOpen = false;
		warMessage = 0;
		retreatForced = false;
		fieldHasWalls = false;
		activeUnitIndex = 0;
	}

	/**
	 * Unlike clearWarFlags, this leaves hasPendingAction set to true and does not touch the
	 * cursor, scroll or move state.
	 */
	public final void resetBattleFlags() {
		movingUnit = false;
		choosingScout = false;
		isTargeting = false;
		attacking = false;
		commandBarOpen = false;
		tacticListOpen = false;
		hasPendingAction = true;
		commandInProgress = false;
		scoutPanelShown = false;
	}

    /**
     * Draws the amount entry screen. In entry mode the four digits are drawn right-aligned (anchor
     * 24, TOP|RIGHT) with digits[0] rightmost, so digits[i] is the 10^i place. Otherwise the
     * committed amount is shown centred.
     */
    private void drawAmountEditor(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleFrameImage, screenWidth >> 1, 60, 17);
        g.drawImage(images[4], 70, 80, 17);
        g.setColor(0);
        g.drawRect(43, 80, images[4].getWidth(), images[4].getHeight());
        g.drawRegion(buttonImage, 58, 0, 29, 17, 0, 130, 90, 20);
        g.setColor(16777215);
        g.drawString(gameState.generalNames[gameState.actingGeneral], 135, 120, 20);
        // Picks 15px-high frames from the images[5] strip. The two calls mirror each other:
        // selectedIndex 0 uses frames 0 and 5 (y 0 and 75), and selectedIndex 1 uses frames 1 and
        // 4.
        g.drawRegion(images[5], 0, 15 * selectedIndex, 27, 15, 0, 60, 165, 20);
        g.drawRegion(images[5], 0, 75 - 15 * selectedIndex, 27, 15, 0, 150, 165, 20);
        if (editing)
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
            g.drawString(new StringBuffer().append(rewardGold).toString(), 118, 164, 17);
        }
        drawCenteredText(g, GameStrings.actionsByCategory[1][2]);
        drawMessage(g);
        // The notice and the hint are drawn last so they overlay the editor.
        if (warningShown)
        {
            drawCenteredPanel(g, "\u5956\u8d4f\u9ec4\u91d1\u4e0d\u80fd\u4e3a0!");
        }
        if (confirming)
        {
            drawChoiceBar(g, choice);
        }
    }

    /**
     * Draws the per-row allotment screen. When not assigning it shows the city summary with a
     * four-digit entry field. When assigning it shows a list of the city's units, each with a
     * four-digit amount from rowDigits[row].
     */
    private void drawAssignScreen(Graphics g)
    {
        // Row pitch is the font line height plus 2px of gap. The arrow, cursor and text rows all
        // use it.
        int col = lineHeight + 2;
        if (!assigning)
        {
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(titleFrameImage, screenWidth >> 1, 60, 17);
            g.drawImage(images[0], screenWidth >> 1, 83, 17);
            drawMessage(g);
            drawCenteredText(g, GameStrings.actionsByCategory[0][2]);
            g.setColor(16777215);
            g.drawString(String.valueOf(gameState.cityGold[gameState.currentCity]), 115, 84, 20);
            g.drawString(String.valueOf(gameState.totalSoldiers(
                    gameState.officers[gameState.currentCity],
                    gameState.officerCounts[gameState.currentCity])), 115, 108, 20
            );
            g.drawString(String.valueOf(gameState.cityTroops[gameState.currentCity]), 115, 133, 20);
            // The cursor tracks digitPos one digitSpacing to the left per place, matching the
            // right-aligned digits drawn below at x 160.
            g.drawImage(images[1], 153 - digitSpacing * digitPos, 151, 20);
            g.setColor(16776960);
            for (byte i = 0; i < 4; i++)
            {
                g.drawString(String.valueOf(digits[i]), 160 - digitSpacing * i, 153, 24);
            }
            if (confirming)
            {
                drawChoiceBar(g, choice);
            }
        }
        else
        {
            g.setColor(0);
            g.drawImage(backgroundImage, 0, 0, 20);
            g.drawImage(images[2], 180, screenHeight - 4, 36);
            // Anchor 40 is BOTTOM|RIGHT, so the value hugs the lower-right corner next to the icon
            // drawn with anchor 36 (BOTTOM|LEFT).
            g.drawString(String.valueOf(troopPool), screenWidth - 15, screenHeight - 2, 40);
            g.drawString("\u8bf7\u5206\u914d\u540e\u5907\u5175", 90, screenHeight - 5, 33);
            drawCenteredText(g, GameStrings.actionsByCategory[0][2]);
            // Anchor 0 is treated as TOP|LEFT. rowCursor is the row within the current page, so the
            // arrow needs no page offset.
            g.drawImage(arrowImage, 35, 36 + col * rowCursor, 0);
            // A single page lists every unit and ends with the confirm entry on the row after the
            // last one.
            if (pageCount == 1)
            {
                for (byte row = 0; row < gameState.officerCounts[gameState.currentCity]; row++)
                {
                    if (row == rowCursor)
                    {
                        if (editing)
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
                    g.drawString(gameState.generalNames[gameState.officers[gameState.currentCity][row]], 45, 30 + col * row, 20);
                    g.drawString(GameStrings.troopTypes[gameState.generalTypes[gameState.officers[gameState.currentCity][row]]], 110, 30 + col * row, 20);
                    for (byte digit = 0; digit < 4; digit++)
                    {
                        g.drawString(String.valueOf(rowDigits[row][digit]), 186 - digitSpacing * digit, 30 + col * row, 20);
                    }
                }
                g.setColor(0);
                // 列表末尾显示"决定"选项
                g.drawString("\u51b3\u5b9a", 45, 30 + col * gameState.officerCounts[gameState.currentCity], 20);
            }
            else
            {
                // Pages hold 10 rows. Full pages draw rows currentPage*10 to currentPage*10+9, and
                // the last page draws only up to officerCounts. For example, 23 units give 3 pages,
                // and the last page shows rows 20 to 22.
                if (currentPage < pageCount - 1)
                {
                    for (byte row = (byte) (currentPage * 10); row < (currentPage + 1) * 10; row++)
                    {
                        int line = row % 10;
                        // rowCursor is page-relative, so it is shifted by the page start before
                        // comparing with the absolute row.
                        if (row == rowCursor + currentPage * 10)
                        {
                            if (editing)
                            {
                                g.drawImage(images[1], 145 - digitSpacing * digitPos, 24 + col * line, 20);
                            }
                            g.setColor(16275794);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        g.drawString(gameState.generalNames[gameState.officers[gameState.currentCity][row]], 30, 30 + col * line, 20);
                        g.drawString(GameStrings.troopTypes[gameState.generalTypes[gameState.officers[gameState.currentCity][row]]], 80, 30 + col * line, 20);
                        for (byte digit = 0; digit < 4; digit++)
                        {
                            g.drawString(String.valueOf(rowDigits[row][digit]), 146 - digitSpacing * digit, 30 + col * line, 20);
                        }
                    }
                }
                else if (currentPage == pageCount - 1)
                {
                    for (byte row = (byte) (currentPage * 10); row < gameState.officerCounts[gameState.currentCity]; row++)
                    {
                        int line = row % 10;
                        if (row == rowCursor + currentPage * 10)
                        {
                            if (editing)
                            {
                                g.drawImage(images[1], 145 - digitSpacing * digitPos, 24 + col * line, 20);
                            }
                            g.setColor(16275794);
                        }
                        else
                        {
                            g.setColor(0);
                        }
                        g.drawString(gameState.generalNames[gameState.officers[gameState.currentCity][row]], 30, 30 + col * line, 20);
                        g.drawString(GameStrings.troopTypes[gameState.generalTypes[gameState.officers[gameState.currentCity][row]]], 80, 30 + col * line, 20);
                        for (byte digit = 0; digit < 4; digit++)
                        {
                            g.drawString(String.valueOf(rowDigits[row][digit]), 146 - digitSpacing * digit, 30 + col * line, 20);
                        }
                    }
                    g.setColor(0);
                    // On the last page the confirm entry takes the line after the last unit. With
                    // 23 units it is line 3.
                    g.drawString("\u51b3\u5b9a", 30, 30 + col * (gameState.officerCounts[gameState.currentCity] % 10), 20);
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
        if (confirming)
        {
            drawChoiceBar(g, choice);
        }
    }

    /**
     * Draws the selectable unit list. Units already flagged in selected are highlighted, and
     * the prompt text depends on choosingCommander and the phase.
     */
    private void drawUnitList(Graphics g)
    {
        g.setColor(16777215);
        g.drawImage(images[0], 0, 0, 20);
        int col = lineHeight + 2;
        if (pageCount == 1)
        {
            int row;
            for (row = 0; row < listCount; row++)
            {
                // listIds holds unit indices, so every attribute lookup goes through listIds[row]
                // and not through row.
                if (gameState.selected[listIds[row]])
                {
                    g.setColor(16275794);
                }
                else
                {
                    g.setColor(16777215);
                }
                g.drawString(gameState.generalNames[listIds[row]], 8, 22 + col * row, 20);
                g.drawString(String.valueOf(gameState.generalDefense[listIds[row]]), 64, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.generalHp[listIds[row]]), 91, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.generalAttack[listIds[row]]), 118, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.generalCharm[listIds[row]]), 147, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.generalSpeed[listIds[row]]), 176, 22 + col * row, 17);
                g.drawString(String.valueOf(gameState.generalIntellect[listIds[row]]), 205, 22 + col * row, 17);
                // Values above 99 are shown as "--" so the last column stays two characters wide.
                if (gameState.generalLoyalty[listIds[row]] > 99)
                {
                    g.drawString("--", 229, 22 + col * row, 17);
                }
                else
                {
                    g.drawString(String.valueOf(gameState.generalLoyalty[listIds[row]]), 229, 22 + col * row, 17);
                }
            }
            g.setColor(16777215);
            // On a single page the confirm entry is placed one row below the last unit.
            g.drawString("\u51b3\u5b9a", 8, 22 + col * row, 20);
        }
        else
        {
            if (currentPage < pageCount - 1)
            {
                // Full pages draw exactly 10 rows. Only the last page stops at listCount and adds
                // the confirm entry at line listCount % 10.
                for (int row = (byte) (currentPage * 10); row < (currentPage + 1) * 10; row++)
                {
                    if (gameState.selected[listIds[row]])
                    {
                        g.setColor(16275794);
                    }
                    else
                    {
                        g.setColor(16777215);
                    }
                    int line = row % 10;
                    g.drawString(gameState.generalNames[listIds[row]], 8, 22 + col * line, 20);
                    g.drawString(String.valueOf(gameState.generalDefense[listIds[row]]), 64, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalHp[listIds[row]]), 89, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalAttack[listIds[row]]), 118, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalCharm[listIds[row]]), 147, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalSpeed[listIds[row]]), 176, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalIntellect[listIds[row]]), 205, 22 + col * line, 17);
                    if (gameState.generalLoyalty[listIds[row]] > 99)
                    {
                        g.drawString("--", 229, 22 + col * line, 17);
                    }
                    else
                    {
                        g.drawString(String.valueOf(gameState.generalLoyalty[listIds[row]]), 229, 22 + col * line, 17);
                    }
                }
            }
            else if (currentPage == pageCount - 1)
            {
                for (int row = (byte) (currentPage * 10); row < listCount; row++)
                {
                    if (gameState.selected[listIds[row]])
                    {
                        g.setColor(16275794);
                    }
                    else
                    {
                        g.setColor(16777215);
                    }
                    int line = row % 10;
                    g.drawString(gameState.generalNames[listIds[row]], 8, 22 + col * line, 20);
                    g.drawString(String.valueOf(gameState.generalDefense[listIds[row]]), 64, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalHp[listIds[row]]), 89, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalAttack[listIds[row]]), 118, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalCharm[listIds[row]]), 147, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalSpeed[listIds[row]]), 176, 22 + col * line, 17);
                    g.drawString(String.valueOf(gameState.generalIntellect[listIds[row]]), 205, 22 + col * line, 17);
                    if (gameState.generalLoyalty[listIds[row]] > 99)
                    {
                        g.drawString("--", 229, 22 + col * line, 17);
                    }
                    else
                    {
                        g.drawString(String.valueOf(gameState.generalLoyalty[listIds[row]]), 229, 22 + col * line, 17);
                    }
                }
                g.setColor(16777215);
                g.drawString("\u51b3\u5b9a", 8, 22 + col * (listCount % 10), 20);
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
        // choosingCommander takes precedence over every phase prompt. In the next test, && binds tighter
        // than ||, so phase 3 and phase 1 match only with their specific commandStep, while phases
        // 9 and 100 match on their own.
        if (choosingCommander)
        {
            message = "\u8bf7\u4efb\u547d\u519b\u961f\u4e3b\u5c06";
        }
        else if (gameState.currentCommand == 3 && gameState.commandStep == 3 || gameState.currentCommand == 9 || gameState.currentCommand == 100 || gameState.currentCommand == 1 && gameState.commandStep == 2)
        {
            message = "\u8bf7\u4efb\u547d\u65b0\u592a\u5b88";
        }
        else if (gameState.currentCommand == 7)
        {
            message = GameStrings.selectRecruitPrompt;
        }
        else if (gameState.currentCommand == 20)
        {
            message = "\u8bf7\u9009\u62e9\u79bb\u95f4\u7684\u6b66\u5c06";
        }
        else if (gameState.currentCommand == 21)
        {
            message = "\u8bf7\u9009\u62e9\u8981\u62db\u63fd\u6b66\u5c06";
        }
        else if (gameState.currentCommand == 22)
        {
            message = GameStrings.selectSuccessorPrompt;
        }
        else if (gameState.currentCommand == 112)
        {
            message = GameStrings.selectCustomGeneralPrompt;
        }
        else if (gameState.currentCommand == 111)
        {
            message = GameStrings.appointCustomRulerPrompt;
        }
        else if (gameState.currentCommand == 113)
        {
            message = GameStrings.deleteCustomGeneralPrompt;
        }
        else
        {
            // This prompt is the default for any phase not listed above.
            message = "\u9009\u62e9\u6267\u884c\u6b66\u5c06";
        }
        drawMessage(g);
        if (confirming)
        {
            drawChoiceBar(g, choice);
        }
        // The confirm box is drawn last so it sits above the list and the hint.
        if (cityUnguarded)
        {
            drawDialog(g, "\u662f\u5426\u653e\u5f03\u6b64\u57ce\u5e02\uff1f");
        }
    }

    /**
     * Draws the two-button hint bar. selected 0 or 1 places the arrow at x 72 or 117, just left of
     * the buttons at x 80 and x 125.
     */
    private void drawChoiceBar(Graphics g, byte selected)
    {
        // The images are loaded on first use so the hint works even if the screen that owns these
        // images never loaded them.
        if (buttonImage == null)
        {
            buttonImage = loadLibImage(14);
        }

        if (arrowImage == null)
        {
            arrowImage = loadLibImage(109);
        }

        g.drawImage(arrowImage, 72 + selected * 45, 264, 0);
        g.drawRegion(buttonImage, 0, 0, 29, 17, 0, 80, 260, 20);
        g.drawRegion(buttonImage, 29, 0, 29, 17, 0, 125, 260, 20);
    }

    private void drawResultReport(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        drawMessage(g);
        drawCenteredText(g, "\u6267\u884c\u6307\u4ee4");
        g.drawImage(headerImage, screenWidth >> 1, 35, 17);
        g.drawImage(images[0], screenWidth >> 1, 60, 17);
        g.setColor(0);
        // 绘制矩形边框
        g.drawRect(93, 60, images[0].getWidth(), images[0].getHeight());
        g.setColor(16777215);
        // Wraps the status text into a 185 by 100 box under the picture.
        drawWrappedText(g, gameState.reportText, 35, 188, 185, 100);
    }

    /**
     * Draws the transfer screen with three rows 25px apart at y 96, 121 and 146. The row at
     * selectedIndex shows the digit editor in place of its stored transportAmounts entry. Any other index
     * shows all three stored values.
     */
    private void drawTransferScreen(Graphics g)
    {
        g.drawImage(backgroundImage, 0, 0, 20);
        g.drawImage(titleFrameImage, screenWidth >> 1, 60, 17);
        g.setColor(16776960);
        if (selectedIndex == 0)
        {
            // Each icon is a 27x15 frame from images[2]. The frame at offset 0, 30 or 60 differs
            // per row from the 15, 45 or 75 frame, so the active row is shown with a different
            // frame.
            g.drawRegion(images[2], 0, 0, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(transportAmounts[1]), 140, 121, 17);
            g.drawString(String.valueOf(transportAmounts[2]), 140, 146, 17);
        }
        else if (selectedIndex == 1)
        {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 30, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(transportAmounts[0]), 140, 96, 17);
            g.drawString(String.valueOf(transportAmounts[2]), 140, 146, 17);
        }
        else if (selectedIndex == 2)
        {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 60, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(transportAmounts[0]), 140, 96, 17);
            g.drawString(String.valueOf(transportAmounts[1]), 140, 121, 17);
        }
        else
        {
            g.drawRegion(images[2], 0, 15, 27, 15, 0, 80, 96, 17);
            g.drawRegion(images[2], 0, 45, 27, 15, 0, 80, 121, 17);
            g.drawRegion(images[2], 0, 75, 27, 15, 0, 80, 146, 17);
            g.drawString(String.valueOf(transportAmounts[0]), 140, 96, 17);
            g.drawString(String.valueOf(transportAmounts[1]), 140, 121, 17);
            g.drawString(String.valueOf(transportAmounts[2]), 140, 146, 17);
        }
        // While the hint is up, the digit editor is hidden so the two do not overlap.
        if (!confirming)
        {
            for (byte i = 0; i < 4; i++)
            {
                if (digitPos == i && editing)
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
            if (editing)
            {
                g.drawImage(images[1], 147 - digitSpacing * digitPos, 92 + selectedIndex * 25, 20);
            }
        }
        drawCenteredText(g, GameStrings.actionsByCategory[0][3]);
        drawMessage(g);
        if (warningShown)
        {
            drawCenteredPanel(g, "\u8f93\u9001\u6570\u91cf\u4e0d\u80fd\u5168\u4e3a\u7a7a!");
        }
        if (confirming)
        {
            drawChoiceBar(g, choice);
        }
    }

    /**
     * Draws a 50px gauge. Each 2 units of value fill one 1px column, so 100 fills the box and 37
     * fills 18 columns.
     */
    private static void drawGauge(Graphics g, int x, int y, int width, int height, byte value)
    {
        g.setColor(16275794);
        // 按数值的一半绘制填充线, 每条1像素宽
        byte fill = (byte) (value / 2);
        for (byte i = 0; i < fill; i++)
        {
            // Each fill column spans y to y+3, which is 4 pixel rows and matches the 4-row border
            // drawn by drawRect with height 3.
            g.drawLine(x + i, y, x + i, y + 3);
        }

        // 绘制进度条边框(50px宽, 3px高)
        g.setColor(0);
        g.drawRect(x, y, 50, 3);
    }


	/**
	 * Draws one of three layouts. A city with cityUnguarded set shows only group statistics. In
	 * viewingDetail mode it shows the general at selectedIndex in the target group. Otherwise it
	 * shows group statistics plus owner and leader names. drawMessage is always drawn last so it
	 * overlays every layout.
	 */
	private void drawGeneralPanel(Graphics graphics) {

		
		graphics.drawImage(this.backgroundImage, 0, 0, 20);
		graphics.drawImage(this.headerImage, screenWidth >> 1, 35, 17);
		if (this.cityUnguarded) {

			graphics.drawImage(this.images[3], this.screenWidth >> 1,
					45, 17);
			graphics.drawImage(this.images[1], 138, 82, 20);
			graphics.setColor(0);
			graphics.drawRect(138, 82, this.images[1].getWidth(),
					this.images[1].getHeight());

			drawCenteredText(graphics, GameStrings.actionsByCategory[3][3]);
			graphics.setColor(16777215);

			graphics.drawString(gameState.cityNames[gameState.targetCity], 100, 47, 17);

			graphics.drawString(String.valueOf(gameState.cityOrder[gameState.targetCity]),
					99, 135,

					17);

			// Shown in thousands and hundreds with truncation, so 2500 displays as 2 and 199 as 1.
			int experienceK = gameState.cityPopulation[gameState.targetCity] / 1000;
			int powerHundreds = gameState.cityArmyTotal[gameState.targetCity] / 100;

			graphics.drawString(String.valueOf(experienceK), 80, 165, 17);
			graphics.drawString(String.valueOf(gameState.officerCounts[gameState.targetCity]),
					128, 165, 17);
			graphics.drawString(String.valueOf(powerHundreds), 180, 165, 17);
			graphics.drawString(String.valueOf(gameState.cityAgriculture[gameState.targetCity]),
					80, 192, 17);
			graphics.drawString(String.valueOf(gameState.cityCommerce[gameState.targetCity]),
					128, 192, 17);
			graphics.drawString(String.valueOf(gameState.cityDisasterPrevention[gameState.targetCity]),
					180, 192, 17);
			graphics.drawString(String.valueOf(gameState.cityGold[gameState.targetCity]),
					100, 220, 17);
			graphics.drawString(String.valueOf(gameState.cityFood[gameState.targetCity]), 170,
					220, 17);


		} else if (this.viewingDetail) {

			drawCenteredText(graphics, GameStrings.actionsByCategory[3][3]);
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

			// selectedIndex must be a valid position in officers for the target group. The
			// resulting id then indexes every per-general array below.
			short generalId = gameState.officers[gameState.targetCity][this.selectedIndex];
			graphics.setColor(16777215);

			graphics.drawString(gameState.generalNames[generalId], 115, 54, 20);

			// Level 1 and 2 get their own troop type label. Every other value, including 0, falls
			// through to the third.
			if (gameState.generalTypes[generalId] == 1) {
				graphics.drawString(GameStrings.troopTypes[1], 170, 54,
						20);
			} else if (gameState.generalTypes[generalId] == 2) {
				graphics.drawString(GameStrings.troopTypes[2], 170, 54,
						20);
			} else {
				graphics.drawString(GameStrings.troopTypes[3], 170, 54,
						20);
			}

			graphics.setColor(16275794);

			graphics.drawString("LV. " + gameState.generalRanks[generalId], 140, 75, 20);

			graphics.drawString("EXP\uff1a" + gameState.generalExp[generalId], 120, 100, 20);

			graphics.drawString(String.valueOf(gameState.generalDefense[generalId]), 85, 125, 20);
			graphics.drawString(String.valueOf(gameState.generalIntellect[generalId]), 160, 125, 20);
			graphics.drawString(String.valueOf(gameState.generalAttack[generalId]), 85, 150, 20);
			graphics.drawString(String.valueOf(gameState.generalCharm[generalId]), 160, 150, 20);
			graphics.drawString(String.valueOf(gameState.generalHp[generalId]), 85, 175, 20);
			graphics.drawString(String.valueOf(gameState.generalSpeed[generalId]), 160, 175, 20);
			graphics.drawString(String.valueOf(gameState.generalSoldiers[generalId]), 85, 200, 20);
			graphics.drawString(String.valueOf(gameState.generalLoyalty[generalId]), 160, 200, 20);

			graphics.drawString(gameState.itemNames[gameState.firstItem[generalId]], 85, 228, 20);
			graphics.drawString(gameState.itemNames[gameState.secondItem[generalId]], 160, 228, 20);

			graphics.drawRegion(this.buttonImage, 87, 0, 29, 17,
					0, 72, 267, 0);
			graphics.drawRegion(this.buttonImage, 29, 0, 29, 17,
					0, 135, 267, 0);
			// The cursor steps 63 pixels per choice, lining up with the two buttons drawn at x 72
			// and 135.
			graphics.drawImage(this.arrowImage, 60 + this.choice * 63, 271, 0);

			drawGauge(graphics, 82, 140, 50, 3,
					gameState.defenseProgress[generalId]);
			drawGauge(graphics, 157, 140, 50, 3,
					gameState.intellectProgress[generalId]);
			drawGauge(graphics, 82, 165, 50, 3,
					gameState.attackProgress[generalId]);
			drawGauge(graphics, 157, 165, 50, 3,
					gameState.charmProgress[generalId]);
			drawGauge(graphics, 157, 190, 50, 3,
					gameState.speedProgress[generalId]);

		} else {

			graphics.drawImage(this.images[3], this.screenWidth >> 1,
					45, 17);
			graphics.drawImage(this.images[1], 138, 82, 20);
			graphics.setColor(0);
			graphics.drawRect(138, 82, this.images[1].getWidth(),
					this.images[1].getHeight());

			drawCenteredText(graphics, GameStrings.actionsByCategory[3][3]);
			graphics.setColor(16777215);

			graphics.drawString(gameState.cityNames[gameState.targetCity], 100, 47, 17);
			graphics.drawString(gameState.generalNames[gameState.owner[gameState.targetCity]], 100,
					82, 17);
			graphics.drawString(gameState.generalNames[gameState.cityGovernors[gameState.targetCity]], 100,
					109, 17);
			graphics.drawString(String.valueOf(gameState.cityOrder[gameState.targetCity]), 100,
					135, 17);
			int experienceK = gameState.cityPopulation[gameState.targetCity] / 1000;
			int powerHundreds = gameState.cityArmyTotal[gameState.targetCity] / 100;

			graphics.drawString(String.valueOf(experienceK), 80, 165, 17);
			graphics.drawString(String.valueOf(gameState.officerCounts[gameState.targetCity]),
					128, 165, 17);
			graphics.drawString(String.valueOf(powerHundreds), 180, 165, 17);
			graphics.drawString(String.valueOf(gameState.cityAgriculture[gameState.targetCity]),
					80, 192, 17);
			graphics.drawString(String.valueOf(gameState.cityCommerce[gameState.targetCity]),
					128, 192, 17);
			graphics.drawString(String.valueOf(gameState.cityDisasterPrevention[gameState.targetCity]),
					180, 192, 17);
			graphics.drawString(String.valueOf(gameState.cityGold[gameState.targetCity]),
					100, 220, 17);
			graphics.drawString(String.valueOf(gameState.cityFood[gameState.targetCity]), 170,
					220, 17);

			// Both non-viewingDetail branches share the right button. Only the left one differs,
			// coming from source x 58 here and 87 in the general view. In the cityUnguarded layout
			// no buttons or cursor are drawn.
			graphics.drawRegion(this.buttonImage, 58, 0, 29, 17,

					0, 72, 267, 0);
			graphics.drawRegion(this.buttonImage, 29, 0, 29, 17,

					0, 135, 267, 0);
			graphics.drawImage(this.arrowImage, 60 + this.choice * 63, 271, 0);



		}

		drawMessage(graphics);

	}

	private void drawTradePanel(Graphics graphics) {
		if (!this.choosingTrade) {
			// The entered amount is converted in both directions with integer division, so results
			// truncate. With selectedIndex 0, 75 gives (75 << 2) / 3 = 100. Otherwise, 100 gives
			// 100 * 3 / 4 = 75. 10 gives 13 one way and 7 the other, so converting back does not
			// restore the input.
			short amount = digitsToValue(this.digits);
			// exchange rate: 100 food for 75 gold
			if (this.selectedIndex == 0) {
				// The shift is done after promotion to int, so four times the largest short cannot
				// overflow before the divide.
				this.tradeAmount = (amount << 2) / 3;
			} else {
				this.tradeAmount = amount * 3 / 4;
			}

			graphics.drawImage(this.backgroundImage, 0, 0, 20);
			graphics.drawImage(this.titleFrameImage,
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
			graphics.drawString(String.valueOf(this.tradeAmount), 158, 143, 20);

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
			// The warning and the hint are drawn after the digits so they overlay the
			// entry row.
			if (this.warningShown) {
				drawCenteredPanel(graphics, "\u8d2d\u4e70\u6570\u91cf\u4e0d\u80fd\u4e3a0!");

			}

			if (this.confirming) {
				drawChoiceBar(graphics, this.choice);
			}
		} else {

			graphics.setColor(16777215);
			graphics.drawImage(this.backgroundImage, 0, 0, 20);
			graphics.drawImage(this.titleFrameImage,
					this.screenWidth >> 1, 60, 17);
			graphics.drawRegion(this.images[2], 0, 0, 32, 39, 0, 60,
					110, 20);
			graphics.drawRegion(this.images[2], 32, 0, 32, 39, 0,
					140, 110, 20);
			// The cursor moves 80 pixels per selectedIndex, matching the two icons at x 60 and
			// 140.
			graphics.drawImage(this.arrowImage, 51 + 80 * this.selectedIndex, 126, 0);
			if (this.selectedIndex == 0) {
				this.message = "\u8d2d\u4e70\u7cae\u98df";

			} else {
				this.message = "\u8d2d\u4e70\u9ec4\u91d1";
			}
		}

		// Drawn after both branches so the label and frame appear in the selection view and the
		// entry view alike.
		drawCenteredText(graphics, GameStrings.actionsByCategory[4][0]);

		drawMessage(graphics);

	}

	private void drawWeaponShop(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 20);
		graphics.setColor(10656072);
		graphics.fillRect(36, 77, 168, 120);
		graphics.setColor(0);
		graphics.drawRect(36, 77, 168, 120);
		graphics.drawImage(this.images[0], this.screenWidth >> 1,
				60, 17);

		drawCenteredText(graphics, GameStrings.actionsByCategory[4][1]);

		drawMessage(graphics);
		// Transform 5 rotates the small cursor glyph. The marker steps 45 pixels per shopCategory to
		// sit over the selected category.
		graphics.drawRegion(this.arrowImage, 0, 0, 6, 8, 5, 50 + this.shopCategory * 45,
				60, 20);

		graphics.drawImage(this.arrowImage, 50, 105 + 20 * this.selectedIndex, 0);

		for (byte row = 0; row < 4; ++row) {
			if (row == this.selectedIndex) {
				graphics.setColor(16275794);
			} else {
				graphics.setColor(16777215);
			}

			// Each of the four rows maps through getShopItem to an index into itemNames and
			// itemPrices, so the per-city tables need at least four entries.
			byte itemId = this.getShopItem(this.shopCategory, row);
			graphics.drawString(new StringBuffer().append(gameState.itemNames[itemId]).append(
					"  \u9700\u91d1: ").append(gameState.itemPrices[itemId]).toString(),
					60, 100 + row * 20, 0);
		}

		if (this.confirming) {
			drawChoiceBar(graphics, this.choice);
		}

	}

	/**
	 * Picks the item in row of one of four shop tables, chosen by category. The table index comes from
	 * cityShopTable[currentCity] normally, or villageShopTable[villageIndex] when fromVillage is set. A category outside
	 * 0..3 returns 0.
	 */
	private byte getShopItem(byte category, byte row) {
		byte item = 0;
		byte table;
		if (!this.fromVillage) {
			table = gameState.cityShopTable[gameState.currentCity];
		} else {
			table = gameState.villageShopTable[gameState.villageIndex];
		}

		switch (category) {
			case 0:
				item = gameState.shopItems0[table][row];
				break;
			case 1:
				item = gameState.shopItems1[table][row];
				break;
			case 2:

				item = gameState.shopItems2[table][row];
				break;
			case 3:
				item = gameState.shopItems3[table][row];
				break;
			default:
				break;
		}

		return item;
	}

	/**
	 * Synchronized so that of concurrent callers exactly one gets false: the first call sets painting
	 * and returns false, and every later call returns true. painting is never cleared here, so this
	 * is a one-shot test-and-set.
	 */
	private synchronized boolean markPainting() {
		if (!this.painting) {
			this.painting = true;
			return false;
		} else {
			return true;
		}
	}

	public final void paint(Graphics gfx) {

		if (markPainting()) {
			return;
		}
		try {
			initFont(gfx, (byte) 0);
			switch (mode) {
			case (byte) -1: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				System.gc();
				out.drawImage(canvas.images[0], 0, 0, 0);
				out.drawString("\u8f7d\u5165\u4e2d...", canvas.screenWidth >> 1, 40, 17);
				out.setColor(16776960);
				out.fillRect(53 + canvas.loadingDotX, 89, 5, 5);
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
				switch (titlePage) {
				case 0:
					out.drawImage(canvas.images[0], 0, 0, 20);
					out.drawRegion(canvas.images[1], 80 * canvas.selectedIndex, 0, 80, 19, 0, canvas.screenWidth >> 1,
							canvas.screenHeight - 8, 33);
					if (canvas.customMenuOpen) {
						out.drawImage(canvas.backImage, canvas.screenWidth >> 1, 70, 17);
						out.setColor(16777215);
						out.drawString("\u521b\u5efa\u6b66\u5c06", canvas.screenWidth >> 1, 90, 17);
						out.drawString("\u5220\u9664\u6b66\u5c06", canvas.screenWidth >> 1, 90 + canvas.lineHeight, 17);
						out.drawImage(canvas.arrowImage, (canvas.screenWidth >> 1) - 2 * canvas.columnGap - 10,
								95 + canvas.customOption * canvas.lineHeight, 20);
					}
					break;
				case 1:
					if (canvas.choosingDifficulty) {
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
					} else if (canvas.choosingSave) {
						if (canvas.titleFrameImage == null) {
							canvas.titleFrameImage = canvas.loadLibImage(90);
						}
						canvas.drawRecordScreen(out);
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
							canvas2.drawForceMarker(out2, index, 55, 22 + index * 25);
						} else {
							out2.setColor(0);
							out2.drawString(canvas2.gameState.generalNames[canvas2.gameState.rulerGenerals[index]], 20, 20 + index * 25, 20);
							out2.drawString(new StringBuffer("=").append(String.valueOf(canvas2.gameState.forceCityCounts[index])).toString(), 70, 21 + index * 25, 20);
							canvas2.drawForceMarker(out2, index, 55, 22 + index * 25);
						}
					}
					out2.drawImage(canvas2.images[3], 100, 48, 20);
					out2.setColor(0);
					out2.drawRect(100, 48, canvas2.images[3].getWidth(), canvas2.images[3].getHeight());
					out2.setColor(16777215);
					if (canvas2.selectedIndex < 8) {
						out2.setColor(16777215);
						short general = canvas2.gameState.generalIds[canvas2.gameState.rulerGenerals[canvas2.selectedIndex]];
						out2.drawString(canvas2.gameState.generalNames[general], 172, 63, 20);
						out2.setColor(16275794);
						out2.drawString(new StringBuffer("LV. ").append(String.valueOf(canvas2.gameState.generalRanks[general])).toString(), 177, 90, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalDefense[general]), 130, 125, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalIntellect[general]), 180, 125, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalAttack[general]), 130, 155, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalCharm[general]), 180, 155, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalHp[general]), 130, 183, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalSpeed[general]), 180, 183, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalSoldiers[general]), 130, 210, 20);
						out2.drawString(String.valueOf(canvas2.gameState.generalExp[general] / 100), 180, 210, 20);
						out2.drawString(canvas2.gameState.itemNames[canvas2.gameState.firstItem[general]], 130, 238, 20);
						out2.drawString(canvas2.gameState.itemNames[canvas2.gameState.secondItem[general]], 180, 238, 20);
					} else {
						out2.setColor(16777215);
						out2.drawString("\u81ea\u5efa", 172, 63, 20);
					}
					out2.drawImage(canvas2.arrowImage, 110 + canvas2.choice * 47, 274, 0);
					if (canvas2.buttonImage == null) {
						canvas2.buttonImage = canvas2.loadLibImage(14);
					}
					out2.drawRegion(canvas2.buttonImage, 0, 0, 29, 17, 0, 118, 270, 20);
					out2.drawRegion(canvas2.buttonImage, 29, 0, 29, 17, 0, 165, 270, 20);
					canvas2.drawCenteredText(out2, "\u541b\u4e3b\u9009\u62e9");
					canvas2.drawMessage(out2);
					break;
				}
				default:
					break;
				}
				break;
			}
			case 4:
				drawMapScreen(gfx);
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
				out.fillRect(11 + 38 * canvas.menuColumn, 303, 29, 15);
				out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 45, 17);
				out.drawRegion(canvas.images[4], 200, 0, 20, 20, 0, 150, 46, 0);
				out.drawImage(canvas.images[2], canvas.screenWidth >> 1, canvas.screenHeight - 3, 33);
				out.drawImage(canvas.images[0], 138, 82, 20);
				out.setColor(0);
				out.drawRect(138, 82, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				Graphics out2 = out;
				BattleCanvas canvas2 = canvas;
				int expPart = canvas.gameState.cityPopulation[canvas2.gameState.currentCity] / 1000;
				int powerPart = canvas2.gameState.cityArmyTotal[canvas2.gameState.currentCity] / 100;
				canvas2.drawDate(out2);
				out2.setColor(16275794);
				out2.drawString(String.valueOf(canvas2.gameState.difficulty), 180, 47, 17);
				out2.setColor(16777215);
				out2.drawString(canvas2.gameState.cityNames[canvas2.gameState.currentCity], 100, 47, 17);
				out2.drawString(canvas2.gameState.generalNames[canvas2.gameState.rulerGenerals[canvas2.gameState.actingForce]], 100, 82, 17);
				out2.drawString(canvas2.gameState.generalNames[canvas2.gameState.cityGovernors[canvas2.gameState.currentCity]], 100, 109, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityOrder[canvas2.gameState.currentCity]), 100, 135, 17);
				out2.drawString(String.valueOf(expPart), 80, 165, 17);
				out2.drawString(String.valueOf(canvas2.gameState.officerCounts[canvas2.gameState.currentCity]), 128, 165, 17);
				out2.drawString(String.valueOf(powerPart), 180, 165, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityAgriculture[canvas2.gameState.currentCity]), 80, 192, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityCommerce[canvas2.gameState.currentCity]), 128, 192, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityDisasterPrevention[canvas2.gameState.currentCity]), 180, 192, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityGold[canvas2.gameState.currentCity]), 100, 220, 17);
				out2.drawString(String.valueOf(canvas2.gameState.cityFood[canvas2.gameState.currentCity]), 170, 220, 17);
				if (canvas.subMenuOpen) {
					Graphics out3 = out;
					BattleCanvas canvas3 = canvas;
					out3.drawRegion(canvas3.images[3], 0, 0, 188, 24, 0, canvas3.screenWidth >> 1, 298, 33);
					out3.drawRegion(canvas3.images[3], 0, (canvas3.menuColumn + 1) * 24, 188, 24, 0, canvas3.screenWidth >> 1,
							298, 33);
					out3.setColor(16776960);
					out3.drawRect(40 + 42 * canvas3.menuRow, 278, 34, 15);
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
				drawResultReport(gfx);
				break;
			case 11: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.headerImage, canvas.screenWidth >> 1, 35, 17);
				out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 60, 17);
				out.setColor(0);
				out.drawRect(93, 60, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				canvas.drawCenteredText(out, GameStrings.actionsByCategory[1][0]);
				canvas.drawMessage(out);
				out.setColor(16777215);
				if (canvas.gameState.commandKind != 1 && canvas.gameState.commandKind != 2) {
					out.drawString(GameStrings.randomEventMessages[canvas.gameState.commandKind], canvas.screenWidth >> 1, 180, 17);
					break;
				}
				out.drawString(new StringBuffer(String.valueOf(GameStrings.randomEventMessages[canvas.gameState.commandKind])).append(canvas.gameState.resultValue).toString(), canvas.screenWidth >> 1, 180, 17);
				break;
			}
			case 12:
				drawAmountEditor(gfx);
				break;
			case 13: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.titleFrameImage, canvas.screenWidth >> 1, 60, 17);
				out.drawImage(canvas.images[1], 137, 97, 20);
				out.setColor(0);
				out.drawRect(137, 97, canvas.images[1].getWidth(), canvas.images[1].getHeight());
				out.setColor(16777215);
				out.drawRegion(canvas.buttonImage, 58, 0, 29, 17, 0, 70, 100, 17);
				out.drawString(canvas.gameState.generalNames[canvas.gameState.actingGeneral], 113, 100, 17);
				switch (canvas.gameState.commandKind) {
				case 0:
					canvas.displayText = new StringBuffer("\u7cae\u98df: ").append(canvas.gameState.cityFood[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u519c\u4e1a: ").append(canvas.gameState.cityAgriculture[canvas.gameState.currentCity]).toString();
					out.drawString(new StringBuffer("\u519c\u4e1a: ").append(canvas.gameState.cityAgriculture[canvas.gameState.currentCity]).toString(), 60, 140, 20);
					break;
				case 1:
					canvas.displayText = new StringBuffer("\u91d1\u5b50: ").append(canvas.gameState.cityGold[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u5546\u4e1a: ").append(canvas.gameState.cityCommerce[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 140, 20);
					break;
				case 2:
					canvas.displayText = new StringBuffer("\u7edf\u6cbb: ").append(canvas.gameState.cityOrder[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u9632\u707e: ").append(canvas.gameState.cityDisasterPrevention[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 140, 20);
					break;
				case 3:
					canvas.displayText = new StringBuffer("\u7edf\u6cbb: ").append(canvas.gameState.cityOrder[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 120, 20);
					canvas.displayText = new StringBuffer("\u4eba\u53e3: ").append(canvas.gameState.cityPopulation[canvas.gameState.currentCity]).toString();
					out.drawString(canvas.displayText, 60, 140, 20);
					break;
				default:
					break;
				}
				canvas.displayText = null;
				canvas.drawCenteredText(out, GameStrings.actionsByCategory[2][canvas.gameState.commandKind]);
				canvas.drawMessage(out);
				canvas.drawChoiceBar(out, canvas.choice);
				break;
			}
			case 14:
				drawWarSupplies(gfx);
				break;
			case 15: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				out.drawImage(canvas.backgroundImage, 0, 0, 20);
				out.drawImage(canvas.titleFrameImage, canvas.screenWidth >> 1, 60, 17);
				if (canvas.selectedIndex > 0) {
					out.drawRegion(canvas.arrowImage, 0, 0, 6, 8, 6, canvas.screenWidth >> 1, 80, 17);
				}
				if (canvas.selectedIndex < canvas.gameState.listSize - 1) {
					out.drawRegion(canvas.arrowImage, 0, 0, 6, 8, 5, canvas.screenWidth >> 1, 192, 33);
				}
				out.drawImage(canvas.images[0], 137, 97, 20);
				out.setColor(0);
				out.drawRect(137, 97, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				out.setColor(16777215);
				canvas.displayText = new StringBuffer("\u52bf\u529b: ").append(canvas.gameState.generalNames[canvas.gameState.rulerGenerals[canvas.gameState.listEntries[canvas.selectedIndex]]]).toString();
				out.drawString(canvas.displayText, 50, 110, 20);
				canvas.displayText = new StringBuffer("\u57ce\u6c60\u6570: ").append(canvas.gameState.forceCityCounts[canvas.gameState.listEntries[canvas.selectedIndex]]).toString();
				out.drawString(canvas.displayText, 50, 140, 20);
				canvas.displayText = null;
				canvas.drawCenteredText(out, GameStrings.actionsByCategory[3][0]);
				canvas.drawMessage(out);
				if (canvas.confirming) {
					canvas.drawChoiceBar(out, canvas.choice);
				}
				break;
			}
			case 16:
				drawTradePanel(gfx);
				break;
			case 17:
				drawWeaponShop(gfx);
				break;
			case 18:
				drawRecordScreen(gfx);
				break;
			case 19: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				if (gameState.resultValue < 14) {
					out.setColor(0);
					out.fillRect(0, 0, canvas.screenWidth, canvas.screenHeight);
					out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 50, 17);
					out.setColor(宫廷);
					out.drawRect(38, 50, canvas.images[0].getWidth(), canvas.images[0].getHeight());
					out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 41, 17);
					out.setColor(16777215);
					canvas.drawWrappedText(out, canvas.messageText, 40, 180, 170, 140);
					break;
				}
				canvas.drawCenteredPanel(out, canvas.messageText);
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
				switch (fieldStage) {
				case 1: {
					Graphics out2 = out;
					BattleCanvas canvas2 = canvas;
					if (canvas.backgroundImage == null) {
						canvas2.backgroundImage = canvas2.loadLibImage(302);
					}
					if (canvas2.titleFrameImage == null) {
						canvas2.titleFrameImage = canvas2.loadLibImage(90);
					}
					if (canvas2.formationImage == null) {
						canvas2.formationImage = canvas2.loadLibImage(49);
					}
					out2.drawImage(canvas2.backgroundImage, 0, 0, 20);
					if (canvas2.arrowImage == null) {
						canvas2.arrowImage = canvas2.loadLibImage(109);
					}
					out2.drawImage(canvas2.titleFrameImage, canvas2.screenWidth >> 1, 60, 17);
					out2.drawImage(canvas2.formationImage, canvas2.screenWidth >> 1, 80, 17);
					canvas2.drawCenteredText(out2, GameStrings.actionsByCategory[0][1]);
					out2.drawRegion(canvas2.arrowImage, 0, 0, 6, 8, 7, 50 + canvas2.formation * 43, 193, 0);
					out2.drawImage(canvas2.images[5], 35, 78, 20);
					out2.drawImage(canvas2.images[6], 147, 78, 20);
					out2.setColor(16777215);
					out2.drawString(canvas2.gameState.generalNames[canvas2.ownGeneral], 115, 82, 17);
					out2.drawString(canvas2.gameState.generalNames[canvas2.enemyGeneral], 128, 132, 17);
					out2.setColor(0);
					canvas2.setMessage("\u9635\u578b\u9009\u62e9");
					canvas2.drawMessage(out2);
					break;
				}
				case 2:
					if (canvas.gameState.battleOutcome > 0) {
						if (canvas.gameState.battleOutcome == 5 && canvas.gameState.retreatHpLoss > 0) {
							canvas.messageText = new StringBuffer(String.valueOf(GameStrings.battleOutcomeMessages[canvas.gameState.battleOutcome])).append(" \u4f53\u529b\u51cf\u5c11").append(String.valueOf(canvas.gameState.retreatHpLoss)).toString();
						} else if (canvas.gameState.battleOutcome == 6 && canvas.gameState.retreatHpLoss > 0) {
							canvas.messageText = new StringBuffer(String.valueOf(GameStrings.battleOutcomeMessages[canvas.gameState.battleOutcome])).append(" \u4f53\u529b\u51cf\u5c11").append(String.valueOf(canvas.gameState.retreatHpLoss)).append("  \u64a4\u9000\u4e2d\u6709\u58eb\u5175\u6295\u964d\u4e86\uff01").toString();
						} else {
							canvas.messageText = GameStrings.battleOutcomeMessages[canvas.gameState.battleOutcome];
						}
						if (canvas.resultArmed) {
							canvas.eventPending = true;
						}
						canvas.resultArmed = true;
						if (canvas.gameState.generalHp[canvas.ownGeneral] == 0) {
							canvas.gameState.generalSoldiers[canvas.enemyGeneral] = canvas.gameState.sideTotal(false);
							break;
						}
						canvas.gameState.generalSoldiers[canvas.ownGeneral] = canvas.gameState.sideTotal(true);
					} else {
						switch (canvas.gameState.stage) {
						case 0:
							canvas.gameState.stage = 1;
							canvas.gameState.setSlot(canvas.formation);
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
					switch (canvas.duelStage) {
					case 0: {
						if (canvas.duelResult > 0) {
							Graphics out2 = out;
							BattleCanvas canvas2 = canvas;
							canvas.drawScoreBar(out2);
							if (canvas2.duelResult == 1) {
								if (!canvas2.ownLost) {
									canvas2.battleText = new StringBuffer(String.valueOf(canvas2.gameState.generalNames[canvas2.enemyGeneral])).append("\u6218\u4ea1\u6c99\u573a.").toString();
									if (canvas2.deathFrames < 3) {
										out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 0, 5 + 124 * canvas2.deathSide, canvas2.spriteY, 20);
										out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 2, 51 + 128 * canvas2.deathSide, canvas2.spriteY + 10, 20);
										canvas2.deathFrames = 3;
										break;
									}
									out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 0, 5 + 124 * canvas2.deathSide, canvas2.spriteY, 20);
									out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 2, 51 + 128 * canvas2.deathSide, canvas2.spriteY + 10, 20);
									break;
								}
								canvas2.battleText = new StringBuffer(String.valueOf(canvas2.gameState.generalNames[canvas2.ownGeneral])).append("\u6218\u4ea1\u6c99\u573a.").toString();
								if (canvas2.deathFrames < 3) {
									out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 0, 5 + 124 * canvas2.deathSide, canvas2.spriteY + 10, 20);
									out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 2, 51 + 128 * canvas2.deathSide, canvas2.spriteY, 20);
									canvas2.deathFrames++;
									break;
								}
								out2.drawRegion(canvas2.images[2], 780, 0, 60, 60, 0, 5 + 124 * canvas2.deathSide, canvas2.spriteY + 10, 20);
								out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 2, 51 + 128 * canvas2.deathSide, canvas2.spriteY, 20);
								break;
							}
							if (canvas2.duelResult == 2) {
								if (canvas2.persuasionAsked) {
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.spriteY, 24);
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.spriteY, 20);
									canvas2.persuasionAsked = false;
									canvas2.duelResult = 0;
									canvas2.ownCommand = 3;
									canvas2.commandGridShown = false;
									break;
								}
								if (!canvas2.ownLost) {
									out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 0, 5, canvas2.spriteY, 20);
									out2.drawRegion(canvas2.images[2], 720, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.spriteY, 24);
									break;
								}
								out2.drawRegion(canvas2.images[2], 720, 0, 60, 60, 0, 5, canvas2.spriteY, 20);
								out2.drawRegion(canvas2.images[2], 660, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.spriteY, 24);
								break;
							}
							if (canvas2.duelResult == 3) {
								if (!canvas2.ownLost) {
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.spriteY, 20);
									out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, canvas2.screenWidth - 5, canvas2.spriteY, 24);
									break;
								}
								out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, 5, canvas2.spriteY, 20);
								out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.spriteY, 24);
								break;
							}
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.spriteY, 20);
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.spriteY, 24);
							break;
						}
						Graphics out2 = out;
						BattleCanvas canvas2 = canvas;
						canvas.drawScoreBar(out2);
						if (canvas2.commandGridShown) {
							int column = canvas2.ownCommand % 3;
							int row = canvas2.ownCommand / 3;
							if (canvas2.arrowImage == null) {
								canvas2.arrowImage = canvas2.loadLibImage(109);
							}
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 0, 5, canvas2.spriteY, 20);
							out2.drawRegion(canvas2.images[2], 300, 0, 60, 60, 2, canvas2.screenWidth - 5, canvas2.spriteY, 24);
							out2.drawImage(canvas2.images[1], canvas2.screenWidth >> 1, 50, 17);
							out2.drawImage(canvas2.images[3], 20, 54, 20);
							out2.setColor(0);
							out2.drawRect(20, 52, canvas2.images[3].getWidth(), canvas2.images[3].getHeight());
							out2.drawImage(canvas2.arrowImage, 95 + column * 42, 68 + row * 35, 0);
							break;
						}
						if (canvas2.exchangeSide == 0) {
							switch (canvas2.ownCommand) {
							case 0:
							case 1:
							case 2:
								canvas2.battleText = GameStrings.battleActionMessages[0];
								canvas2.drawAnimation(out2, canvas2.animPhase, canvas2.ownCommand, false);
								break;
							case 3:
								if (canvas2.gameState.canPersuade(canvas2.ownGeneral, canvas2.enemyGeneral)) {
									canvas2.duelResult = 2;
									canvas2.ownLost = false;
									canvas2.battleText = GameStrings.battleActionMessages[1];
									canvas2.gameState.addAttack(canvas2.ownGeneral, (byte) 10);
									canvas2.gameState.addAttack(canvas2.enemyGeneral, (byte) 2);
									canvas2.gameState.addCharm(canvas2.ownGeneral, (byte) 10);
									break;
								}
								canvas2.duelResult = 100;
								canvas2.battleText = GameStrings.battleActionMessages[2];
								canvas2.exchangeSide++;
								canvas2.enemyCommand = canvas2.gameState.chooseAiAction(canvas2.enemyGeneral, canvas2.ownGeneral);
								pause(500);
								break;
							case 4:
								if (canvas2.gameState.canFlee(canvas2.ownGeneral, canvas2.enemyGeneral)) {
									canvas2.duelResult = 3;
									canvas2.ownLost = true;
									canvas2.battleText = GameStrings.battleActionMessages[3];
									canvas2.gameState.addAttack(canvas2.ownGeneral, (byte) 2);
									canvas2.gameState.addAttack(canvas2.enemyGeneral, (byte) 10);
								} else {
									canvas2.duelResult = 100;
									canvas2.battleText = GameStrings.battleActionMessages[4];
								}
								canvas2.exchangeSide++;
								break;
							case 5:
								canvas2.duelResult = 2;
								canvas2.ownLost = true;
								canvas2.battleText = GameStrings.battleActionMessages[5];
								break;
							default:
								break;
							}
							break;
						}
						switch (canvas2.enemyCommand) {
						case 0:
						case 1:
						case 2:
							canvas2.battleText = GameStrings.battleActionMessages[6];
							canvas2.drawAnimation(out2, canvas2.animPhase, canvas2.enemyCommand, true);
							break;
						case 3:
							if (canvas2.gameState.canPersuade(canvas2.enemyGeneral, canvas2.ownGeneral)) {
								canvas2.duelResult = 2;
								canvas2.ownLost = true;
								canvas2.battleText = GameStrings.battleActionMessages[7];
								canvas2.gameState.addAttack(canvas2.ownGeneral, (byte) 2);
								canvas2.gameState.addAttack(canvas2.enemyGeneral, (byte) 10);
								canvas2.gameState.addCharm(canvas2.enemyGeneral, (byte) 10);
								break;
							}
							canvas2.duelResult = 100;
							canvas2.battleText = GameStrings.battleActionMessages[8];
							canvas2.ownCommand = 0;
							canvas2.commandGridShown = true;
							canvas2.exchangeSide = 0;
							pause(500);
							break;
						case 4:
							if (canvas2.gameState.canFlee(canvas2.enemyGeneral, canvas2.ownGeneral)) {
								canvas2.duelResult = 3;
								canvas2.ownLost = false;
								canvas2.battleText = GameStrings.battleActionMessages[9];
								canvas2.gameState.addAttack(canvas2.ownGeneral, (byte) 10);
								canvas2.gameState.addAttack(canvas2.enemyGeneral, (byte) 2);
							} else {
								canvas2.duelResult = 100;
								canvas2.battleText = GameStrings.battleActionMessages[10];
							}
							canvas2.ownCommand = 0;
							canvas2.commandGridShown = true;
							canvas2.exchangeSide = 0;
							break;
						case 5:
							canvas2.duelResult = 2;
							canvas2.ownLost = false;
							canvas2.battleText = GameStrings.battleActionMessages[11];
							break;
						default:
							break;
						}
						break;
					}
					case 1:
						if (canvas.ownLost) {
							canvas.gameState.battleOutcome = 2;
						} else {
							canvas.gameState.battleOutcome = 1;
							canvas.rewardItem = (byte) canvas.gameState.claimItemReward();
						}
						if (canvas.rewardItem < 0) {
							canvas.gameState.phase = 1;
						}
						break;
					case 2:
						if (canvas.ownLost) {
							canvas.gameState.battleOutcome = 4;
						} else {
							canvas.gameState.battleOutcome = 3;
						}
						canvas.gameState.phase = 1;
						break;
					case 3:
						if (canvas.ownLost) {
							canvas.gameState.settleFlight(false);
							canvas.gameState.phase = 1;
							break;
						}
						canvas.gameState.settleFlight(true);
						canvas.gameState.phase = 1;
						break;
					default:
						break;
					}
					if (canvas.rewardItem >= 0) {
						byte code = canvas.rewardItem;
						canvas.drawCenteredPanel(out, GameStrings.itemRewardMessages[code]);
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
				if (canvas.endingDone) {
					out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 50, 17);
					out.setColor(宫廷);
					out.drawRect(38, 50, canvas.images[0].getWidth(), canvas.images[0].getHeight());
					out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 40, 17);
					canvas.displayText = new StringBuffer("\u7edf\u4e00\u5ea6:").append(canvas.gameState.level).append(" \u5206\u6570:").append(canvas.gameState.score).toString();
					canvas.setMessage(canvas.displayText);
					canvas.displayText = null;
					out.setColor(16776960);
					canvas.drawWrappedText(out, canvas.message, 40, 180, 170, 140);
					break;
				}
				out.drawImage(canvas.images[0], canvas.screenWidth >> 1, 50, 17);
				out.setColor(宫廷);
				out.drawRect(38, 50, canvas.images[0].getWidth(), canvas.images[0].getHeight());
				out.drawImage(canvas.images[1], canvas.screenWidth >> 1, 40, 17);
				out.setColor(16776960);
				canvas.drawWrappedText(out, canvas.message, 40, 180, 170, 140);
				break;
			}
			case 24:
				drawSettings(gfx);
				break;
			case 25: {
				Graphics out = gfx;
				BattleCanvas canvas = this;
				if (backgroundImage == null) {
					canvas.backgroundImage = canvas.loadLibImage(302);
				}
				out.drawImage(canvas.backgroundImage, 0, 0, 0);
				canvas.drawMessage(out);
				canvas.drawCenteredText(out, "\u5173\u4e8e\u6e38\u620f");
				out.setColor(0);
				canvas.initFont(out, (byte) 0);
				String aboutText = null;
				try {
					aboutText = new String(canvas.aboutBytes, "utf-8");
				} catch (UnsupportedEncodingException ex) {
					ex.printStackTrace();
				}
				canvas.drawWrappedText(out, aboutText, 15, 35, canvas.screenWidth - 35, canvas.screenHeight - 60);
				break;
			}
			case 27:
				drawCustomGeneral(gfx);
				break;
			default:
				break;
			}
			if (eventPending) {
				drawCenteredPanel(gfx, messageText);
			}
		} catch (Exception ex) {
			logException(ex);
			logDebug(new StringBuffer("paint() screenid:").append(mode).append("??W'&?\"\u0006??f?").append(ex.toString()).toString());
		}
		painting = false;
	}

	private void drawSettings(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, Graphics.TOP|Graphics.LEFT);
		String audioTitle = GameStrings.actionsByCategory[5][2];
		drawCenteredText(g, audioTitle);
		g.setColor(0x00ffffff);
		g.drawImage(titleFrameImage, screenWidth >> 1, 60, Graphics.HCENTER|Graphics.TOP);
		for (byte i = 0; i < 3; i++) {
			if (settingsRow == i) {
				g.setColor(0x00ffff00);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawString(GameStrings.audioOptionNames[i], 50, 90 + i * 30,
					Graphics.LEFT|Graphics.TOP);
		}
		// Rows 0 and 1 are on/off toggles taken from settings[0] and [1]. The selected value
		// is highlighted in yellow.
		for (byte val = 0; val < 2; val++) {
			for (byte pass = 0; pass < 2; pass++) {
				if (settings[pass] == val) {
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
		// Row 2 is a five-step level taken from settings[2], spaced 20 pixels apart.
		for (byte d = 0; d < 5; d++) {
			if (settings[2] == d) {
				g.setColor(0x00ffff00);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawString(GameStrings.levelLabels[d],
					90 + d * 20, 150,
					Graphics.LEFT|Graphics.TOP);
		}
		if (confirming) {
			drawChoiceBar(g, choice);
		}
		drawMessage(g);
	}

	/**
	 * This is the sliding approach: 23 frames at 6 pixels each, alternating column 5 and column 14
	 * (5 + 9) to make a walk cycle. For example, at frame 22 attackX is 179 - 132 = 47.
	 */
	private void playLeftwardWalk(Graphics g, boolean enemyActs) {
		try {
			Graphics gfx = g;
			if (enemyActs) {
				int attackX = 179 - frameCounter * 6;
				if (frameCounter < 23) {
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							0, 5, spriteY, Graphics.LEFT|Graphics.TOP);
					gfx.drawRegion(images[2],
							60 * 5 + (frameCounter % 2) * 60 * 9,
							0, 60, 60,
							2, attackX, spriteY,
							Graphics.LEFT|Graphics.TOP);
					frameCounter = (byte)(frameCounter + 1);
					return;
				}
				animPhase = (byte)(animPhase + 1);
				frameCounter = 0;
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						0, 5, spriteY, Graphics.LEFT|Graphics.TOP);
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						2, 51, spriteY, Graphics.LEFT|Graphics.TOP);
				return;
			}
			int attackX = 139 - frameCounter * 6;
			if (frameCounter < 23) {
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						2, screenWidth - 5, spriteY, Graphics.RIGHT|Graphics.TOP);
				gfx.drawRegion(images[2],
						60 * 5 + (frameCounter % 2) * 60 * 9,
						0, 60, 60,
						2, attackX, spriteY,
						Graphics.LEFT|Graphics.TOP);
				frameCounter = (byte)(frameCounter + 1);
				return;
			}
			// The enemyActs-false ending sets animPhase to 1 outright instead of incrementing it. It
			// finishes a whole exchange, so it counts a round and asks the AI for its next action.
			animPhase = 1;
			frameCounter = 0;
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					0, 5, spriteY, Graphics.LEFT|Graphics.TOP);
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					2, screenWidth - 5, spriteY,
					Graphics.RIGHT|Graphics.TOP);
			exchangeSide = (byte)(exchangeSide + 1);
			enemyCommand = gameState.chooseAiAction(enemyGeneral, ownGeneral);
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * This mirrors playLeftwardWalk but runs 22 frames, moving from left to right by 6 pixels
	 * per frame.
	 */
	private void playRightwardWalk(Graphics g, boolean enemyActs) {
		try {
			int spriteX;
			Graphics gfx;
			if (enemyActs) {
				spriteX = 55 + frameCounter * 6;
				gfx = g;
				if (frameCounter < 22) {
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							0, 5, spriteY, Graphics.LEFT|Graphics.TOP);
					gfx.drawRegion(images[2],
							60 * 5 + (frameCounter % 2) * 60 * 9,
							0, 60, 60,
							0, spriteX, spriteY,
							Graphics.LEFT|Graphics.TOP);
					frameCounter = (byte)(frameCounter + 1);
				} else {
					animPhase = 1;
					frameCounter = 0;
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							0, 5, spriteY, Graphics.LEFT|Graphics.TOP);
					gfx.drawRegion(images[2],
							60 * 5, 0, 60, 60,
							2, screenWidth - 5, spriteY,
							Graphics.RIGHT|Graphics.TOP);
					// Both sides are back in their home positions here, so the round counter is
					// reset and the player is prompted for a command.
					exchangeSide = 0;
					ownCommand = 0;
					commandGridShown = true;
					battleText = "\u8bf7\u9009\u62e9\u6267\u884c\u547d\u4ee4";
				}
				return;
			}
			spriteX = 5 + frameCounter * 6;
			gfx = g;
			if (frameCounter < 22) {
				gfx.drawRegion(images[2],
						60 * 5, 0, 60, 60,
						2, screenWidth - 5, spriteY,
						Graphics.RIGHT|Graphics.TOP);
				gfx.drawRegion(images[2],
						60 * 5 + (frameCounter % 2) * 60 * 9,
						0, 60, 60,
						0, spriteX, spriteY,
						Graphics.LEFT|Graphics.TOP);
				frameCounter = (byte)(frameCounter + 1);
				return;
			}
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					2, screenWidth - 5, spriteY,
					Graphics.RIGHT|Graphics.TOP);
			gfx.drawRegion(images[2],
					60 * 5, 0, 60, 60,
					0, 137, spriteY,
					Graphics.LEFT|Graphics.TOP);
			animPhase = (byte)(animPhase + 1);
			frameCounter = 0;
		} catch (Exception e) {
			System.out.println(e.toString());
		}
	}

	/**
	 * This records how the duel ended: lost is true when our general lost, side places the death sprites once
	 * duelResult is seen.
	 */
	private void setPendingResult(boolean lost, int side) {
		duelResult = 1;
		ownLost = lost;
		deathSide = (byte)side;
	}

	/**
	 * This is called once per painted frame. Progress lives in frameCounter and animPhase, so each
	 * call draws only a single frame and returns.
	 */
	private void drawAnimation(Graphics g, int phase, byte action, boolean enemyActs) {
		if (phase == 1) {
			if (enemyActs) {
				playLeftwardWalk(g, enemyActs);
			} else {
				playRightwardWalk(g, enemyActs);
			}
			return;
		}
		if (phase == 2) {
			Graphics gfx = g;
			switch (action) {
				case 1: {
					try {
						if (enemyActs) {
							if (frameCounter < 5) {
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										0, 5, spriteY,
										Graphics.LEFT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * frameCounter, 0, 60, 60,
										2, 51, spriteY,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								// This runs once, on the first frame after the five-frame swing,
								// because frameCounter is reset to 0 right after the hp change.
								byte r = gameState.planAttackAmount(
										enemyGeneral, ownGeneral,
										gameState.enemyAttackBonus, gameState.ownDefenseBonus);
								int hp = gameState.generalHp[ownGeneral] - r;
								// The hp is checked before it is changed, so a killing blow leaves
								// hp at exactly 0 and never negative. The turn is then handed to
								// setPendingResult rather than advancing animPhase.
								if (hp <= 0) {
									gameState.generalHp[ownGeneral] = 0;
									setPendingResult(true, 0);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, 5, spriteY,
											Graphics.LEFT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, 51, spriteY,
											Graphics.LEFT|Graphics.TOP);
									gameState.generalHp[ownGeneral] -= r;
									animPhase = (byte)(animPhase + 1);
									frameCounter = 0;
								}
							}
						} else {
							if (frameCounter < 5) {
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										2, screenWidth - 5,
										spriteY,
										Graphics.RIGHT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * frameCounter,
										0, 60, 60,
										0, screenWidth - 51,
										spriteY,
										Graphics.RIGHT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = gameState.planAttackAmount(
										ownGeneral, enemyGeneral,
										gameState.ownAttackBonus, gameState.enemyDefenseBonus);
								int hp = gameState.generalHp[enemyGeneral] - r;
								if (hp <= 0) {
									gameState.generalHp[enemyGeneral] = 0;
									setPendingResult(false, 1);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, screenWidth - 51,
											spriteY,
											Graphics.RIGHT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, screenWidth - 5,
											spriteY,
											Graphics.RIGHT|Graphics.TOP);
									gameState.generalHp[enemyGeneral] -= r;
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
						if (enemyActs) {
							if (frameCounter < 3) {
								// The sprite columns here are 2, 3 and 4. Odd columns shift the
								// sprite 8 pixels, giving a small lunge.
								byte sprite = (byte)(frameCounter + 2);
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										0, 5, spriteY,
										Graphics.LEFT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * sprite, 0, 60, 60,
										2, 55 - 8 * (sprite % 2),
										spriteY,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = gameState.planLungeAmount(
										enemyGeneral,
										gameState.enemyAttackBonus, gameState.ownDefenseBonus);
								int hp = gameState.generalHp[ownGeneral] - r;
								if (hp <= 0) {
									gameState.generalHp[ownGeneral] = 0;
									setPendingResult(true, 0);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, 5, spriteY,
											Graphics.LEFT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, 51, spriteY,
											Graphics.LEFT|Graphics.TOP);
									gameState.generalHp[ownGeneral] -= r;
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
										spriteY,
										Graphics.RIGHT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * sprite, 0, 60, 60,
										0, 137 + 8 * (sprite % 2),
										spriteY,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = gameState.planLungeAmount(
										ownGeneral,
										gameState.ownAttackBonus, gameState.enemyDefenseBonus);
								int hp = gameState.generalHp[enemyGeneral] - r;
								if (hp <= 0) {
									gameState.generalHp[enemyGeneral] = 0;
									setPendingResult(false, 1);
								} else {
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											0, screenWidth - 51,
											spriteY,
											Graphics.RIGHT|Graphics.TOP);
									gfx.drawRegion(images[2],
											60 * 5, 0, 60, 60,
											2, screenWidth - 5,
											spriteY,
											Graphics.RIGHT|Graphics.TOP);
									gameState.generalHp[enemyGeneral] -= r;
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
						// enemyActs true means the right-hand side is acting on the left-hand city
						// (ownGeneral); enemyActs false reverses the roles and mirrors the draw positions.
						if (enemyActs) {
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
										0, 5, spriteY,
										Graphics.LEFT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * idx, 0, 60, 60,
										2, 51, spriteY,
										Graphics.LEFT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = gameState.planSpecialAmount(
										enemyGeneral, ownGeneral,
										gameState.enemyAttackBonus, gameState.ownDefenseBonus);
								// The sign of the planned amount picks who is hurt. A positive
								// value comes off the left city's hp, anything else is added to
								// the right city's hp, so a negative value damages the actor
								// instead.
								if (r > 0) {
									int hp = gameState.generalHp[ownGeneral] - r;
									if (hp <= 0) {
										gameState.generalHp[ownGeneral] = 0;
										setPendingResult(true, 0);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, 5, spriteY,
												Graphics.LEFT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, 51, spriteY,
												Graphics.LEFT|Graphics.TOP);
										gameState.generalHp[ownGeneral] -= r;
										animPhase = (byte)(animPhase + 1);
										frameCounter = 0;
									}
								} else {
									int hp = gameState.generalHp[enemyGeneral] + r;
									if (hp <= 0) {
										gameState.generalHp[enemyGeneral] = 0;
										setPendingResult(false, 0);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, 5, spriteY,
												Graphics.LEFT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, 51, spriteY,
												Graphics.LEFT|Graphics.TOP);
										gameState.generalHp[enemyGeneral] += r;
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
										spriteY,
										Graphics.RIGHT|Graphics.TOP);
								gfx.drawRegion(images[2],
										60 * 5, 0, 60, 60,
										2, screenWidth - 5,
										spriteY,
										Graphics.RIGHT|Graphics.TOP);
								frameCounter = (byte)(frameCounter + 1);
							} else {
								byte r = gameState.planSpecialAmount(
										ownGeneral, enemyGeneral,
										gameState.ownAttackBonus, gameState.enemyDefenseBonus);
								// In this direction the sign test is inverted. A negative value is
								// added to the left city's hp, otherwise it comes off the right
								// city's hp.
								if (r < 0) {
									int hp = gameState.generalHp[ownGeneral] + r;
									if (hp <= 0) {
										gameState.generalHp[ownGeneral] = 0;
										setPendingResult(true, 1);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, screenWidth - 51,
												spriteY,
												Graphics.RIGHT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, screenWidth - 5,
												spriteY,
												Graphics.RIGHT|Graphics.TOP);
										gameState.generalHp[ownGeneral] += r;
										animPhase = (byte)(animPhase + 1);
										frameCounter = 0;
									}
								} else {
									int hp = gameState.generalHp[enemyGeneral] - r;
									if (hp <= 0) {
										gameState.generalHp[enemyGeneral] = 0;
										setPendingResult(false, 1);
									} else {
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												0, screenWidth - 51,
												spriteY,
												Graphics.RIGHT|Graphics.TOP);
										gfx.drawRegion(images[2],
												60 * 5, 0, 60, 60,
												2, screenWidth - 5,
												spriteY,
												Graphics.RIGHT|Graphics.TOP);
										gameState.generalHp[enemyGeneral] -= r;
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
		// Phase 3 uses the same two movement animations as phase 1 with the branch
		// assignment swapped.
		if (phase == 3) {
			if (enemyActs) {
				playRightwardWalk(g, enemyActs);
			} else {
				playLeftwardWalk(g, enemyActs);
			}
		}
	}

	private void drawScoreBar(Graphics g) {
		g.drawImage(images[0], 0, 0, Graphics.TOP|Graphics.LEFT);
		g.setColor(0x00ffffff);
		int leftX = screenWidth >> 2;
		g.drawString(gameState.generalNames[ownGeneral], leftX, 2,
				Graphics.HCENTER|Graphics.TOP);
		g.drawString(gameState.generalNames[enemyGeneral], screenWidth * 3 >> 2, 2,
				Graphics.HCENTER|Graphics.TOP);
		g.setColor(0);
		message = battleText;
		drawMessage(g);
		g.setColor(0x00f85952);
		g.drawString(String.valueOf(gameState.generalHp[ownGeneral]), 0, 28, 0);
		g.drawString(String.valueOf(gameState.generalHp[enemyGeneral]), screenWidth, 28,
				Graphics.RIGHT|Graphics.TOP);
		// Each bar is 100 one-pixel columns, one per hp point; hp above 100 still fills only 100.
		// The right bar grows leftward from x 223, so both bars fill from their outer edges.
		for (int i = 0; i < 100; i++) {
			if (i < gameState.generalHp[ownGeneral]) {
				g.setColor(0x00f85952);
			} else {
				g.setColor(0x00ffffff);
			}
			g.drawLine(i + 18, 28, i + 18, 43);
		}
		for (int j = 0; j < 100; j++) {
			if (j < gameState.generalHp[enemyGeneral]) {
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
		short ownTroops = 0, enemyTroops = 0;
		// Element 0 is skipped, so only entries 1 to 3 of each troop array are summed.
		for (byte i = 1; i < 4; i++) {
			ownTroops = (short)(ownTroops + gameState.ownRowTroops[i]);
			enemyTroops = (short)(enemyTroops + gameState.enemyRowTroops[i]);
		}
		g.drawRegion(images[1], 0, 93, 240, 154, 0,
				screenWidth >> 1, screenHeight,
				Graphics.BOTTOM|Graphics.HCENTER);
		g.setColor(0x00f85952);
		g.drawString(String.valueOf(enemyTroops), 203, 296, Graphics.LEFT|Graphics.TOP);
		g.setColor(0x00ffffff);
		g.drawImage(images[5], 6, 167, Graphics.LEFT|Graphics.TOP);
		g.drawString(gameState.generalNames[ownGeneral], 36, 240, Graphics.HCENTER|Graphics.TOP);
		g.drawString(String.valueOf(gameState.generalHp[ownGeneral]), 55, 272, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(gameState.generalAttack[ownGeneral]), 135, 272, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(gameState.generalDefense[ownGeneral]), 208, 272, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(gameState.strategyPoints), 55, 296, Graphics.LEFT|Graphics.TOP);
		g.drawString(String.valueOf(ownTroops), 128, 296, Graphics.LEFT|Graphics.TOP);
		for (byte idx = 0; idx < 4; idx++) {
			g.drawString(GameStrings.armyOrders[gameState.rowOrders[idx]],
					179, 174 + idx * 19,
					Graphics.LEFT|Graphics.TOP);
		}
		// The arrow sits 4 pixels lower than the order text it points at (178 against 174), with
		// the same 19-pixel row step.
		g.drawImage(arrowImage, 170, 178 + gameState.cursorRow * 19, 0);
		if (skillDialogOpen) {
			// Loading here means the first frame with the dialog open pays the loading cost; later
			// frames reuse the image.
			if (tacticHeaderImage == null) {
				tacticHeaderImage = loadLibImage(11);
			}
			g.setColor(0x00a29948);
			g.fillRect(38, 57, 164, 160);
			g.setColor(0x00996600);
			g.drawRect(38, 57, 164, 160);
			g.drawLine(38, 170, 202, 170);
			g.drawImage(tacticHeaderImage, screenWidth >> 1, 50, Graphics.HCENTER|Graphics.TOP);
			g.setColor(0x00ffff00);
			g.drawString(GameStrings.skillNames[strategyIndex], screenWidth >> 1, 175, Graphics.HCENTER|Graphics.TOP);
			g.setColor(0x00ffffff);
			drawWrappedText(g, GameStrings.tacticDescriptions[strategyIndex], 20, 70, 180, 100);
			displayText = new StringBuffer("\u5269\u4f59\u8ba1\u7b56\u70b9:")
					.append(String.valueOf(gameState.strategyPoints)).toString();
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

    private void drawBattleScene(Graphics graphics) {
        for (byte row = 0; row < 5; row++) {
            for (byte col = 0; col < 4; col++) {
                // Draws a 4 by 5 grid of 64 pixel tiles (256 by 320), taking the column of the
                // source strip picked by fieldType; 64 is 1 << 6, so fieldType 2 reads from x = 128.
                graphics.drawRegion(images[0], fieldType << 6, 0, 64, 64,
                        0, col << 6, row << 6, 0);
            }
        }
        if (fieldHasWalls) {
            for (byte i = 0; i < 15; i++) {
                graphics.drawRegion(images[8], 0, 0, 16, 16, 0, i << 4,
                        16, Graphics.TOP | Graphics.LEFT);
                graphics.drawRegion(images[8], 0, 0, 16, 16, 0, i << 4,
                        144, Graphics.TOP | Graphics.LEFT);
            }
            // The board is read through fieldScroll as a 15 column window, so fieldObstacles rows must hold
            // at least fieldScroll + 15 entries or this indexing throws.
            for (byte i = 0; i < 15; i++) {
                for (byte j = 0; j < 7; j++) {
                    // The mask 0x32 keeps bits 0x20, 0x10 and 0x02 only; a cell with no kept bit
                    // maps to -1 and draws nothing, and mixed values such as 0x12 fall to default
                    // and draw tile column 0.
                    byte value = (byte) (gameState.fieldObstacles[j][i + fieldScroll] & 0x32);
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
        // The high nibble of ownSkillState and enemySkillState picks a glyph; a value of 0x53 selects entry
        // 5, so skillGlyphs needs one entry per possible high nibble.
        int ownGlyph = gameState.ownSkillState >> 4;
        int enemyGlyph = gameState.enemySkillState >> 4;
        graphics.drawString(GameStrings.skillGlyphs[ownGlyph], 53, screenHeight,
                Graphics.BOTTOM | Graphics.LEFT);
        graphics.drawString(GameStrings.skillGlyphs[enemyGlyph], screenWidth - 53, screenHeight,
                Graphics.BOTTOM | Graphics.RIGHT);
        graphics.drawImage(images[5], 0, 230, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[6], screenWidth, 230, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(0xffffff);
        graphics.drawString(gameState.generalNames[ownGeneral], 24, screenHeight - 2, Graphics.BOTTOM
                | Graphics.HCENTER);
        graphics.drawString(gameState.generalNames[enemyGeneral], 216, screenHeight
                - 2, Graphics.BOTTOM | Graphics.HCENTER);
        // refreshDisplay is called before the bonus columns are read, so the four rows drawn below
        // show values computed for this frame.
        gameState.refreshDisplay();
        for (byte i = 0; i < 4; i++) {
            graphics.drawString(String.valueOf(gameState.ownRowTroops[i]), 110, 235 + i
                    * 21, Graphics.TOP | Graphics.RIGHT);
            graphics.drawString(String.valueOf(gameState.enemyRowTroops[i]), 138, 235 + i
                    * 21, Graphics.TOP | Graphics.LEFT);
        }
        graphics.setColor(0);
        // These origins place the minimap one pixel inside the frame drawn at (80, 170), so cell
        // (0, 0) fills from (81, 171); each map cell is 5 pixels, and a 10 by 6 map gives a 52 by
        // 32 frame.
        minimapX = 81;
        minimapY = 171;
        graphics.drawRect(80, 170, gameState.fieldWidth * 5 + 2,
                gameState.fieldHeight * 5 + 2);
        for (byte i = 0; i < gameState.ownTroopCount; i++) {
            drawUnit(graphics, (byte) 0, i);
        }
        for (byte i = 0; i < gameState.enemyTroopCount; i++) {
            drawUnit(graphics, (byte) 1, i);
        }
        // The moving marker advances 8 pixels per frame toward the target set by setMoveRoute and
        // turns itself off on arrival; the stop test is exact equality, so start and end must
        // differ by a multiple of 8, which the 16 pixel steps ensure.
        if (arrowMoving) {
            switch (arrowDirection) {
                case 2:
                    if (arrowY != arrowTargetY) {
                        arrowY -= 8;
                        break;
                    }
                    arrowMoving = false;
                    break;
                case 4:
                    if (arrowX != arrowTargetX) {
                        arrowX -= 8;
                        break;
                    }
                    arrowMoving = false;
                    break;
                case 6:
                    if (arrowX != arrowTargetX) {
                        arrowX += 8;
                        break;
                    }
                    arrowMoving = false;
                    break;
                case 8:
                    if (arrowY != arrowTargetY) {
                        arrowY += 8;
                        break;
                    }
                    arrowMoving = false;
                    break;
                default:
                    break;
            }
            if (arrowMoving) {
                // The marker is shifted left by the scroll page (fieldScroll columns of 16 pixels)
                // and down 32 to match the board origin used by drawUnit.
                graphics.drawImage(images[3], arrowX - (fieldScroll << 4),
                        arrowY + 32, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (ownBlastShown) {
            // The indicator is drawn one column right of unit 0 of side 0 only while that unit
            // stays below column 13, and one row above it, clamped at row 0.
            if (gameState.troopCol[0][0] < 13) {
                int x = gameState.troopCol[0][0] + 1;
                int y = gameState.troopRow[0][0] - 1;
                if (y < 0) {
                    y = 0;
                }
                // The image is loaded lazily on first use and then kept in the shared slot;
                // drawStrategyMenu fills the same slot with a different resource when it runs
                // first.
                if (images[7] == null) {
                    images[7] = loadLibImage(105);
                }
                graphics.drawImage(images[7], 16 * (x - fieldScroll),
                        20 + y * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (enemyBlastShown) {
            // Mirrors the block above for side 1: one column to the left, drawn only while that
            // unit is beyond column 1.
            if (gameState.troopCol[1][0] > 1) {
                int markerCol = gameState.troopCol[1][0] - 1;
                int markerRow = gameState.troopRow[1][0] - 1;
                if (markerRow < 0) {
                    markerRow = 0;
                }
                if (images[7] == null) {
                    images[7] = loadLibImage(105);
                }
                graphics.drawImage(images[7], 16 * (markerCol - fieldScroll),
                        16 + markerRow * 16, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Converts grid coordinates to pixels (column 3 becomes 48) and picks a direction code like a
     * phone keypad: 8 down, 2 up, 6 right, 4 left. A diagonal or zero length move leaves
     * arrowDirection and the arrow image as they were but still sets arrowMoving.
     */
    public final void setMoveRoute(byte fromCol, byte fromRow, byte toCol,
            byte toRow, boolean ownSide) {
        arrowX = (short) (fromCol * 16);
        arrowY = (short) (fromRow * 16);
        arrowTargetX = (short) (toCol * 16);
        arrowTargetY = (short) (toRow * 16);
        boolean isLegal = true;
        // A high nibble of 5 on the moving side's command makes the move illegal, which selects
        // the left 16 pixel frame instead of the right one.
        if ((gameState.ownSkillState >> 4) == 5 && ownSide
                || (gameState.enemySkillState >> 4) == 5 && !ownSide) {
            isLegal = false;
        }
        if (arrowX == arrowTargetX && arrowY < arrowTargetY) {
            arrowDirection = 8;
            if (!isLegal) {
                // The last argument is the MIDP transform that rotates or mirrors the arrow frame
                // to face the move direction.
                images[3] = Image.createImage(images[4], 0, 0, 16, 16,
                        5);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16,
                        5);
            }
        } else if (arrowX == arrowTargetX && arrowY > arrowTargetY) {
            arrowDirection = 2;
            if (!isLegal) {
                images[3] = Image.createImage(images[4], 0, 0, 16, 16,
                        6);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16,
                        6);
            }
        } else if (arrowX < arrowTargetX && arrowY == arrowTargetY) {
            arrowDirection = 6;
            if (!isLegal) {
                images[3] = Image.createImage(images[4], 0, 0, 16, 16,
                        0);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16,
                        0);
            }
        } else if (arrowX > arrowTargetX && arrowY == arrowTargetY) {
            arrowDirection = 4;
            if (!isLegal) {
                images[3] = Image.createImage(images[4], 0, 0, 16, 16, 2);
            } else {
                images[3] = Image.createImage(images[4], 16, 0, 16, 16, 2);
            }
        }
        arrowMoving = true;
    }

    /**
     * Draws one troop of the given side (0 or 1) if it is active; its sprite row is side << 4 and its
     * column is troopKind offset by 4 or 8 for states 0 and 1, mirrored for state 2.
     */
    private void drawUnit(Graphics graphics, byte side, byte troop) {
        if (gameState.troopAlive[side][troop]) {
            // Units outside the 15 column visible window skip the sprite but still appear on the
            // minimap below.
            int viewCol = gameState.troopCol[side][troop] - fieldScroll;
            if (viewCol >= 0 && viewCol < 15) {
                switch (gameState.troopPose[side][troop]) {
                    case 0:
                        graphics.drawRegion(images[9],
                                (gameState.troopKind[side][troop] + 4) << 4,
                                side << 4, 16, 16, 0, viewCol << 4,
                                (gameState.troopRow[side][troop] << 4) + 32,
                                0);
                        break;
                    case 1:
                        graphics.drawRegion(images[9],
                                (gameState.troopKind[side][troop] + 8) << 4,
                                side << 4, 16, 16, 0, viewCol << 4,
                                (gameState.troopRow[side][troop] << 4) + 32,
                                0);
                        break;
                    case 2:
                        graphics.drawRegion(images[9],
                                gameState.troopKind[side][troop] << 4,
                                side << 4, 16, 16, 2, viewCol << 4,
                                (gameState.troopRow[side][troop] << 4) + 32,
                                0);
                        break;
                    case 3:
                        graphics.drawRegion(images[9],
                                gameState.troopKind[side][troop] << 4,
                                side << 4, 16, 16, 0, viewCol << 4,
                                (gameState.troopRow[side][troop] << 4) + 32,
                                0);
                        break;
                    default:
                        break;
                }
                // The mark is cleared as it is drawn, so the overlay shows for a single frame per
                // setting.
                if (gameState.troopHit[side][troop]) {
                    gameState.troopHit[side][troop] = false;
                    graphics.drawImage(images[2], viewCol << 4,
                            (gameState.troopRow[side][troop] << 4) + 32,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
            if (side == 0) {
                graphics.setColor(0xffffff);
            } else {
                graphics.setColor(16275794);
            }
            // Unit 0 of each side is shown filled on the minimap and the others as outlines; 5 by
            // 5 fill and 4 by 4 outline cover the same cell size.
            if (troop == 0) {
                graphics.fillRect(minimapX
                                + (gameState.troopCol[side][troop] * 5),
                        minimapY + (gameState.troopRow[side][troop] * 5),
                        5, 5);
                return;
            }
            graphics.drawRect(minimapX
                            + (gameState.troopCol[side][troop] * 5),
                    minimapY + (gameState.troopRow[side][troop] * 5),
                    4, 4);
        }
    }

    private void drawWarSupplies(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(titleFrameImage, screenWidth >> 1, 60, Graphics.TOP | Graphics.HCENTER);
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
        if (editing) {
            if (selectedIndex == 0) {
                graphics.drawString(String.valueOf(warFood), 170, 158,
                        Graphics.TOP | Graphics.HCENTER);
            } else {
                graphics.drawString(String.valueOf(warGold), 96, 158,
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
            graphics.drawString(String.valueOf(warFood), 170, 158,
                    Graphics.TOP | Graphics.HCENTER);
            graphics.drawString(String.valueOf(warGold), 96, 158,
                    Graphics.TOP | Graphics.HCENTER);
        }
        drawMessage(graphics);
        if (confirming) {
            drawChoiceBar(graphics, choice);
        }
        drawCenteredText(graphics, GameStrings.actionsByCategory[0][1]);
        if (cityUnguarded) {
            drawCenteredPanel(graphics, "该城已经无人把守!");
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
                graphicsTile = gameState.board[tileStart + scrollY][tileStartY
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

    private void drawScoutPanel(Graphics graphics) {
        if (images[3] == null) {
            images[3] = loadLibImage(15);
        }
        graphics.setColor(10656072);
        graphics.fillRect(40, 50, 165, 220);
        graphics.setColor(宫廷);
        graphics.drawRect(40, 50, 165, 220);
        // Ten 20 pixel icons laid out two per row across five rows, 75 pixels apart horizontally
        // and 25 vertically.
        for (byte i = 0; i < 10; i++) {
            int col = i % 2;
            int row = i / 2;
            graphics.drawRegion(images[3], i * 20, 0, 20, 20, 0, 50 + col * 75,
                    146 + row * 25, 0);
        }
        graphics.drawImage(images[9], 55, 68, Graphics.TOP | Graphics.LEFT);
        graphics.drawRect(55, 68, images[9].getWidth(), images[9].getHeight());
        graphics.setColor(0xffffff);
        int general = enemyGeneral;
        displayText = new StringBuffer(String.valueOf(gameState.generalNames[general])).append(" LV.").append(gameState.generalRanks[general]).toString();
        graphics.drawString(displayText, 130, 75, Graphics.TOP | Graphics.LEFT);
        displayText = new StringBuffer("Exp：").append(gameState.generalExp[general]).toString();
        graphics.drawString(displayText, 130, 100, Graphics.TOP | Graphics.LEFT);
        displayText = null;
        graphics.drawString(String.valueOf(gameState.generalDefense[general]), 75, 146, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalIntellect[general]), 150, 146, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalAttack[general]), 75, 171, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalCharm[general]), 150, 171, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalHp[general]), 75, 196, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalSpeed[general]), 150, 196, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalSoldiers[general]), 75, 221, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(String.valueOf(gameState.generalLoyalty[general]), 150, 221, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(gameState.itemNames[gameState.firstItem[general]], 75, 246, Graphics.TOP | Graphics.LEFT);
        graphics.drawString(gameState.itemNames[gameState.secondItem[general]], 150, 246, Graphics.TOP | Graphics.LEFT);
        drawGauge(graphics, 72, 161, 50, 3, gameState.defenseProgress[general]);
        drawGauge(graphics, 147, 161, 50, 3, gameState.intellectProgress[general]);
        drawGauge(graphics, 72, 186, 50, 3, gameState.attackProgress[general]);
        drawGauge(graphics, 147, 186, 50, 3, gameState.charmProgress[general]);
        drawGauge(graphics, 147, 211, 50, 3, gameState.speedProgress[general]);
    }

    private void drawStrategyMenu(Graphics graphics) {
        // Wraps the selection back to the first tactic when it passes tacticCount, which bounds the
        // tactic list.
        if (strategyIndex > tacticCount) {
            strategyIndex = 0;
        }
        if (images[7] == null) {
            images[7] = loadLibImage(11);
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
        String description = GameStrings.unitDescriptions[strategyIndex];
        int l = 70;
        // Splits the description into ten character lines; the loop runs one extra pass for the
        // remainder, and a length that is an exact multiple of ten yields an empty last line.
        int j = description.length() / 10;// lines of ten characters
        if (j == 0) {
            j = 1;
        }
        for (int k = 0; k <= j; k++) {
            int start = k * 10;
            int end = k * 10 + 10;
            if (start > description.length()) {
                break;
            }
            if (end > description.length()) {
                end = description.length();
            }
            graphics.drawString(description.substring(start, end), l - 30, l + k
                    * 18, 0);
        }
        if (strategyIndex < tacticCount - 1) {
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
        message = "请选择使用计策";
    }

    private void drawRetreatList(Graphics graphics) {
        if (images[8] == null) {
            images[8] = loadLibImage(11);
        }
        graphics.setColor(10656072);
        graphics.fillRect(38, 57, 164, 120);
        graphics.setColor(宫廷);
        graphics.drawRect(38, 57, 164, 120);
        graphics.drawImage(images[8], screenWidth >> 1, 50, Graphics.TOP | Graphics.HCENTER);
        // Draws cityListCount names plus one trailing slot, three per row; the extra slot is
        // shown only when the attacker's generalLoyalty is not 100.
        for (byte i = 0; i <= gameState.cityListCount; i++) {
            int col = i % 3;
            int row = i / 3;
            if (i == gameState.cityListCount) {
                if (gameState.generalLoyalty[gameState.actingGeneral] != 100) {
                    graphics.setColor(16275794);
                    graphics.drawString("下野", 50 + col * 50,
                            63 + row * 40, Graphics.TOP | Graphics.LEFT);
                }
            } else {
                graphics.setColor(0);
                graphics.drawString(gameState.cityNames[gameState.cityList[i]], 50 + col
                        * 50, 63 + row * 40, Graphics.TOP | Graphics.LEFT);
            }
        }
        int cursorCol = selectedIndex % 3;
        int cursorRow = selectedIndex / 3;
        graphics.drawImage(arrowImage, 42 + cursorCol * 50,
                67 + cursorRow * 40,
                0);
    }

    /**
     * True when the board cell at col and row falls in the 15 by 19 visible window that drawTerrain
     * paints.
     */
    private boolean isInsideMap(int col, int row) {
        return col >= scrollX && row >= scrollY && col - scrollX < 15 && row - scrollY < 19;
    }

    private boolean isWalkable(int col, int row) {
        // Terrain kind 2 in the low nibble is the only kind that blocks movement; note the board
        // is indexed [row][column], so row comes first.
        return (gameState.board[row][col] & 0xf) != 2;
    }

        // Draws the units of both sides, the cursor, the HUD bar and any open overlays;
        // errors are reported through logDebug.
        private void drawMapOverlay(Graphics graphics) {
        try {
            for (byte index = 0; index < gameState.attackerCount; index++) {
                // States 1 to 3 are skipped, so only state 0 or states above 3 are drawn, and only
                // when the tile is inside the map and walkable.
                if ((gameState.attackerStates[index] == 0 || gameState.attackerStates[index] > 3) && isInsideMap(gameState.attackerX[index], gameState.attackerY[index]) && isWalkable(gameState.attackerX[index], gameState.attackerY[index])) {
                    int column = gameState.generalSoldiers[gameState.attackerUnits[index]] / 300;
                    // Column is generalSoldiers / 300, so each 300 of the value moves one 15-pixel
                    // column right; e.g. 650 gives column 2, source x 30. Row is generalTypes - 1,
                    // so level 1 is the top row. The shift binds after the subtraction: (attackerX
                    // - scrollX) * 16 is the screen position of the tile.
                    graphics.drawRegion(images[5], column * 15, (gameState.generalTypes[gameState.attackerUnits[index]] - 1) * 15, 16, 16, 0, gameState.attackerX[index] - scrollX << 4, gameState.attackerY[index] - scrollY << 4, 20);
                    if (index == 0) {
                        graphics.setColor(16776960);
                        // Only the first attacker gets the 2x2 yellow dot inset 3 pixels from its
                        // tile corner.
                        graphics.fillRect((gameState.attackerX[index] - scrollX << 4) + 3, (gameState.attackerY[index] - scrollY << 4) + 3, 2, 2);
                        graphics.setColor(0);
                    }
                    // attackerMoved 0 gives a green frame; any other value gives a grey one.
                    if (gameState.attackerMoved[index] == 0) {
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
                if ((gameState.defenderStates[index] == 0 || gameState.defenderStates[index] > 3) && isInsideMap(gameState.defenderX[index], gameState.defenderY[index]) && isWalkable(gameState.defenderX[index], gameState.defenderY[index])) {
                    int column = gameState.generalSoldiers[gameState.defenderUnits[index]] / 300;
                    // Defender sprites take rows generalTypes + 2, three rows below the attacker row
                    // for the same level; e.g. level 1 uses row 3, source y 45.
                    graphics.drawRegion(images[5], column * 15, (gameState.generalTypes[gameState.defenderUnits[index]] + 2) * 15, 16, 16, 0, gameState.defenderX[index] - scrollX << 4, gameState.defenderY[index] - scrollY << 4, 20);
                    // The red frame on the first defender is shown only while gameState.difficulty is 2
                    // or less.
                    if (gameState.difficulty <= 2 && index == 0) {
                        graphics.setColor(16275794);
                        graphics.drawRect(gameState.defenderX[index] - scrollX << 4, gameState.defenderY[index] - scrollY << 4, 15, 15);
                        graphics.setColor(0);
                    }
                }
            }
            if (gameState.canMove) {
                if (!movingUnit) {
                    // The cursor image sits 8 pixels into its tile, so anchor 20 (top-left) places
                    // it at the tile centre.
                    graphics.drawImage(images[0], (cursorViewX << 4) + 8, (cursorViewY << 4) + 8, 20);
                } else {
                    graphics.setColor(16275794);
                    // While an attack is ready, a red frame at the target tile replaces the cursor
                    // image.
                    graphics.drawRect(cursorX - scrollX << 4, cursorY - scrollY << 4, 15, 15);
                    graphics.setColor(16777215);
                }
            }
            // The HUD bar is anchored bottom-left (36) at screenHeight, so it fills the last 22
            // pixels of the screen.
            graphics.drawRegion(images[6], 0, 0, 240, 22, 0, 0, screenHeight, 36);
            if (commandBarOpen) {
                // The status message is cleared on every frame while commandBarOpen holds.
                message = "";
                // The second 22-pixel row of images[6] draws over the plain bar. The yellow box
                // moves 36 pixels per commandIndex; e.g. column 2 starts at x 86.
                graphics.drawRegion(images[6], 0, 22, 240, 22, 0, 0, screenHeight, 36);
                graphics.setColor(16776960);
                graphics.drawRect(14 + 36 * commandIndex, screenHeight - 18, 31, 16);
            }
            graphics.setColor(16777215);
            if (gameState.canMove) {
                // Anchor 24 (top-right) right-aligns these lines at screenWidth.
                graphics.drawString(new StringBuffer("机动力:").append(String.valueOf(gameState.attackerMobility[activeUnitIndex])).toString(), screenWidth, 5, 24);
                graphics.drawString(new StringBuffer("粮食: ").append(String.valueOf(gameState.armyFood)).toString(), screenWidth, 25, 24);
                graphics.drawString(new StringBuffer("金子: ").append(String.valueOf(gameState.armyGold)).toString(), screenWidth, 45, 24);
            } else {
                graphics.drawString(new StringBuffer("粮食: ").append(String.valueOf(gameState.enemyFood)).toString(), screenWidth, 5, 24);
                graphics.drawString(new StringBuffer("金子: ").append(String.valueOf(gameState.enemyGold)).toString(), screenWidth, 25, 24);
            }
            String label;
            // The day shown is capped at 30; any warDay above 30 shows as 30.
            if (gameState.warDay > 30) {
                label = GameStrings.formatDay(30);
            } else {
                label = GameStrings.formatDay(gameState.warDay);
            }
            graphics.drawString(label, 3, 3, 20);
            if (scoutPanelShown) {
                drawScoutPanel(graphics);
            }
            if (tacticListOpen) {
                drawStrategyMenu(graphics);
            }
            if (tacticResultShown) {
                graphics.setColor(10656072);
                graphics.fillRect(36, 57, 167, 140);
                graphics.drawImage(images[9], screenWidth >> 1, 60, 17);
                graphics.setColor(宫廷);
                graphics.drawRect(36, 57, 167, 140);
                graphics.drawImage(images[7], screenWidth >> 1, 50, 17);
                graphics.setColor(16777215);
                graphics.drawString(describeEvent(100), screenWidth >> 1, 156, 17);
                // The cursor view is set from the cursor and scroll on every frame while
                // tacticResultShown holds, so the cursor follows the map scroll.
                cursorViewX = (byte) (cursorX - scrollX);
                cursorViewY = (byte) (cursorY - scrollY);
                message = new StringBuffer("使用计策: ").append(GameStrings.tacticNames[strategyIndex]).toString();
            }
            if (retreatListShown) {
                drawRetreatList(graphics);
            }
            if (warMessage > 0) {
                drawCenteredPanel(graphics, describeEvent(warMessage));
            }
            if (villageDialogOpen || healDialogOpen) {
                drawDialog(graphics, dialogText);
            } else {
                // The dialog image is dropped once no dialog or hint is shown, so that slot holds
                // nothing while unused.
                images[1] = null;
            }
            drawMessage(graphics);
        } catch (Exception ex) {
            logDebug(new StringBuffer("drawObject():").append(ex.toString()).toString());
        }
    }


        // Loads the picture and builds the message text for the current AI event.
        private void showAiEvent() {
        // Every event code is reported first, including codes no case below handles.
        logDebug(new StringBuffer("AI事件类型:").append(gameState.resultValue).toString());
        switch (gameState.resultValue) {
            case 1:
                images[0] = loadLibImage(120);
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.owner[gameState.currentCity]])).append(" 军攻打 ").append(gameState.cityNames[gameState.targetCity]).append("...").toString();
                break;
            case 2:
                images[0] = loadLibImage(121);
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.owner[gameState.currentCity]])).append(" 占领空城 ").append(gameState.cityNames[gameState.targetCity]).append("!").toString();
                break;
            case 3:
                images[0] = loadLibImage(120);
                // Case 3 always names entry 0 in generalNames and cityNames, not the current city's owner
                // or target.
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[0])).append(" 军攻打 ").append(gameState.cityNames[0]).append("...").toString();
                break;
            case 4:
                images[0] = loadLibImage(122);
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.owner[gameState.currentCity]])).append(" 军攻占了 ").append(gameState.cityNames[gameState.targetCity]).append("!").toString();
                break;
            case 5:
                images[0] = loadLibImage(123);
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.owner[gameState.currentCity]])).append(" 军攻打 ").append(gameState.cityNames[gameState.targetCity]).append("失败了!").toString();
                break;
            case 6: // 旱灾
                images[0] = loadLibImage(124);
                messageText = " 发生旱灾!波及城市:";
                // Each affected city is appended with a leading space; with cityListCount at 0
                // only the heading is left.
                for (byte index = 0; index < gameState.cityListCount; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.cityNames[gameState.cityList[index]]).toString();
                }
                break;
            case 7: // 水灾
                images[0] = loadLibImage(125);
                messageText = "发生水灾!波及城市:";
                for (byte index = 0; index < gameState.cityListCount; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.cityNames[gameState.cityList[index]]).toString();
                }
                break;
            case 8: // 蝗灾
                images[0] = loadLibImage(126);
                messageText = "发生蝗灾!波及城市:";
                for (byte index = 0; index < gameState.cityListCount; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.cityNames[gameState.cityList[index]]).toString();
                }
                break;
            case 9: // 瘟疫
                images[0] = loadLibImage(127);
                messageText = "发生瘟疫!波及城市:";
                for (byte index = 0; index < gameState.cityListCount; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.cityNames[gameState.cityList[index]]).toString();
                }
                break;
            case 10: // 收金
                images[0] = loadLibImage(128);
                messageText = "收金的季节到了!";
                break;
            case 11: // 收粮
                images[0] = loadLibImage(129);
                messageText = "收粮的季节到了!";
                break;
            case 12:
                images[0] = loadLibImage(130);
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.actingGeneral])).append("跟随 ").append(gameState.generalNames[gameState.targetGeneral]).append(" 加入我军为君主效力!").toString();
                break;
            case 13:
                images[0] = loadLibImage(136);
                messageText = "百姓发生骚乱,波及城市:";
                for (byte index = 0; index < gameState.cityListCount; index++) {
                    messageText = new StringBuffer(String.valueOf(messageText)).append(" ").append(gameState.cityNames[gameState.cityList[index]]).toString();
                }
                break;
            // Cases 14 and up load no picture, so images[0] keeps whatever an earlier event left
            // in it.
            case 14:
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.rulerGenerals[gameState.eventForce]])).append("　停战结束!").toString();
                break;
            case 16:
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.targetGeneral])).append("正与敌方会谈中...").toString();
                break;
            case 17:
                messageText = new StringBuffer("糟了,").append(gameState.generalNames[gameState.targetGeneral]).append("投奔了").append(gameState.generalNames[gameState.owner[gameState.currentCity]]).toString();
                break;
            case 18:
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.targetGeneral])).append(" 势力灭亡了!").toString();
                break;
            case 19:
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[gameState.targetGeneral])).append("死亡,新君主 ").append(gameState.generalNames[gameState.rulerGenerals[gameState.eventForce]]).append(" 继位!").toString();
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
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[factionIndex])).append("　君主死亡!").toString();
                break;
            case 5: // 势力灭亡
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[factionIndex])).append(" 势力灭亡了!").toString();
                break;
            // successorIndex is read only for type 6.
            case 6: // 新君主继位
                messageText = new StringBuffer(String.valueOf(gameState.generalNames[factionIndex])).append("死亡,新君主 ").append(gameState.generalNames[successorIndex]).append(" 继位!").toString();
                break;
        }
    }

        // '*' and '#' add 1000 to values of the current city.
        public final void keyReleased(int keyCode) {
        // Releasing any key clears keyHeld, which keyRepeated sets.
        keyHeld = false;
        // Codes 42 and 35 are '*' and '#'. Each release adds 1000 with no upper bound, so repeated
        // releases can overflow the array's element type.
        if (keyCode == 42) {
            gameState.cityFood[gameState.currentCity] += 1000;
        }
        if (keyCode == 35) {
            gameState.cityGold[gameState.currentCity] += 1000;
        }
    }

        public final void keyRepeated(int keyCode) {
        // Repeats map only the four directions: right 8, left 4, down 2, up 1. Softkeys and fire
        // do not repeat. Negative codes are device keys and 50 to 56 are the digit keys.
        keyHeld = true;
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

    /**
     * Handles keyAction for the current mode. Almost every path ends either with return or with
     * break dispatch, and both leave the method with nothing else to do after the switch. Modes 4,
     * 16, 18 and 24 have their own handlers.
     */
    public final void processInput() {
        dispatch: switch (mode) {
            case 4:
                handleMapKeys();
                return;
            case 5:
                {
                    // While an info prompt is up, any real key closes the screen before anything
                    // else is looked at.
                    if (cityUnguarded && keyAction > 0) {
                        gameState.closeReport();
                        return;
                    }
                    switch (keyAction) {
                        case 1:
                            if (viewingDetail) {
                                selectedIndex--;
                                if (selectedIndex >= 0) {
                                    // The old portrait reference is dropped before the next one
                                    // loads, so only one image is held in slot 2 at a time.
                                    images[2] = null;
                                    images[2] = loadAvatar(gameState.officers[gameState.targetCity][selectedIndex]);
                                    break dispatch;
                                }
                                // The index went below the first officer, so it is put back and
                                // the portrait is left unchanged.
                                selectedIndex++;
                                break dispatch;
                            }
                            return;
                        case 2:
                            if (viewingDetail) {
                                selectedIndex++;
                                if (selectedIndex < gameState.officerCounts[gameState.targetCity]) {
                                    images[2] = null;
                                    images[2] = loadAvatar(gameState.officers[gameState.targetCity][selectedIndex]);
                                    break dispatch;
                                }
                                // Stepping past the last officer of the viewed city undoes the
                                // increment in the same way.
                                selectedIndex--;
                                break dispatch;
                            }
                            return;
                        case 4:
                        case 8:
                            // Toggles between choice 0 (open the detail view) and choice 1
                            // (close).
                            choice ^= 1;
                            break dispatch;
                        case 16:
                            if (!viewingDetail) {
                                if (choice == 0) {
                                    viewingDetail = true;
                                    break dispatch;
                                }
                                gameState.closeReport();
                                break dispatch;
                            }
                            // Accepting while the detail view is open always leaves the detail
                            // view. The screen itself closes only when choice 1 is selected.
                            viewingDetail = false;
                            if (choice == 1) {
                                break;
                            }
                            return;
                        case 32:
                            break;
                        default:
                            break dispatch;
                    }
                    gameState.closeReport();
                    return;
                }
            case 6:
                {
                    // The first key after this menu opens is swallowed, so the key that opened it
                    // is not also treated as a menu action.
                    if (eventPending) {
                        eventPending = false;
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
                                gameState.startCommand((byte) 1);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 0 && menuRow == 1) {
                                gameState.startCommand((byte) 3);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 0 && menuRow == 2) {
                                gameState.startCommand((byte) 2);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 0 && menuRow == 3) {
                                gameState.startCommand((byte) 12);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 0) {
                                gameState.startCommand((byte) 6);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 1) {
                                gameState.startCommand((byte) 7);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 2) {
                                gameState.startCommand((byte) 8);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 1 && menuRow == 3) {
                                gameState.startCommand((byte) 9);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 0) {
                                gameState.startCommand((byte) 10);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 1) {
                                gameState.startCommand((byte) 11);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 2) {
                                gameState.startCommand((byte) 13);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 2 && menuRow == 3) {
                                gameState.startCommand((byte) 14);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 0) {
                                gameState.startCommand((byte) 5);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 1) {
                                gameState.startCommand((byte) 20);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 2) {
                                gameState.startCommand((byte) 21);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 3 && menuRow == 3) {
                                gameState.startCommand((byte) 4);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 0) {
                                gameState.startCommand((byte) 15);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 1) {
                                gameState.startCommand((byte) 16);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 2) {
                                gameState.startCommand((byte) 18);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 4 && menuRow == 3) {
                                gameState.startCommand((byte) 19);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 0) {
                                gameState.startCommand((byte) 22);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 1) {
                                gameState.startCommand((byte) 23);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 2) {
                                // This is the only entry that switches the canvas mode directly
                                // instead of going through gameState.
                                setScreen((byte) 24);
                                break dispatch;
                            }
                            if (subMenuOpen && menuColumn == 5 && menuRow == 3) {
                                midlet.quit();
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
                            gameState.startCommand(gameState.currentCommand);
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
                            if (!confirming && !cityUnguarded && selectedIndex > 0) {
                                selectedIndex--;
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
                                } else if (currentPage < pageCount - 1) {
                                    lastRow = 9;
                                } else {
                                    lastRow = (byte) (listCount % 10);
                                }
                                if (!confirming && !cityUnguarded && selectedIndex < lastRow) {
                                    selectedIndex++;
                                    break dispatch;
                                }
                                break;
                            }
                        case 4:
                            if (cityUnguarded) {
                                // An open prompt takes the horizontal keys before the confirm
                                // dialog and paging do.
                                dialogChoice ^= 1;
                                break dispatch;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            if (currentPage > 0) {
                                currentPage--;
                                // Changing page always puts the cursor back on the first row.
                                selectedIndex = 0;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (cityUnguarded) {
                                dialogChoice ^= 1;
                                break dispatch;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            if (currentPage < pageCount - 1) {
                                currentPage++;
                                selectedIndex = 0;
                                break dispatch;
                            }
                            break;
                        case 16:
                            {
                                if (cityUnguarded) {
                                    if (dialogChoice == 0) {
                                        gameState.chooseAction(0);
                                        break dispatch;
                                    }
                                    gameState.chooseAction(1);
                                    break dispatch;
                                }
                                if (gameState.singleSelect) {
                                    // Absolute list index from the page and the row. Example: page
                                    // 2, row 4 gives 24.
                                    int i = selectedIndex + currentPage * 10;
                                    if (!confirming && i < listCount) {
                                        // Single-select mode keeps at most one flagged entry.
                                        // Choosing another entry moves the flag to it, and
                                        // choosing the same entry again clears the flag and leaves
                                        // nothing chosen.
                                        if (lastSelected > 0) {
                                            gameState.selected[lastSelected] = false;
                                            if (listIds[i] != lastSelected) {
                                                gameState.selected[listIds[i]] = true;
                                                lastSelected = listIds[i];
                                                applySpecialValues(lastSelected);
                                                break;
                                            }
                                            lastSelected = 0;
                                            break;
                                        }
                                        lastSelected = listIds[i];
                                        gameState.selected[lastSelected] = true;
                                        applySpecialValues(lastSelected);
                                        break;
                                    }
                                    if (confirming) {
                                        gameState.chooseAction(choice);
                                        break;
                                    }
                                    // Accepting on the confirm row works only once something is
                                    // chosen. Some callers finish at once, and others first ask
                                    // for confirmation.
                                    if (i == listCount && lastSelected > 0) {
                                        if (!gameState.needsConfirm) {
                                            gameState.chooseAction(choice);
                                            break;
                                        }
                                        confirming = true;
                                    }
                                    break dispatch;
                                }
                                int i = selectedIndex + currentPage * 10;
                                if (!confirming && i < listCount) {
                                    // Multi-select toggles each entry and keeps selectedCount in
                                    // step with the flags in gameState.selected.
                                    if (!gameState.selected[listIds[i]]) {
                                        gameState.selected[listIds[i]] = true;
                                        selectedCount++;
                                        applySpecialValues(listIds[i]);
                                        break;
                                    }
                                    gameState.selected[listIds[i]] = false;
                                    selectedCount--;
                                    break;
                                }
                                if (confirming) {
                                    gameState.chooseAction(choice);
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
                                if (cityUnguarded) {
                                    gameState.chooseAction(1);
                                    break dispatch;
                                }
                                if (gameState.singleSelect) {
                                    gameState.chooseAction(1);
                                    break dispatch;
                                }
                                gameState.chooseAction(1);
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
                                incrementDigit(rowDigits[rowCursor + currentPage * 10], digitPos);
                                int i;
                                // One officer can hold at most 3000 troops, and no more than the
                                // pool plus what that officer already had. Example: with 500 in
                                // the pool and 2800 on the officer, the cap is 3000, not 3300.
                                if ((i = troopPool + previousAmount) > 3000) {
                                    i = 3000;
                                }
                                if (exceeds(i, rowDigits[rowCursor + currentPage * 10])) {
                                    decrementDigit(rowDigits[rowCursor + currentPage * 10], digitPos);
                                }
                                // The pool is charged only with the change. Example: going from
                                // 1200 to 1300 takes 100 from the pool.
                                troopPool -= (short) (digitsToValue(rowDigits[rowCursor + currentPage * 10]) - previousAmount);
                                previousAmount = digitsToValue(rowDigits[rowCursor + currentPage * 10]);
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
                                if ((i = 31000 - gameState.cityTroops[gameState.currentCity]) > gameState.cityGold[gameState.currentCity] * 5) {
                                    i = gameState.cityGold[gameState.currentCity] * 5;
                                }
                                if (gameState.difficulty == 1) {
                                    if (i > gameState.cityPopulation[gameState.currentCity]) {
                                        i = gameState.cityPopulation[gameState.currentCity];
                                    }
                                } else if (gameState.difficulty == 2) {
                                    if (i << 1 > gameState.cityPopulation[gameState.currentCity]) {
                                        i = gameState.cityPopulation[gameState.currentCity] / 2;
                                    }
                                } else if (i << 1 > gameState.cityPopulation[gameState.currentCity]) {
                                    i = gameState.cityPopulation[gameState.currentCity] / 2;
                                }
                                if (exceeds(i, digits)) {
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
                                    } else if (currentPage < pageCount - 1) {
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
                                decrementDigit(rowDigits[rowCursor + currentPage * 10], digitPos);
                                short pool;
                                if ((pool = (short) (troopPool - digitsToValue(rowDigits[rowCursor + currentPage * 10]) + previousAmount)) <= 31000
                                        && digitsToValue(rowDigits[rowCursor + currentPage * 10]) <= 3000 && pool >= 0) {
                                    troopPool = pool;
                                    previousAmount = digitsToValue(rowDigits[rowCursor + currentPage * 10]);
                                    break dispatch;
                                }
                                incrementDigit(rowDigits[rowCursor + currentPage * 10], digitPos);
                                break dispatch;
                            }
                            if (!confirming && gameState.cityTroops[gameState.currentCity] < 31000) {
                                decrementDigit(digits, digitPos);
                                int i;
                                if ((i = 31000 - gameState.cityTroops[gameState.currentCity]) > gameState.cityGold[gameState.currentCity] * 5) {
                                    i = gameState.cityGold[gameState.currentCity] * 5;
                                }
                                if (gameState.difficulty == 1) {
                                    if (i > gameState.cityPopulation[gameState.currentCity]) {
                                        i = gameState.cityPopulation[gameState.currentCity];
                                    }
                                } else if (gameState.difficulty == 2) {
                                    if (i << 1 > gameState.cityPopulation[gameState.currentCity]) {
                                        i = gameState.cityPopulation[gameState.currentCity] / 2;
                                    }
                                } else if (i << 1 > gameState.cityPopulation[gameState.currentCity]) {
                                    i = gameState.cityPopulation[gameState.currentCity] / 2;
                                }
                                if (exceeds(i, digits)) {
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
                                    digitPos = increaseStep(digitPos);
                                } else if (currentPage > 0) {
                                    currentPage--;
                                    rowCursor = 0;
                                }
                                if (confirming) {
                                    choice ^= 1;
                                    break dispatch;
                                }
                                break;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            digitPos = increaseStep(digitPos);
                            break dispatch;
                        case 8:
                            if (assigning) {
                                if (editing) {
                                    digitPos = decreaseStep(digitPos);
                                } else if (currentPage < pageCount - 1) {
                                    currentPage++;
                                    rowCursor = 0;
                                }
                                if (confirming) {
                                    choice ^= 1;
                                    break dispatch;
                                }
                                break;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            digitPos = decreaseStep(digitPos);
                            break dispatch;
                        case 16:
                            if (assigning) {
                                // Accepting on the row one past the last officer opens the final
                                // confirmation.
                                if (!confirming && rowCursor + currentPage * 10 == gameState.officerCounts[gameState.currentCity]) {
                                    confirming = true;
                                    break dispatch;
                                }
                                if (confirming) {
                                    if (choice == 0) {
                                        // On yes, the city army total is rebuilt from scratch as
                                        // the sum of every officer's new troops, and whatever is
                                        // left in the pool becomes the city's own troops. On no,
                                        // nothing is written.
                                        gameState.cityArmyTotal[gameState.currentCity] = 0;
                                        for (byte index = 0; index < gameState.officerCounts[gameState.currentCity]; index++) {
                                            gameState.generalSoldiers[gameState.officers[gameState.currentCity][index]] = digitsToValue(rowDigits[index]);
                                            gameState.cityArmyTotal[gameState.currentCity] += gameState.generalSoldiers[gameState.officers[gameState.currentCity][index]];
                                        }
                                        gameState.cityTroops[gameState.currentCity] = troopPool;
                                    }
                                    gameState.chooseAction(0);
                                    break dispatch;
                                }
                                // Accept toggles between editing the digits of the current row and
                                // choosing a row. Entering edit mode records the row's starting
                                // value for the pool accounting.
                                if (!editing) {
                                    editing = true;
                                    choosingRow = false;
                                    previousAmount = digitsToValue(rowDigits[rowCursor + currentPage * 10]);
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
                            if (choice == 0) {
                                short amount = digitsToValue(digits);
                                gameState.recruit(amount, gameState.currentCity);
                                digitPos = 0;
                                assigning = true;
                                confirming = false;
                                for (byte officer = 0; officer < gameState.officerCounts[gameState.currentCity]; officer++) {
                                    short troops = gameState.generalSoldiers[gameState.officers[gameState.currentCity][officer]];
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
                                    rowDigits[officer] = parts;
                                }
                                troopPool = gameState.cityTroops[gameState.currentCity];
                                break dispatch;
                            }
                            gameState.chooseAction(1);
                            break dispatch;
                        case 32:
                            // Cancel during assignment returns choice 0, because the recruit has
                            // already been applied. Cancel before that returns choice 1.
                            if (assigning) {
                                gameState.chooseAction(0);
                                break dispatch;
                            }
                            gameState.chooseAction(1);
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
                        selectedIndex = 0;
                        break;
                    }
                    switch (keyAction) {
                        case 1:
                            // Selection 3 is the confirm row below the three values. Moving up
                            // from it leaves confirming.
                            if (selectedIndex == 3) {
                                confirming = false;
                            }
                            if (!editing && !confirming) {
                                if (selectedIndex > 0) {
                                    selectedIndex--;
                                }
                                // Moving to another value reloads the digit buffer from that
                                // value.
                                digits = valueToDigits(transportAmounts[selectedIndex]);
                                break dispatch;
                            }
                            if (editing) {
                                incrementDigit(digits, digitPos);
                                if (exceeds(inputLimits[selectedIndex], digits)) {
                                    decrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                            }
                            break;
                        case 2:
                            if (!editing && !confirming) {
                                if (selectedIndex < 3) {
                                    selectedIndex++;
                                }
                                if (selectedIndex == 3) {
                                    confirming = true;
                                    break dispatch;
                                }
                                digits = valueToDigits(transportAmounts[selectedIndex]);
                                break dispatch;
                            }
                            if (editing) {
                                decrementDigit(digits, digitPos);
                                if (exceeds(inputLimits[selectedIndex], digits)) {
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
                                choice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (!confirming && digitPos > 0) {
                                digitPos--;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 16:
                            // Outside the confirm row, accept toggles editing. Leaving edit mode
                            // stores the digits into the selected value, and entering it reloads
                            // the digits from that value.
                            if (!confirming) {
                                if (editing) {
                                    transportAmounts[selectedIndex] = digitsToValue(digits);
                                } else {
                                    digits = valueToDigits(transportAmounts[selectedIndex]);
                                }
                                editing = !editing;
                                break dispatch;
                            }
                            if (choice == 0) {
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
                                    if (transportAmounts[index] > 0) {
                                        i = 0;
                                        break;
                                    }
                                    index++;
                                }
                                if (i == 0) {
                                    gameState.applyValues(0, transportAmounts);
                                    break dispatch;
                                }
                                warningShown = true;
                                break dispatch;
                            }
                            // Choice 1 always hands the values back, whatever they hold.
                            gameState.applyValues(1, transportAmounts);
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
                                    if ((limit = gameState.cityGold[gameState.currentCity]) > 100) {
                                        limit = 100;
                                    }
                                    if (exceeds(limit, digits)) {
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
                                    if ((limit = gameState.cityGold[gameState.currentCity]) > 100) {
                                        limit = 100;
                                    }
                                    if (exceeds(limit, digits)) {
                                        incrementDigit(digits, digitPos);
                                        break dispatch;
                                    }
                                    break;
                                }
                                confirming = true;
                                break dispatch;
                            case 4:
                                if (editing) {
                                    digitPos = increaseStep(digitPos);
                                    break dispatch;
                                }
                                if (!confirming) {
                                    selectedIndex = 0;
                                    break dispatch;
                                }
                                if (confirming) {
                                    choice ^= 1;
                                    break dispatch;
                                }
                                break;
                            case 8:
                                if (editing) {
                                    digitPos = decreaseStep(digitPos);
                                    break dispatch;
                                }
                                if (!confirming) {
                                    // Option 1 can be picked only when the city has stock above
                                    // zero. Picking it resets the amount to 0.
                                    if (gameState.cityStock[gameState.currentCity] > 0) {
                                        selectedIndex = 1;
                                        rewardGold = 0;
                                        digits = valueToDigits(rewardGold);
                                        break dispatch;
                                    }
                                    break;
                                }
                                if (confirming) {
                                    choice ^= 1;
                                    break dispatch;
                                }
                                break;
                            case 16:
                                // Accept on option 0 toggles editing and always stores the current
                                // digits as amount.
                                if (selectedIndex == 0) {
                                    editing = !editing;
                                    digitPos = 0;
                                    rewardGold = digitsToValue(digits);
                                    logDebug(new StringBuffer("gold:").append(rewardGold).toString());
                                }
                                if (confirming) {
                                    if (warningShown) {
                                        warningShown = false;
                                        confirming = false;
                                        break dispatch;
                                    }
                                    if (choice == 0) {
                                        if (selectedIndex == 0) {
                                            // A zero amount on option 0 shows a warning instead of
                                            // finishing.
                                            if (rewardGold == 0) {
                                                warningShown = true;
                                                break dispatch;
                                            }
                                            warningShown = false;
                                            gameState.finishGoldInput(rewardGold, 0);
                                            logDebug("go here");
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
                            choice ^= 1;
                            break dispatch;
                        case 16:
                            gameState.chooseAction(choice);
                            break dispatch;
                        case 32:
                            gameState.chooseAction(1);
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
                                // inputLimits, indexed by selectedIndex.
                                if (exceeds(inputLimits[selectedIndex], digits)) {
                                    decrementDigit(digits, digitPos);
                                    break dispatch;
                                }
                                break;
                            }
                            if (!confirming) {
                                selectedIndex = 0;
                                break dispatch;
                            }
                            if (confirming) {
                                confirming = false;
                                choice = 0;
                                break dispatch;
                            }
                            break;
                        case 2:
                            if (editing) {
                                decrementDigit(digits, digitPos);
                                if (exceeds(inputLimits[selectedIndex], digits)) {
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
                                digitPos = increaseStep(digitPos);
                                break dispatch;
                            }
                            // The horizontal keys pick the first or second amount outside
                            // confirmation. Otherwise they toggle the confirm choice.
                            if (!confirming && !cityUnguarded) {
                                selectedIndex = 0;
                                break dispatch;
                            }
                            choice ^= 1;
                            break dispatch;
                        case 8:
                            if (editing) {
                                digitPos = decreaseStep(digitPos);
                                break dispatch;
                            }
                            if (!confirming && !cityUnguarded) {
                                selectedIndex = 1;
                                break dispatch;
                            }
                            choice ^= 1;
                            break dispatch;
                        case 16:
                            // Choice 1 finishes with result 1 and the stored amounts. Choice 0
                            // falls to the call below with result 0.
                            if (confirming) {
                                if (choice != 0) {
                                    gameState.finishAmountInput(warGold, warFood, 1);
                                    break dispatch;
                                }
                            } else {
                                // Leaving edit mode stores the digits into the selected amount.
                                // Entering it loads that amount and starts at the lowest digit.
                                if (!confirming) {
                                    if (editing) {
                                        if (selectedIndex == 0) {
                                            warGold = digitsToValue(digits);
                                        } else {
                                            warFood = digitsToValue(digits);
                                        }
                                    } else {
                                        if (selectedIndex == 0) {
                                            digits = valueToDigits(warGold);
                                        } else {
                                            digits = valueToDigits(warFood);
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
                                if (choice == 0) {
                                    if (selectedIndex == 0) {
                                        warGold = digitsToValue(digits);
                                    } else {
                                        warFood = digitsToValue(digits);
                                    }
                                    gameState.finishAmountInput(warGold, warFood, 0);
                                    break dispatch;
                                }
                            }
                            gameState.finishAmountInput(warGold, warFood, 0);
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
                            if (!confirming && selectedIndex > 0) {
                                images[0] = null;
                                selectedIndex--;
                                // The portrait is found through three lookups: list entry to
                                // general, then general to portrait id.
                                short portrait = gameState.generalIds[gameState.rulerGenerals[gameState.listEntries[selectedIndex]]];
                                images[0] = loadAvatar(portrait);
                                break dispatch;
                            }
                            break;
                        case 2:
                            // listSize is the upper bound here, so the selection never goes past
                            // the last entry.
                            if (!confirming && selectedIndex < gameState.listSize - 1) {
                                images[0] = null;
                                selectedIndex++;
                                short portrait = gameState.generalIds[gameState.rulerGenerals[gameState.listEntries[selectedIndex]]];
                                images[0] = loadAvatar(portrait);
                                break dispatch;
                            }
                            break;
                        case 4:
                        case 8:
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 16:
                            if (confirming) {
                                // The chosen list entry is passed back along with the answer.
                                // Cancel passes choice 1.
                                gameState.finishListChoice(gameState.listEntries[selectedIndex], choice);
                                break dispatch;
                            }
                            confirming = true;
                            break dispatch;
                        case 32:
                            gameState.finishListChoice(gameState.listEntries[selectedIndex], 1);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 16:
                handleTradeKeys();
                return;
            case 17:
                {
                    switch (keyAction) {
                        case 1:
                            if (!confirming && selectedIndex > 0) {
                                selectedIndex--;
                                break dispatch;
                            }
                            break;
                        case 2:
                            // The options screen has four rows on each of four pages, 0 to 3.
                            if (!confirming && selectedIndex < 3) {
                                selectedIndex++;
                                break dispatch;
                            }
                            break;
                        case 4:
                            if (!confirming && shopCategory > 0) {
                                shopCategory--;
                                selectedIndex = 0;
                                break dispatch;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 8:
                            if (!confirming && shopCategory < 3) {
                                shopCategory++;
                                selectedIndex = 0;
                                break dispatch;
                            }
                            if (confirming) {
                                choice ^= 1;
                                break dispatch;
                            }
                            break;
                        case 16:
                            if (!confirming) {
                                confirming = true;
                                break dispatch;
                            }
                            if (choice == 0) {
                                buyItem();
                                break dispatch;
                            }
                            // A declined or cancelled options screen sets the game phase back to 2
                            // when it was opened during play. Otherwise the page is closed.
                            if (fromVillage) {
                                gameState.phase = 2;
                                break dispatch;
                            }
                            gameState.chooseAction(1);
                            break dispatch;
                        case 32:
                            if (fromVillage) {
                                gameState.phase = 2;
                                break dispatch;
                            }
                            gameState.chooseAction(1);
                            break;
                        default:
                            break dispatch;
                    }
                    return;
                }
            case 18:
                handleSaveKeys();
                return;
            case 23:
                {
                    // Once the last text has been shown, the next call exits the game.
                    if (endingDone || endingSkipped) {
                        endingDone = false;
                        gameState.phase = 1;
                        midlet.quit();
                    }
                    // Up to seven texts are shown, one for each call, from index 0 to 6.
                    if (textIndex < 7) {
                        messageText = gameState.getText(textIndex);
                        message = messageText;
                        textIndex++;
                        break;
                    }
                    // After the seventh text the next call leaves through the exit above.
                    endingDone = true;
                    return;
                }
            case 24:
                handleSettingsKeys();
                break;
            default:
                return;
        }
    }

   private void buyItem() {
      byte tactic;
      // tactics 15, 23 and 21 need a matching unit type or high generalAttack
      if((tactic = this.getShopItem(this.shopCategory, this.selectedIndex)) == 15) {
         // In the generalIds check and in payCost, fromVillage switches who acts. When it is false,
         // actingGeneral and currentCity are used. When it is true, ownGeneral and the shared
         // armyGold pool are used.
         if(this.gameState.generalIds[this.gameState.actingGeneral] == 5 || this.gameState.generalAttack[this.ownGeneral] >= 95) {
            // payCost deducts the cost and records the tactic before returning true. The success
            // branch therefore runs only after the cost has already been paid.
            if(this.payCost(tactic)) {
               // The non-alternate path reports its outcome through chooseAction: 0 for success, 2
               // when the cost can't be paid, 3 when the unit requirement fails. The alternate
               // path reports through phase instead: 1, 3 and 4 for the same three outcomes.
               if(!this.fromVillage) {
                  // On success the current city's stamina is set to 1 before chooseAction(0) runs.
                  this.gameState.cityShopTable[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.villageShopTable[this.gameState.villageIndex] = 1;
               this.gameState.phase = 1;
               return;
            }

            if(this.fromVillage) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.fromVillage) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 23) {
         if(this.gameState.generalIds[this.gameState.actingGeneral] == 6 || this.gameState.generalAttack[this.ownGeneral] >= 95) {
            if(this.payCost(tactic)) {
               if(!this.fromVillage) {
                  this.gameState.cityShopTable[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.villageShopTable[this.gameState.villageIndex] = 1;
               this.gameState.phase = 1;
               return;
            }

            if(this.fromVillage) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.fromVillage) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 21) {
         if(this.gameState.generalIds[this.gameState.actingGeneral] == 26 || this.gameState.generalAttack[this.ownGeneral] >= 95) {
            if(this.payCost(tactic)) {
               if(!this.fromVillage) {
                  this.gameState.cityShopTable[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.villageShopTable[this.gameState.villageIndex] = 1;
               this.gameState.phase = 1;
               return;
            }

            if(this.fromVillage) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.fromVillage) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 22) {
         if(this.gameState.generalAttack[this.ownGeneral] >= 90) {
            if(this.payCost(tactic)) {
               if(!this.fromVillage) {
                  this.gameState.cityShopTable[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               // Unlike tactics 15, 23 and 21, this branch re-checks fromVillage, which is already
               // known to be true here. The result is that phase is always set to 1.
               this.gameState.villageShopTable[this.gameState.villageIndex] = 1;
               if(this.fromVillage) {
                  this.gameState.phase = 1;
                  return;
               }

               return;
            }

            if(this.fromVillage) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.fromVillage) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      if(tactic == 30) {
         if(this.gameState.generalIds[this.ownGeneral] == 161) {
            if(this.payCost(tactic)) {
               if(!this.fromVillage) {
                  this.gameState.cityShopTable[this.gameState.currentCity] = 1;
                  this.gameState.chooseAction(0);
                  return;
               }

               this.gameState.villageShopTable[this.gameState.villageIndex] = 1;
               if(this.fromVillage) {
                  this.gameState.phase = 1;
                  return;
               }

               return;
            }

            if(this.fromVillage) {
               this.gameState.phase = 3;
               return;
            }

            this.gameState.chooseAction(2);
            return;
         }

         if(this.fromVillage) {
            this.gameState.phase = 4;
            return;
         }

         this.gameState.chooseAction(3);
         return;
      }

      // Every other tactic has no unit requirement and succeeds whenever the cost can be paid.
      // Unlike the special tactics, it sets neither cityShopTable nor villageShopTable.
      if(this.payCost(tactic)) {
         if(this.fromVillage) {
            this.gameState.phase = 1;
            return;
         }

         this.gameState.chooseAction(0);
         return;
      }

      if(this.fromVillage) {
         this.gameState.phase = 3;
         return;
      }

      this.gameState.chooseAction(2);
   }

   /**
    * Returns false and leaves every value unchanged when the payer can't cover itemPrices[kind]. A
    * cost exactly equal to the available amount is accepted and leaves zero.
    */
   private boolean payCost(byte kind) {
      short cost = this.gameState.itemPrices[kind];
      if(this.fromVillage) {
         if(this.gameState.armyGold < cost) {
            return false;
         }

         this.gameState.armyGold -= cost;
         // When shopCategory is 3 the item is stored as the second equipment item; for any other
         // shopCategory it is stored as the first item.
         if(this.shopCategory == 3) {
            this.gameState.secondItem[this.ownGeneral] = kind;
         } else {
            this.gameState.firstItem[this.ownGeneral] = kind;
         }
      } else {
         if(this.gameState.cityGold[this.gameState.currentCity] < cost) {
            return false;
         }

         this.gameState.cityGold[this.gameState.currentCity] -= cost;
         if(this.shopCategory == 3) {
            this.gameState.secondItem[this.gameState.actingGeneral] = kind;
         } else {
            this.gameState.firstItem[this.gameState.actingGeneral] = kind;
         }
      }

      return true;
   }

   /**
    * keyAction is read as a bit code: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 cancel. Any
    * other value does nothing.
    */
   private void handleSettingsKeys() {
      switch(this.keyAction) {
      case 1:
         if(this.settingsRow > 0) {
            --this.settingsRow;
            return;
         }
         break;
      case 2:
         // settingsRow is kept between 0 and 2, one position for each entry in settings.
         if(this.settingsRow < 2) {
            ++this.settingsRow;
            return;
         }
         break;
      case 4:
         if(this.confirming) {
            this.choice = 0;
            return;
         }

         // The value is decremented first and then clamped back to 0 if it went negative.
         --this.settings[this.settingsRow];
         if(this.settings[this.settingsRow] < 0) {
            this.settings[this.settingsRow] = 0;
            return;
         }
         break;
      case 8:
         if(this.confirming) {
            this.choice = 1;
            return;
         }

         ++this.settings[this.settingsRow];
         // Orders 0 and 1 work as on/off toggles clamped to at most 1, while order 2 is clamped to
         // at most 4. For example, pressing right three times on entry 0 still leaves it at 1.
         if(this.settingsRow < 2 && this.settings[this.settingsRow] > 1) {
            this.settings[this.settingsRow] = 1;
         }

         if(this.settingsRow == 2 && this.settings[this.settingsRow] > 4) {
            this.settings[this.settingsRow] = 4;
            return;
         }
         break;
      case 16:
         // The first confirm only opens the yes/no hint. The second confirm acts on choice, where
         // 0 means yes, and then leaves through setScreen(6) either way.
         if(!this.confirming) {
            this.confirming = true;
            return;
         }

         if(this.choice == 0) {
            this.musicVolume = this.settings[2];
            // musicOn becomes true only when order 0 is 0, that is, still switched off.
            if(this.settings[0] == 0) {
               this.musicOn = true;
            } else {
               this.musicOn = false;
            }

            if(this.musicOn) {
               if(this.musicTrack == 0) {
                  this.playMusic(1);
               } else {
                  this.setMusicVolume(this.musicVolume);
               }
            } else if(this.musicTrack > 0) {
               this.setMusicVolume(this.musicVolume);
               this.stopMusic();
            }
         }

         this.setScreen((byte)6);
         return;
      case 32:
         // Cancel falls through into the empty cases, so it only switches mode.
         this.setScreen((byte)6);
      case 3:
      case 5:
      case 6:
      case 7:
      default:
         return;
      }
   }

   public final void handleDuelKeys() {
      // The checks run in priority order and only the first matching state is handled, so a
      // pending message swallows one key press before anything else reacts.
      if(this.eventPending) {
         this.eventPending = false;
      } else if(this.rewardItem >= 0) {
         // A negative rewardItem means no battle result is waiting; once a result has been shown
         // it is reset to -1.
         this.rewardItem = -1;
         this.gameState.phase = 1;
      } else if(this.duelResult == 100) {
         this.duelResult = 0;
      } else if(this.duelResult > 0) {
         this.duelStage = this.duelResult;
      } else if(this.commandGridShown) {
         switch(this.keyAction) {
         case 4:
            if(this.ownCommand > 0) {
               --this.ownCommand;
            }
            break;
         case 8:
            // ownCommand is kept between 0 and 5.
            if(this.ownCommand < 5) {
               ++this.ownCommand;
            }
            break;
         case 16:
            // Confirming phase 5 is refused while the target's generalLoyalty is exactly 100.
            if(this.ownCommand == 5 && this.gameState.generalLoyalty[this.ownGeneral] == 100) {
               this.messageText = GameStrings.cannotSurrenderMessage;
               this.eventPending = true;
               return;
            }

            // persuasionAsked is set so that this phase 3 prompt appears only once. A later confirm
            // on phase 3 ends the animation.
            if(!this.persuasionAsked && this.commandGridShown && this.ownCommand == 3) {
               this.duelResult = 2;
               this.persuasionAsked = true;
               this.battleText = "良禽择木,何不趁此另投明主...";
               return;
            }

            this.commandGridShown = false;
         }
      }

   }

   private void moveSelection(int direction) {
      // Row 0 has 5 slots and every other row has 4, so rowOrders runs 0..4 on row 0 and 0..3
      // elsewhere.
      int slotCount = 4;
      if(this.gameState.cursorRow == 0) {
         slotCount = 5;
      }

      switch(direction) {
      case 2:
         if(this.gameState.cursorRow > 0) {
            --this.gameState.cursorRow;
         }
         break;
      case 4:
         if(this.gameState.rowOrders[this.gameState.cursorRow] > 0) {
            --this.gameState.rowOrders[this.gameState.cursorRow];
         }
         break;
      case 6:
         if(this.gameState.rowOrders[this.gameState.cursorRow] < slotCount - 1) {
            ++this.gameState.rowOrders[this.gameState.cursorRow];
         }
         break;
      case 8:
         // cursorRow is kept between 0 and 3; the missing break falls into empty cases.
         if(this.gameState.cursorRow < 3) {
            ++this.gameState.cursorRow;
         }
      case 3:
      case 5:
      case 7:
      default:
      }
   }

   private void chooseFormation(int direction) {
      switch(direction) {
      case 4:
         if(this.formation > 0) {
            --this.formation;
         }
         break;
      case 6:
         // formation is kept between 0 and 3.
         if(this.formation < 3) {
            ++this.formation;
         }
      case 5:
      default:
      }
   }

   final void handleBattleKeys() {
      // A pending message takes the whole key press. Dismissing it either ends resultArmed by
      // setting phase 2, or resets the stage to 1 and the slot on row 0 to 1.
      if(this.eventPending) {
         this.eventPending = false;
         if(this.resultArmed) {
            this.resultArmed = false;
            this.gameState.phase = 2;
            return;
         }

         this.gameState.stage = 1;
         if(this.challengeWon) {
            this.challengeWon = false;
            this.gameState.phase = 1;
         }

         this.gameState.rowOrders[0] = 1;
      } else {
         // While ownBlastShown, which is set after strategy 5 succeeds, every key except the message
         // dismissal is ignored.
         if(this.ownBlastShown) {
            return;
         }

         switch(this.keyAction) {
         case 1:
            if(this.fieldStage == 2 && !this.skillDialogOpen) {
               this.moveSelection(2);
               return;
            }
            break;
         case 2:
            if(this.fieldStage == 2 && !this.skillDialogOpen) {
               this.moveSelection(8);
               return;
            }
            break;
         case 4:
            if(this.fieldStage == 1) {
               this.chooseFormation(4);
               return;
            }

            if(this.gameState.stage == 1) {
               if(this.fieldScroll > 0) {
                  --this.fieldScroll;
                  return;
               }
               break;
            }

            if(this.skillDialogOpen && this.strategyIndex > 0) {
               --this.strategyIndex;
               return;
            }

            if(!this.skillDialogOpen) {
               this.moveSelection(4);
               return;
            }
            break;
         case 8:
            if(this.fieldStage == 1) {
               this.chooseFormation(6);
               return;
            }

            if(this.gameState.stage == 1) {
               // fieldScroll can only step from 0 up to 1, which makes it a two-way choice.
               if(this.fieldScroll <= 0) {
                  ++this.fieldScroll;
                  return;
               }
               break;
            }

            // strategyIndex is kept between 0 and 5 while the strategy dialog is open.
            if(this.skillDialogOpen && this.strategyIndex < 5) {
               ++this.strategyIndex;
               return;
            }

            if(!this.skillDialogOpen) {
               this.moveSelection(6);
               return;
            }
            break;
         case 16:
         {
            // Confirm in fieldStage 1 moves on to mode 2 and releases the three images used in
            // mode 1.
            BattleCanvas canvas = this;
            switch(this.fieldStage) {
            case 1:
               canvas.fieldStage++;
               canvas.formationImage = null;
               canvas.backgroundImage = null;
               canvas.titleFrameImage = null;
               break;
            case 2:
               if(canvas.skillDialogOpen) {
                  canvas.skillDialogOpen = false;
                  canvas.eventPending = true;
                  byte points = canvas.gameState.strategyPoints;
                  // The skill's cost is checked against points before useStrategy is tried, so
                  // a failed attempt never reaches useStrategy without having the moves.
                  if(points < GameThread.getStrategyCost(canvas.strategyIndex)) {
                     canvas.messageText = "战术能力不够";
                  } else if(canvas.gameState.useStrategy(canvas.strategyIndex)) {
                     // The skill name is cut to its first two characters, which assumes every
                     // entry in skillNames has at least 2 characters.
                     canvas.messageText = new StringBuffer("计策[").append(GameStrings.skillNames[canvas.strategyIndex].substring(0, 2)).append("] 施用成功！").toString();
                     if(canvas.strategyIndex == 1) {
                        canvas.challengeWon = true;
                     } else if(canvas.strategyIndex == 5) {
                        // Strategy 5 clears eventPending so that no message blocks input. It also
                        // sets ownBlastShown and puts the cursor back on row 0, slot 0, at stage 1.
                        canvas.ownBlastShown = true;
                        canvas.gameState.blastCountdown = 40;
                        canvas.eventPending = false;
                        canvas.gameState.cursorRow = 0;
                        canvas.gameState.rowOrders[0] = 0;
                        canvas.gameState.stage = 1;
                     }
                  } else {
                     canvas.messageText = new StringBuffer("计策[").append(GameStrings.skillNames[canvas.strategyIndex].substring(0, 2)).append("] 施用失败！").toString();
                  }
               } else {
                  // Confirm at stage 1 moves to stage 2 only once battleOutcome has reached 0.
                  if(canvas.gameState.stage == 1 && canvas.gameState.battleOutcome == 0) {
                     canvas.gameState.stage = 2;
                     break;
                  }

                  // Slot 4 on row 0 opens the strategy dialog, but only when ownSkillState is 0.
                  // Otherwise a message is shown and the slot is reset to 0.
                  if(canvas.gameState.rowOrders[0] == 4) {
                     if(canvas.gameState.ownSkillState != 0) {
                        canvas.eventPending = true;
                        canvas.messageText = "计策使用中!";
                        canvas.gameState.rowOrders[0] = 0;
                        return;
                     }

                     canvas.skillDialogOpen = true;
                     canvas.strategyIndex = 0;
                  } else {
                     canvas.gameState.stage = 1;
                  }

                  canvas.gameState.cursorRow = 0;
               }
               return;
            }
            break;
         }
         case 32:
            // Cancel steps back from stage 2 to stage 1 only when battleOutcome is 0, and it also
            // closes any open strategy dialog.
            if(this.gameState.stage == 2 && this.gameState.battleOutcome == 0) {
               this.gameState.stage = 1;
            }

            if(this.skillDialogOpen) {
               this.skillDialogOpen = false;
               this.strategyIndex = 0;
            }
         case 3:
         case 5:
         case 6:
         case 7:
         default:
         }

      }
   }

   /**
    * Unknown ids return an empty string. Ids 4 and 100 return gameState.lastMessage, and id 8 also
    * sets phase to 1 as a side effect.
    */
   private String describeEvent(int eventId) {
      String message = "";
      switch(eventId) {
      case 2:
         message = "敌军攻打我军!";
         break;
      case 3:
         message = "敌将遁逃!";
         break;
      case 4:
         message = this.gameState.lastMessage;
         break;
      case 5:
         message = "敌方全军逃窜!";
         break;
      case 6:
         message = "敌方粮草耗竭,已全军逃窜!";
         break;
      case 7:
         message = "我军粮草耗竭,全军撤退!";
         break;
      case 8:
         message = "君主战亡!";
         this.gameState.phase = 1;
         break;
      case 9:
         message = "君主所在城市被攻占,无可退城市!";
         break;
      case 10:
         message = "退出村庄!";
         break;
      case 11:
         message = "武器购买成功!";
         break;
      case 12:
         message = "金子不足,无法购买兵器!";
         break;
      case 13:
         message = "阁下无能力购买此兵器!";
         break;
      case 14:
         message = "购买成功!";
         break;
      case 15:
         message = "当前武将毋需治疗!";
         break;
      case 16:
         message = "金子不够,无法进行治疗!";
         break;
      case 17:
         message = "武将体力恢复了";
         break;
      case 18:
         message = "无城可退，背水一战吧";
         break;
      case 19:
         message = "武将中计,无法动弹!";
         break;
      case 20:
      case 22:
         message = "战争回合结束！";
         break;
      case 21:
         message = "敌军占领我方城池!";
         break;
      case 100:
         message = this.gameState.lastMessage;
      }

      return message;
   }

    /**
     * 处理按键输入
     */
    public final void handleWarKeys() {
        // A pending event swallows exactly one key press; the key is consumed and nothing else
        // runs.
        if (eventPending) {
            eventPending = false;
            return;
        }

        // Once an action has finished, the next key reopens the command menu instead of being
        // handled as a move or selection.
        if (tacticResultShown) {
            tacticResultShown = false;
            commandBarOpen = true;
            hasPendingAction = false;
            return;
        }

        // A non-zero warMessage marks a message still on screen. Any key dismisses it, and most
        // codes also clear it and return. Some codes also advance the phase.
        switch (warMessage) {
            case 5:
            case 6:
            case 22:
                warMessage = 0;
                // Codes 5, 6 and 22 resolve the turn before phase 4 is set; the switch then
                // breaks, so the key is still handled below.
                gameState.resolveTurn();
                gameState.phase = 4;
                break;
            case 20:
            case 21:
            case 7:
            case 9:
                warMessage = 0;
                hasPendingAction = false;
                commandInProgress = true;
                if (gameState.nextStep()) {
                    message = "撤退武将 " + gameState.generalNames[gameState.actingGeneral];
                }
                return;
            case 8:
                warMessage = 0;
                gameState.phase = 1;
                return;
            case 10:
            case 11:
            case 12:
            case 13:
            // Codes 10 to 14 fall through into the 15 to 19 group. They set phase 1 and then clear
            // warMessage the same way.
            case 14:
                gameState.phase = 1;
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                warMessage = 0;
                break;
            case 4:
                warMessage = 0;
                break;
            case 2:
            case 3:
                gameState.phase = 1;
                warMessage = 0;
                return;
            case 100:
                warMessage = 0;
                gameState.phase = 1;
                return;
            default:
                break;
        }

        // The scout prompt is shown one key press after it was armed. Difficulty modes above 2 get
        // a refusal text instead of the prompt.
        if (scoutPanelShown) {
            scoutPanelShown = false;
            if (gameState.difficulty <= 2) {
                message = "请选择要侦察的武将";
            }
            else {
                message = "超级难度无法查看敌将情报";
            }
            return;
        }

        // Key codes used here are 1 up, 2 down, 4 left, 8 right, 16 fire/confirm and 32 cancel;
        // the step directions passed to moveCursor are 2, 8, 4 and 6.
        switch (keyAction) {
            case 1:
                if (movingUnit && cursorY > 0) {
                    // 移动武将：按目标地形消耗移动力
                    if (gameState.attackerMoved[activeUnitIndex] != 1) {
                        if (GameThread.classify(gameState.board[cursorY - 1][cursorX]) == 0) {
                            int step = GameThread.tileCost(gameState.board[cursorY - 1][cursorX], gameState.generalTypes[ownGeneral]);
                            logDebug("aStep:" + step + "-" + gameState.attackerMobility[activeUnitIndex]);
                            // In the menu phase each step subtracts the tile cost from the unit's
                            // move points. In the initial placement phase only the single
                            // movesLeft step is counted. With movesLeft at 0 the key is dropped.
                            if (step <= gameState.attackerMobility[activeUnitIndex]) {
                                if (commandPhase) {
                                    gameState.attackerMobility[activeUnitIndex] -= step;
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
                                cursorY--;
                                gameState.attackerY[activeUnitIndex] = cursorY;
                            }
                        }
                        logDebug("curP:" + gameState.attackerX[activeUnitIndex] + "-" + gameState.attackerY[activeUnitIndex]);
                    }
                    break;
                }
                if (tacticListOpen) {
                    selectStrategy(2);
                    break;
                }
                if (hasPendingAction || choosingScout && !scoutPanelShown || isTargeting && !tacticListOpen
                        || attacking) {
                    moveCursor(2);
                }
                return;
            case 2:
                // The bottom bound stops one row short of mapHeight, so the unit can never stand
                // on the last row.
                if (movingUnit && cursorY < gameState.mapHeight - 2) {
                    if (gameState.attackerMoved[activeUnitIndex] != 1) {
                        if (GameThread.classify(gameState.board[cursorY + 1][cursorX]) == 0) {
                            int step;
                            if ((step = GameThread.tileCost(gameState.board[cursorY + 1][cursorX], gameState.generalTypes[ownGeneral])) <= gameState.attackerMobility[activeUnitIndex]) {
                                if (commandPhase) {
                                    gameState.attackerMobility[activeUnitIndex] -= step;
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
                                else if (scrollY < gameState.mapHeight - 19) {
                                    scrollY++;
                                }
                                cursorY++;
                                gameState.attackerY[activeUnitIndex] = cursorY;
                                hasMoved = true;
                            }
                        }
                    }
                    break;
                }
                if (tacticListOpen) {
                    selectStrategy(8);
                    break;
                }
                if (hasPendingAction || choosingScout && !scoutPanelShown || isTargeting && !tacticListOpen
                        || attacking) {
                    moveCursor(8);
                }
                return;
            case 8:
                // In a yes/no dialog, right selects "no" (1) and left selects "yes" (0) rather
                // than moving anything.
                if (villageDialogOpen || healDialogOpen) {
                    dialogChoice = 1;
                    break;
                }
                // As with the bottom edge, the right bound stops at mapWidth - 2.
                if (movingUnit && cursorX < gameState.mapWidth - 2) {
                    if (gameState.attackerMoved[activeUnitIndex] != 1) {
                        if (GameThread.classify(gameState.board[cursorY][cursorX + 1]) == 0) {
                            int step;
                            if ((step = GameThread.tileCost(gameState.board[cursorY][cursorX + 1], gameState.generalTypes[ownGeneral])) <= gameState.attackerMobility[activeUnitIndex]) {
                                if (commandPhase) {
                                    gameState.attackerMobility[activeUnitIndex] -= step;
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
                                else if (scrollX < gameState.mapWidth - 15) {
                                    scrollX++;
                                }
                                cursorX++;
                                gameState.attackerX[activeUnitIndex] = cursorX;
                                hasMoved = true;
                            }
                        }
                    }
                    break;
                }
                // Outside movement, left and right go first to the command menu, then to the map
                // cursor, the plan picker and the grid picker, in that priority.
                if (commandBarOpen) {
                    moveCommandIndex(6);
                }
                else if (hasPendingAction || choosingScout && !scoutPanelShown || isTargeting && !tacticListOpen
                        || attacking) {
                    moveCursor(6);
                }
                else if (tacticListOpen) {
                    selectStrategy(6);
                }
                else if (retreatListShown) {
                    selectRetreatCity(6);
                }
                else {
                    return;
                }
                break;
            case 4:
                if (villageDialogOpen || healDialogOpen) {
                    dialogChoice = 0;
                    break;
                }
                if (movingUnit && cursorX > 0) {
                    if (gameState.attackerMoved[activeUnitIndex] != 1) {
                        if (GameThread.classify(gameState.board[cursorY][cursorX - 1]) == 0) {
                            int step;
                            if ((step = GameThread.tileCost(gameState.board[cursorY][cursorX - 1], gameState.generalTypes[ownGeneral])) <= gameState.attackerMobility[activeUnitIndex]) {
                                if (commandPhase) {
                                    gameState.attackerMobility[activeUnitIndex] -= step;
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
                                gameState.attackerX[activeUnitIndex] = cursorX;
                                hasMoved = true;
                            }
                        }
                    }
                    break;
                }
                if (commandBarOpen) {
                    moveCommandIndex(4);
                }
                else if (hasPendingAction || choosingScout && !scoutPanelShown || isTargeting && !tacticListOpen
                        || attacking) {
                    moveCursor(4);
                }
                else if (tacticListOpen) {
                    selectStrategy(4);
                }
                else if (retreatListShown) {
                    selectRetreatCity(4);
                }
                else {
                    return;
                }
                break;
            case 16:
                if (healDialogOpen) {
                    // 治疗确认：花费100并回复体力
                    if (dialogChoice == 0) {
                        gameState.armyGold -= 100;
                        gameState.generalHp[ownGeneral] += gameState.rollBonus();
                        if (gameState.generalHp[ownGeneral] > gameState.generalMaxHp[ownGeneral]
                                || gameState.generalHp[ownGeneral] < 0) {
                            gameState.generalHp[ownGeneral] = gameState.generalMaxHp[ownGeneral];
                        }
                        warMessage = 17;
                    }
                    else {
                        dialogChoice = 0;
                    }
                    hasPendingAction = true;
                    healDialogOpen = false;
                }
                else if (villageDialogOpen) {
                    // 进入村庄确认：按地形类型分别处理
                    if (dialogChoice == 0) {
                        byte terrain;
                        if ((terrain = (byte) (gameState.board[cursorY][cursorX] & 0xf)) == 4) {
                            // A full-health unit gets message 15, and a unit with less than 100
                            // money gets message 16, instead of the heal dialog.
                            if (gameState.generalHp[ownGeneral] == gameState.generalMaxHp[ownGeneral]) {
                                hasPendingAction = true;
                                warMessage = 15;
                            }
                            else if (gameState.armyGold < 100) {
                                hasPendingAction = true;
                                warMessage = 16;
                            }
                            else {
                                dialogText = "是否对武将进行治疗?";
                                healDialogOpen = true;
                            }
                        }
                        else if (terrain == 1) {
                            gameState.phase = 5;
                        }
                        else if (terrain == 3) {
                            gameState.phase = 6;
                        }
                    }
                    else {
                        dialogChoice = 0;
                        hasPendingAction = true;
                    }
                    villageDialogOpen = false;
                }
                else if (hasPendingAction) {
                    selectUnitAtCursor();
                }
                else if (commandBarOpen) {
                    commandBarOpen = false;
                    // Command 0 (move) is refused with message 19 when the unit's state is above
                    // 3.
                    if (commandIndex == 0
                            && gameState.attackerStates[activeUnitIndex] > 3) {
                        hasPendingAction = true;
                        warMessage = 19;
                    }
                    else {
                        executeAction(commandIndex);
                        commandIndex = 0;
                        commandInProgress = true;
                    }
                }
                else if (commandInProgress) {
                    if (movingUnit) {
                        gameState.attackerX[activeUnitIndex] = cursorX;
                        gameState.attackerY[activeUnitIndex] = cursorY;
                        // Bit 64 on a board cell marks it as occupied by a unit. The move command
                        // clears it with & 0x3f, and it is set again here on the final square.
                        gameState.board[cursorY][cursorX] |= 64;
                        commandInProgress = false;
                        movingUnit = false;
                        hasMoved = false;
                        if (commandPhase) {
                            byte terrain = gameState.board[cursorY][cursorX];
                            boolean isCity = (terrain &= 15) == 3 || terrain == 4
                                    || terrain == 1;
                            if (isCity) {
                                dialogText = "是否进入村庄?";
                                villageDialogOpen = true;
                            }
                            else {
                                hasPendingAction = true;
                                message = "选择武将下命令";
                            }
                            if (commandPhase) {
                                gameState.attackerMoved[activeUnitIndex] = 1;
                            }
                        }
                        else if (activeUnitIndex == gameState.attackerCount - 1) {
                            commandPhase = true;
                            activeUnitIndex = 0;
                            hasPendingAction = true;
                            movesLeft = 1;
                            gameState.phase = 1;
                            message = "选择武将下命令";
                        }
                        else {
                            commandInProgress = true;
                            movingUnit = true;
                            activeUnitIndex++;
                            placementCursorSet = false;
                            startPlacement();
                        }
                    }
                    else if (choosingScout) {
                        showGeneralInfo();
                    }
                    else if (attacking) {
                        attackTarget();
                    }
                    else if (isTargeting) {
                        applyStrategy();
                    }
                    else if (retreatListShown) {
                        if (selectedIndex == gameState.cityListCount) {
                            gameState.retreatTo((byte) 0);
                        }
                        else {
                            gameState.retreatTo(gameState.cityList[selectedIndex]);
                        }
                        selectedIndex = 0;
                        if (!retreatForced) {
                            commandInProgress = false;
                            message = "选择武将下命令";
                            hasPendingAction = true;
                        }
                        else {
                            message = "撤退武将 " + gameState.generalNames[gameState.actingGeneral];
                        }
                    }
                }
                break;
            case 32:
                if (commandInProgress) {
                    if (choosingScout) {
                        commandBarOpen = true;
                        hasPendingAction = false;
                        choosingScout = false;
                        commandInProgress = false;
                        // Cancelling restores the viewport saved when the command started. savedCursorX/savedCursorY
                        // hold the cursor view position and savedScrollX/savedScrollY hold the scroll.
                        cursorViewX = savedCursorX;
                        cursorViewY = savedCursorY;
                        scrollX = savedScrollX;
                        scrollY = savedScrollY;
                    }
                    else if (movingUnit) {
                        // 取消移动：武将回到原位
                        if (!commandPhase) {
                            gameState.attackerX[activeUnitIndex] = savedCursorX;
                            gameState.attackerY[activeUnitIndex] = savedCursorY;
                            movesLeft = 1;
                            cursorX = savedCursorX;
                            cursorY = savedCursorY;
                            cursorViewX = (byte) (cursorX - scrollX);
                            cursorViewY = (byte) (cursorY - scrollY);
                        }
                        else if (hasMoved) {
                            hasMoved = false;
                            cursorX = savedCursorX;
                            cursorY = savedCursorY;
                            // In the menu phase, cancelling after a move restores the move points
                            // that were saved in savedMobility before the move began.
                            gameState.attackerMobility[activeUnitIndex] = savedMobility;
                            gameState.attackerX[activeUnitIndex] = cursorX;
                            gameState.attackerY[activeUnitIndex] = cursorY;
                            cursorViewX = (byte) (cursorX - scrollX);
                            cursorViewY = (byte) (cursorY - scrollY);
                            commandInProgress = false;
                            movingUnit = false;
                            commandBarOpen = true;
                            hasPendingAction = false;
                            // The start square is marked occupied again because the move command
                            // cleared its bit 64.
                            gameState.board[savedCursorY][savedCursorX] |= 64;
                        }
                        else {
                            commandInProgress = false;
                            movingUnit = false;
                            commandBarOpen = true;
                            hasPendingAction = false;
                            gameState.board[savedCursorY][savedCursorX] |= 64;
                        }
                    }
                    else if (isTargeting) {
                        tacticListOpen = false;
                        strategyIndex = 0;
                        commandBarOpen = true;
                        hasPendingAction = false;
                        isTargeting = false;
                        commandInProgress = false;
                        scrollX = savedScrollX;
                        scrollY = savedScrollY;
                        cursorViewX = savedCursorX;
                        cursorViewY = savedCursorY;
                    }
                    else if (attacking) {
                        attacking = false;
                        commandBarOpen = true;
                        hasPendingAction = false;
                    }
                    else if (retreatListShown && !retreatForced && !gameState.selectionLocked) {
                        retreatListShown = false;
                        commandInProgress = false;
                        commandBarOpen = true;
                        hasPendingAction = false;
                    }
                }
                else if (commandBarOpen) {
                    commandIndex = 0;
                    commandBarOpen = false;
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
        if (GameThread.classify(gameState.board[cursorViewY + scrollY][cursorViewX + scrollX]) == 1) {
            for (byte i = 0; i < gameState.attackerCount; i++) {
                if (gameState.attackerX[i] == (byte) (cursorViewX + scrollX) && gameState.attackerY[i] == (byte) (cursorViewY + scrollY)) {
                    // Units in state 0, or in a state above 3, can be given commands; states 1 to
                    // 3 are skipped.
                    if (gameState.attackerStates[i] == 0 || gameState.attackerStates[i] > 3) {
                        hasPendingAction = false;
                        commandBarOpen = true;
                        ownGeneral = gameState.attackerUnits[i];
                        cursorX = gameState.attackerX[i];
                        cursorY = gameState.attackerY[i];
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
                // This looks for the unit under the cursor. It saves the start square in savedCursorX/savedCursorY
                // and the move points in savedMobility so that a cancel can undo the move.
                while (i < gameState.attackerCount) {
                    if (gameState.attackerX[i] == cursorViewX + scrollX && gameState.attackerY[i] == cursorViewY + scrollY) {
                        movingUnit = true;
                        ownGeneral = gameState.attackerUnits[i];
                        cursorX = (byte) (cursorViewX + scrollX);
                        cursorY = (byte) (cursorViewY + scrollY);
                        activeUnitIndex = i;
                        savedCursorX = cursorX;
                        savedCursorY = cursorY;
                        savedMobility = gameState.attackerMobility[activeUnitIndex];
                        gameState.board[cursorY][cursorX] &= 0x3f;
                        break;
                    }
                    i++;
                }
                // This check reads activeUnitIndex even when the loop found no unit, so the
                // previously active unit's flag decides the message.
                if (gameState.attackerMoved[activeUnitIndex] == 0) {
                    movingUnit = true;
                    message = "武将移动";
                }
                else {
                    message = "武将已经移动过了";
                }
                break;
            case 1:
                isTargeting = true;
                tacticListOpen = true;
                // The cursor view and scroll are saved so that cancelling a strategy or scout can
                // restore the screen.
                savedCursorX = (byte) cursorViewX;
                savedCursorY = (byte) cursorViewY;
                savedScrollX = scrollX;
                savedScrollY = scrollY;
                tacticCount = gameState.getTacticCount(ownGeneral);
                break;
            case 2:
                // Bit 16 of the link mask means an enemy is adjacent; without one the attack is
                // refused and the menu closes.
                if ((gameState.getLinks(cursorX, cursorY) & 16) == 16) {
                    attacking = true;
                    message = "选择欲攻击敌将";
                }
                else {
                    message = "邻近无敌将!";
                    hasPendingAction = true;
                    commandInProgress = false;
                }
                break;
            case 3:
                choosingScout = true;
                savedCursorX = (byte) cursorViewX;
                savedCursorY = (byte) cursorViewY;
                savedScrollX = scrollX;
                savedScrollY = scrollY;
                if (gameState.difficulty <= 2) {
                    message = "请选择要侦察的武将";
                }
                else {
                    message = "超级难度无法查看敌将情报";
                }
                break;
            case 4:
                gameState.startRetreat(ownGeneral);
                // Direction 18 means the card selection ended with a message. In that case the
                // grid closes and command selection resumes; otherwise a retreat message names the
                // unit.
                if (warMessage == 18) {
                    retreatListShown = false;
                    commandInProgress = false;
                    hasPendingAction = true;
                }
                else {
                    message = "撤退武将 " + gameState.generalNames[ownGeneral];
                }
                break;
            case 5:
                // Waiting ends this unit's input and sets phase 1.
                hasPendingAction = true;
                commandInProgress = false;
                message = "我军待机中...";
                gameState.phase = 1;
                break;
        }
    }

	public final void startPlacement() {
		logDebug("call startPlacement()");
		// The cursor and mark are seeded only on the first call; later calls only rebuild the
		// message.
		if (!this.placementCursorSet) {
			this.ownGeneral = this.gameState.attackerUnits[this.activeUnitIndex];
			this.cursorX = this.gameState.attackerX[this.activeUnitIndex];
			this.cursorY = this.gameState.attackerY[this.activeUnitIndex];
			this.savedCursorX = this.gameState.attackerX[this.activeUnitIndex];
			this.savedCursorY = this.gameState.attackerY[this.activeUnitIndex];
			// Cursor view position is the absolute unit position minus the scroll offset, so the
			// cursor lands on the active unit without changing the scroll.
			this.cursorViewX = (byte) (this.cursorX - this.scrollX);
			this.cursorViewY = (byte) (this.cursorY - this.scrollY);
			this.commandInProgress = true;
			this.movingUnit = true;
			// Keeps only the low six bits of the unit's own cell, clearing the top two flag bits
			// before the position is picked.
			this.gameState.board[this.cursorY][this.cursorX] &= 0x3f;
			this.movesLeft = 1;
			this.placementCursorSet = true;
		}
		this.message = new StringBuffer("初始位置(敌:").append(GameStrings.sideDirections[this.gameState.enemyPrefix])
				.append(GameStrings.verticalDirections[this.gameState.enemySuffix]).append(")").toString();
	}

	private void showGeneralInfo() {
		byte unitIndex;
		if (this.gameState.difficulty <= 2
				&& GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
			for (unitIndex = 0; unitIndex < this.gameState.defenderCount; unitIndex++) {
				if ((this.gameState.defenderStates[unitIndex] <= 0 || this.gameState.defenderStates[unitIndex] > 3)
						&& this.gameState.defenderX[unitIndex] == (byte) (this.cursorViewX + this.scrollX)
						&& this.gameState.defenderY[unitIndex] == (byte) (this.cursorViewY + this.scrollY)) {
					this.enemyGeneral = this.gameState.defenderUnits[unitIndex];
					this.images[9] = null;
					this.images[9] = loadAvatar(this.enemyGeneral);
					this.scoutPanelShown = true;
					this.message = "武将信息";
					return;
				}
			}
		} else if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 1) {
			for (unitIndex = 0; unitIndex < this.gameState.attackerCount; unitIndex++) {
				if (this.gameState.attackerX[unitIndex] == (byte) (this.cursorViewX + this.scrollX)
						&& this.gameState.attackerY[unitIndex] == (byte) (this.cursorViewY + this.scrollY)) {
					this.enemyGeneral = this.gameState.attackerUnits[unitIndex];
					this.images[9] = null;
					this.images[9] = loadAvatar(this.enemyGeneral);
					this.scoutPanelShown = true;
					this.message = "武将信息";
					return;
				}
			}
		}
	}

	private void applyStrategy() {
		byte enemyIndex;
		// First confirm: checks the mobility cost and records the cursor and scroll as the mark;
		// the second confirm takes the other branches and applies the strategy.
		if (this.tacticListOpen) {
			byte cost;
			if ((cost = GameThread.getTacticCost(this.strategyIndex)) > this.gameState.attackerMobility[this.activeUnitIndex]) {
				this.message = "机动力不足";
				this.tacticListOpen = false;
				this.isTargeting = false;
				this.strategyIndex = 0;
				this.commandInProgress = false;
				this.hasPendingAction = true;
			} else {
				this.tacticListOpen = false;
				this.savedCursorX = (byte) this.cursorViewX;
				this.savedCursorY = (byte) this.cursorViewY;
				this.savedScrollX = this.scrollX;
				this.savedScrollY = this.scrollY;
				this.message = "选择计策实施地点";
			}
		} else if (this.strategyIndex != 15) {
			if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
				for (enemyIndex = 0; enemyIndex < this.gameState.defenderCount; enemyIndex++) {
					if ((this.gameState.defenderStates[enemyIndex] <= 0 || this.gameState.defenderStates[enemyIndex] > 3)
							&& this.gameState.defenderX[enemyIndex] == (byte) (this.cursorViewX + this.scrollX)
							&& this.gameState.defenderY[enemyIndex] == (byte) (this.cursorViewY + this.scrollY)) {
						if (this.gameState.canUseTactic(this.activeUnitIndex, enemyIndex, this.strategyIndex, true)) {
							this.tacticResultShown = true;
							this.images[9] = null;
							this.images[9] = loadLibImage(this.strategyIndex + 33);
							this.enemyGeneral = this.gameState.defenderUnits[enemyIndex];
							byte rate = this.gameState.calcHitRate(this.ownGeneral, this.enemyGeneral, this.strategyIndex);
							// Succeeds when a random value mod 100 is below the hit rate, so a
							// rate of 100 or more always succeeds. This assumes nextRandom() is
							// non-negative, since Java's % keeps the sign of a negative dividend.
							if (this.gameState.nextRandom() % 100 < rate) {
								int effect = this.gameState.applyTacticEffect(this.ownGeneral, this.enemyGeneral, this.strategyIndex, enemyIndex, true);
								// Experience gains a third of the effect and wisdom a hundredth;
								// for example, an effect of 250 gives 83 experience and 2 wisdom.
								this.gameState.addExperience(this.ownGeneral, effect / 3);
								this.gameState.addIntellect(this.ownGeneral, (byte) (effect / 100));
							} else {
								this.gameState.lastMessage = "计策实施失败!";
							}
							this.gameState.attackerMobility[this.activeUnitIndex] -= GameThread.getTacticCost(this.strategyIndex);
							this.isTargeting = false;
							this.commandInProgress = false;
							this.hasPendingAction = true;
						} else {
							this.message = "此地无法使用该计策";
							this.isTargeting = false;
							this.commandInProgress = false;
							this.hasPendingAction = true;
							this.strategyIndex = 0;
						}
					}
				}
			}
		} else if (this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] == 5
				|| this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] >= 7
				&& this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] <= 12) {
			// With less than 100 card value nothing happens and targeting stays active.
			if (this.gameState.generalSoldiers[this.ownGeneral] >= 100) {
				this.tacticResultShown = true;
				this.gameState.attackerMobility[this.activeUnitIndex] -= GameThread.getTacticCost(this.strategyIndex);
				this.images[9] = null;
				this.images[9] = loadLibImage(this.strategyIndex + 33);
				this.gameState.lastMessage = "奇门遁甲施展完毕";
				this.isTargeting = false;
				this.strategyIndex = 0;
				this.commandInProgress = false;
				this.hasPendingAction = true;
				this.gameState.generalSoldiers[this.ownGeneral] -= 100;
				this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] |= 0x20;
			}
		}
	}

	private void attackTarget() {
		// Valid only when the target cell classifies as an enemy one step from the unit, left,
		// right, up or down.
		if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) != 2 ||
			Math.abs(this.cursorX - this.scrollX - this.cursorViewX) + Math.abs(this.cursorY - this.scrollY - this.cursorViewY) != 1) {
			this.message = "攻击无效!";
			this.attacking = false;
			this.commandInProgress = false;
			this.hasPendingAction = true;
		} else if (this.gameState.attackerMobility[this.activeUnitIndex] < 2) {
			this.message = "机动力不足";
			this.attacking = false;
			this.commandInProgress = false;
			this.hasPendingAction = true;
		} else {
			for (byte defenderIndex = 0; defenderIndex < this.gameState.defenderCount; defenderIndex++) {
				// Defenders whose state is 1 to 3 are skipped, as are defenders on other cells;
				// the same state test is used in showGeneralInfo, applyStrategy and moveCursor.
				if ((this.gameState.defenderStates[defenderIndex] > 0 && this.gameState.defenderStates[defenderIndex] <= 3)
						|| this.gameState.defenderX[defenderIndex] != (byte) (this.cursorViewX + this.scrollX)
						|| this.gameState.defenderY[defenderIndex] != (byte) (this.cursorViewY + this.scrollY)) {
					continue;
				}
				this.enemyGeneral = this.gameState.defenderUnits[defenderIndex];
				this.gameState.attackerMobility[this.activeUnitIndex] -= (byte) (2);
				// Only the low four bits of the target cell are passed on.
				this.gameState.battleTerrain = (byte) (this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] & 0x0f);
				this.gameState.actingGeneral = this.ownGeneral;
				this.gameState.targetGeneral = this.enemyGeneral;
				// Phase 2 hands the fight to the game thread; the flags stay set because this
				// method returns at once.
				this.gameState.phase = (byte) (2);
				return;
			}
			// no enemy unit on the target cell
			this.attacking = false;
			this.commandInProgress = false;
			this.hasPendingAction = true;
		}
	}

	/**
	 * Column wraps around through 0 to 5.
	 */
	private void moveCommandIndex(int key) {
		switch (key) {
			case 4:
				if (this.commandIndex > 0) {
					this.commandIndex = (byte) (this.commandIndex - 1);
				} else {
					this.commandIndex = (byte) (5);
				}
				return;
			case 6:
				if (this.commandIndex < 5) {
					this.commandIndex = (byte) (this.commandIndex + 1);
				} else {
					this.commandIndex = (byte) (0);
				}
				return;
			default:
				return;
		}
	}

	private void moveCursor(int key) {
		byte unit;
		switch (key) {
			case 4:
				if (this.cursorViewX > 0) {
					this.cursorViewX--;
					break;
				}
				if (this.scrollX > 0) {
					this.scrollX = (byte) (this.scrollX - 1);
				}
				break;
			case 6:
				// The view is 15 columns (0 to 14) by 19 rows (0 to 18); past the edge the map
				// scrolls instead, until the scroll reaches the map size minus the view size.
				if (this.cursorViewX < 14) {
					this.cursorViewX++;
					break;
				}
				if (this.scrollX < this.gameState.mapWidth - 15) {
					this.scrollX = (byte) (this.scrollX + 1);
				}
				break;
			// Key 8 moves down and key 2 moves up; row indices grow downward.
			case 8:
				if (this.cursorViewY < 18) {
					this.cursorViewY++;
					break;
				}
				if (this.scrollY < this.gameState.mapHeight - 19) {
					this.scrollY = (byte) (this.scrollY + 1);
				}
				break;
			case 2:
				if (this.cursorViewY > 0) {
					this.cursorViewY--;
					break;
				}
				if (this.scrollY > 0) {
					this.scrollY = (byte) (this.scrollY - 1);
				}
				break;
		}
		// Each cursor move recomputes the status line so it describes the new cell.
		if (this.isTargeting) {
			boolean showAccept = false;
			if (this.strategyIndex != 15) {
				if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
					for (unit = 0; unit < this.gameState.defenderCount; unit++) {
						if ((this.gameState.defenderStates[unit] > 0 && this.gameState.defenderStates[unit] <= 3)
								|| this.gameState.defenderX[unit] != (byte) (this.cursorViewX + this.scrollX)
								|| this.gameState.defenderY[unit] != (byte) (this.cursorViewY + this.scrollY))
							continue;
						if (this.gameState.canUseTactic(this.activeUnitIndex, unit, this.strategyIndex, true)) {
							showAccept = true;
							break;
						}
					}
				}
			} else if (this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] == 5
					|| this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] >= 7
					&& this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX] <= 12) {
				showAccept = true;
			}
			if (showAccept) {
				this.message = "当前计策可以使用";
			} else {
				this.message = "选择计策实施地点";
			}
		} else {
			if (this.choosingScout) {
				// Modes above 2 never allow scouting enemy generals.
				if (this.gameState.difficulty <= 2) {
					this.message = "请选择要侦察的武将";
				} else {
					this.message = "超级难度无法查看敌将情报";
				}
			} else {
				if (this.attacking) {
					this.message = "选择欲攻击敌将";
				} else {
					if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 1) {
						for (unit = 0; unit < this.gameState.attackerCount; unit++) {
							if (this.gameState.attackerX[unit] == (byte) (this.cursorViewX + this.scrollX)
									&& this.gameState.attackerY[unit] == (byte) (this.cursorViewY + this.scrollY)
									&& (this.gameState.attackerStates[unit] == 0
									|| this.gameState.attackerStates[unit] > 3)) {
								this.message = new StringBuffer("").append(this.gameState.generalNames[this.gameState.attackerUnits[unit]]).append("队 机动力：").append(this.gameState.attackerMobility[unit]).toString();
								break;
							}
						}
					} else {
						if (GameThread.classify(this.gameState.board[this.cursorViewY + this.scrollY][this.cursorViewX + this.scrollX]) == 2) {
							this.message = "敌将!";
						} else {
							this.message = "选择武将下命令";
						}
					}
				}
			}
		}
	}

	private void selectStrategy(int key) {
		switch (key) {
			case 4:
				this.strategyIndex = (byte) (this.strategyIndex - 1);
				if (this.strategyIndex < 0) {
					this.strategyIndex = (byte) (this.strategyIndex + 1);
				}
				break;
			case 6:
				this.strategyIndex = (byte) (this.strategyIndex + 1);
				// tacticCount acts as the number of available strategies; the index is clamped to 0
				// .. tacticCount-1 rather than wrapping.
				if (this.strategyIndex > this.tacticCount - 1) {
					this.strategyIndex = (byte) (this.strategyIndex - 1);
				}
				break;
		}
	}

	private void selectRetreatCity(int key) {
		logDebug("go to selCity");
		switch (key) {
			case 4:
				this.selectedIndex = (byte) (this.selectedIndex - 1);
				if (this.selectedIndex < 0) {
					this.selectedIndex = (byte) (0);
				}
				break;
			case 6:
				this.selectedIndex = (byte) (this.selectedIndex + 1);
				// Moving right may step one past the last slot, to cityListCount, unless the attacker's
				// cooldown is exactly 100.
				if (this.selectedIndex >= this.gameState.cityListCount) {
					if (this.gameState.generalLoyalty[this.gameState.actingGeneral] != 100) {
						this.selectedIndex = this.gameState.cityListCount;
					} else {
						this.selectedIndex = (byte) (this.selectedIndex - 1);
					}
				}
				break;
		}
	}

	private void handleTradeKeys() {
		switch (this.keyAction) {
			case 1:
				if (this.choosingTrade || this.confirming) {
					break;
				}
				// A digit change that would push the amount above the selected stat is undone
				// immediately. The digit itself wraps 9 to 0 and 0 to 9.
				incrementDigit(this.digits, this.digitPos);
				if (exceeds(this.inputLimits[this.selectedIndex], this.digits)) {
					decrementDigit(this.digits, this.digitPos);
				}
				break;
			case 2:
				if (this.choosingTrade || this.confirming) {
					break;
				}
				decrementDigit(this.digits, this.digitPos);
				if (exceeds(this.inputLimits[this.selectedIndex], this.digits)) {
					incrementDigit(this.digits, this.digitPos);
				}
				break;
			case 4:
				if (this.choosingTrade) {
					// Once the battle is over, left and right toggle selectedIndex between 0 and
					// 1.
					this.selectedIndex = (byte) (this.selectedIndex ^ 1);
					break;
				}
				if (this.confirming) {
					this.choice = (byte) (1 ^ this.choice);
				} else {
					// Key 4 moves to a higher digit position and key 8 to a lower one, clamped to
					// 0 to 3.
					this.digitPos = increaseStep(this.digitPos);
				}
				break;
			case 8:
				if (this.choosingTrade) {
					this.selectedIndex = (byte) (this.selectedIndex ^ 1);
					break;
				}
				if (this.confirming) {
					this.choice = (byte) (1 ^ this.choice);
				} else {
					this.digitPos = decreaseStep(this.digitPos);
				}
				break;
			case 16:
				if (this.choosingTrade) {
					this.choosingTrade = false;
					break;
				}
				if (!this.confirming) {
					this.confirming = true;
					break;
				}
				if (this.warningShown) {
					this.warningShown = false;
					this.confirming = false;
					return;
				}
				if (this.choice == 0) {
					short cost;
					if ((cost = digitsToValue(this.digits)) == 0) {
						this.warningShown = true;
						break;
					}
					if (this.selectedIndex == 0) {
						// The trade is lossy in both directions. Option 0 gives 4/3 of the amount,
						// so 300 gives 400. Option 1 gives 3/4, so 300 gives 225. Integer division
						// truncates: 100 gives 133 and 75 respectively.
						this.tradeAmount = (cost << 2) / 3;
						if (this.fromVillage) {
							this.gameState.armyGold -= cost;
							this.gameState.armyFood += (short) this.tradeAmount;
						} else {
							this.gameState.cityGold[this.gameState.currentCity] -= cost;
							this.gameState.cityFood[this.gameState.currentCity] += (short) this.tradeAmount;
						}
					} else {
						this.tradeAmount = 3 * cost / 4;
						if (this.fromVillage) {
							this.gameState.armyFood -= cost;
							this.gameState.armyGold += (short) this.tradeAmount;
						} else {
							this.gameState.cityFood[this.gameState.currentCity] -= cost;
							this.gameState.cityGold[this.gameState.currentCity] += (short) this.tradeAmount;
						}
					}
				}
				// The alternate mode trades the armyGold and ammo pools and reports through the
				// phase; otherwise the current city's values change and chooseAction reports the
				// choice.
				if (this.fromVillage) {
					this.gameState.phase = (byte) (this.choice + 1);
				} else {
					this.gameState.chooseAction(this.choice);
				}
				break;
			// Cancel always reports choice 1, skipping the trade.
			case 32:
				if (this.fromVillage) {
					this.gameState.phase = (byte) (2);
				} else {
					this.gameState.chooseAction(1);
				}
				break;
		}
	}

	private static void incrementDigit(byte[] digits, byte pos) {
		if (digits[pos] < 9) {
			digits[pos] = (byte) (digits[pos] + 1);
		} else {
			digits[pos] = 0;
		}
	}

	private static void decrementDigit(byte[] digits, byte pos) {
		if (digits[pos] > 0) {
			digits[pos] = (byte) (digits[pos] - 1);
		} else {
			digits[pos] = 9;
		}
	}

	/**
	 * Compares the four-digit value against the limit; a four-digit entry of up to 9999 fits in a
	 * short.
	 */
	private boolean exceeds(int limit, byte[] digits) {
		short value;
		if ((value = digitsToValue(digits)) > limit) {
			return true;
		}
		return false;
	}

	private static short digitsToValue(byte[] digits) {
		// Digit 0 is the ones digit; for example, {5,2,0,1} gives 1025.
		return (short) (digits[3] * 1000 + digits[2] * 100 + digits[1] * 10 + digits[0]);
	}

	private static byte increaseStep(byte step) {
		if (step < 3) {
			step = (byte) (step + 1);
		}
		return step;
	}

	private static byte decreaseStep(byte step) {
		if (step > 0) {
			step = (byte) (step - 1);
		}
		return step;
	}

	/**
	 * Splits a value into its four decimal digits, lowest first: 1234 gives {4,3,2,1}.
	 */
	private static byte[] valueToDigits(short value) {
		byte[] result;
		(result = new byte[4])[3] = (byte) (value / 1000);
		result[2] = (byte) (value / 100 % 10);
		result[1] = (byte) (value / 10 % 10);
		result[0] = (byte) (value % 10);
		return result;
	}

	private void updateStatusText() {
		String text;
		if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {
			text = "城池: " + this.gameState.cityNames[this.cityGrid[this.mapCursorY][this.mapCursorX]];
			if (this.gameState.owner[this.cityGrid[this.mapCursorY][this.mapCursorX]] > 0) {
				text += " 君主:" + this.gameState.generalNames[this.gameState.owner[this.cityGrid[this.mapCursorY][this.mapCursorX]]];
			}
			if(this.gameState.isAllied(
					this.gameState.cityForce[this.cityGrid[this.mapCursorY][this.mapCursorX]]
			)) {
				text += ("(盟)");
			}
		} else {
			if (this.gameState.currentCommand != 1 && this.gameState.currentCommand != 20  && this.gameState.currentCommand != 12  && this.gameState.currentCommand != 21) {
				if (this.gameState.currentCommand == 22) {
					text = GameStrings.selectSuccessorPrompt;
				} else if (this.gameState.currentCommand == 3) {
					text = "欲攻打何城?";
				} else if(this.gameState.currentCommand == 4) {
					text = "请选择侦查的城池";
				}else if (this.gameState.currentCommand == 111) {
					text = GameStrings.selectEmptyCityPrompt;
				} else {
					text = "对何州郡下令";
				}
			} else {
				text = "请选择目的城池";
			}
		}
		this.message = text;
	}

	private void drawDate(Graphics graphics) {
		this.displayText = (String.valueOf(String.valueOf(this.gameState.year)) +
				"年" + String.valueOf(this.gameState.month % 13) +
				"月");
		
		drawCenteredText(graphics, this.displayText);
		this.displayText = null;
	}

	private void drawCenteredPanel(Graphics graphics, String text) {
		if (this.backImage == null) {
			this.backImage = loadLibImage(20);
		}
		// Anchor 17 is HCENTER|TOP, which centres the panel horizontally on the screen.
		graphics.drawImage(this.backImage, this.screenWidth >> 1, 70, 17);
		graphics.setColor(16777215);
		drawWrappedText(graphics, text, 50, 85, 150, 100);
	}

	private void drawDialog(Graphics graphics, String text) {
		if (this.backImage == null) {
			this.backImage = loadLibImage(20);
		}
		if (this.buttonImage == null) {
			this.buttonImage = loadLibImage(14);
		}
		graphics.setColor(16777215);
		graphics.drawImage(this.backImage, this.screenWidth >> 1, 70, 17);
		drawWrappedText(graphics, text, 50, 85, 150, 100);

		// The arrow steps 50 pixels per dialogChoice, so it lines up with the two buttons drawn at
		// x 76 and 126.
		graphics.drawImage(this.arrowImage, 65 + 50 * this.dialogChoice, 135, 0);
		graphics.drawRegion(this.buttonImage, 0, 0, 29, 17, 0, 76, 130, 20);
		graphics.drawRegion(this.buttonImage, 29, 0, 29, 17, 0, 126, 130, 20);
	}

	private void drawCenteredText(Graphics graphics, String text) {
		graphics.setColor(16275794);
		graphics.drawString(text, this.screenWidth >> 1, 1, 17);
	}

	public final void locateSelectedCity() {
		if(this.gameState.currentCommand!=4||this.mapCursorX==0){
			// The break leaves only the column loop, so if the city appears more than once the
			// last match in scan order wins. In the scouting phase a cursor already placed off
			// column 0 is left where it is.
			for (byte i = 0; i < 34; i = (byte) (i + 1)) {
				for (byte col = 0; col < 29; col = (byte) (col + 1)) {
					if (this.cityGrid[i][col] == this.gameState.currentCity) {
						this.mapCursorX = col;
						this.mapCursorY = i;
						break;
					}
				}
			}
		}
	}

	private void applySpecialValues(short id) {
		if (id == 5) {
			this.gameState.cityShopTable[15] = 4;
			return;
		}
		if (id == 6) {
			this.gameState.cityShopTable[4] = 3;
			return;
		}
		if (id == 26) {
			this.gameState.cityShopTable[13] = 6;
		}
	}

	public final void setCityUnguarded() {
		this.cityUnguarded = true;
	}

	private static void pause(int i) {
		try {
			Thread.sleep(500L);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void setMessage(String text) {
		this.message = text;
	}

	private void handleMapKeys() {
		// A pending message absorbs the next key press, so the player must acknowledge it before
		// the cursor moves again.
		if (this.eventPending) {
			this.eventPending = false;
			this.gameState.phase = 1;
		} else {
			// keyAction holds one bit code per key: 1 up, 2 down, 4 left, 8 right, 16 select and
			// 32 back. Rows are tracked in mapCursorY and columns in mapCursorX.
			switch (this.keyAction) {
			case 1:
				if (this.mapCursorY > 2) {
					this.mapCursorY = (byte) (this.mapCursorY - 1);
				}
				break;
			case 2:
				if (this.mapCursorY < 33) {
					this.mapCursorY = (byte) (this.mapCursorY + 1);
				}
				break;
			case 4:
				if (this.mapCursorX > 0) {
					this.mapCursorX = (byte) (this.mapCursorX - 1);
				}
				break;
			case 8:
				if (this.mapCursorX < 28) {
					this.mapCursorX = (byte) (this.mapCursorX + 1);
				}
				break;
			case 16:
				// currentCommand decides which city may be picked. In phase 0 it is one of the active
				// ruler's own cities. In 1 and 12 it is another city with the same owner that
				// passes GameThread.isNeighbor. In 20 and 21 it is an owned city of a different
				// ruler. In 22 it is one's own city to set as the current city. In 3 it is a
				// neighbouring enemy city that is not chosen. In 4 it is any city. In 111 it is an
				// unowned city.
				switch (this.gameState.currentCommand) {
				case 0:
					// A cityGrid value above zero is a city id, and zero means no city, so
					// every branch checks this before indexing owner.
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0 
							&& this.gameState.rulerGenerals[this.gameState.playerForce] == this.gameState.owner[this.cityGrid[this.mapCursorY][this.mapCursorX]] ) {
						byte index = this.cityGrid[this.mapCursorY][this.mapCursorX];
						this.gameState.selectTarget(index, 0);
						return;
					}
					break;
				case 1:
				case 12:
				{
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {
						final byte city = this.cityGrid[this.mapCursorY][this.mapCursorX];
						if ( this.gameState.currentCity != city) {
							if( this.gameState.owner[this.gameState.currentCity] == this.gameState.owner[city] 
									&& GameThread.isNeighbor(this.gameState.currentCity ,city)) {
								this.gameState.selectTarget(city, 0);
							}
						}
						return;
					} 
				}
					break;
				case 20:
				case 21:
				{
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {
						final byte city = this.cityGrid[this.mapCursorY][this.mapCursorX];
						logDebug("objCity:" + city);
						if( this.gameState.owner[city]>0
								&& this.gameState.owner[this.gameState.currentCity] != this.gameState.owner[city]
								) {
							this.gameState.selectTarget(city, 0);
						}
						return;
					} 
				}
					break;
				case 22:
				{
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {
						final byte city = this.cityGrid[this.mapCursorY][this.mapCursorX];
						if( this.gameState.owner[city] == this.gameState.rulerGenerals[this.gameState.playerForce] ) {
							this.gameState.currentCity = city;
							this.gameState.phase = 1;
							return;
						}
					}
				}
					break;
				case 3:
				{
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {
						final byte city = this.cityGrid[this.mapCursorY][this.mapCursorX];
						if( this.gameState.owner[this.gameState.currentCity] != this.gameState.owner[city]
								&& this.gameState.isNeighbor(this.gameState.currentCity,city)
								&& !this.gameState.isAllied(this.gameState.cityForce[city])
								) {
							this.gameState.selectTarget(city, 0);
						}
						return;
					} 
				}
					break;
				case 4:
				{
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {

						final byte city = this.cityGrid[this.mapCursorY][this.mapCursorX];
						this.gameState.selectTarget(city, 0);
						return;
					}
				}
					break;
				case 111:{
					if (this.cityGrid[this.mapCursorY][this.mapCursorX] > 0) {
						final byte city = this.cityGrid[this.mapCursorY][this.mapCursorX];
						if(this.gameState.owner[city] == 0) {
							this.gameState.spawnGroup(this.cityGrid[this.mapCursorY][this.mapCursorX]);
							this.gameState.currentCommand = 0;
							this.gameState.startGame((byte) 8);
							return;
						} else {
							// Choosing an occupied city while picking a capital only queues a
							// message; nothing is spawned.
							this.eventPending = true;
							messageText = "请选择空城!";
						}
					}
				}
					break;
				default:
					break;
				}
				break;
			case 32:
				if(this.gameState.currentCommand == 111) {
					this.titlePage = 0;
					this.setScreen((byte)1);
				}else {
					this.gameState.selectTarget((byte)1, 1);
				}
				break;
			default:
				break;
			}

			// Branches that finish with return skip this refresh, so the status text updates only
			// after plain moves or rejected picks.
			this.updateStatusText();
		}
	}

	public final void clearKeyState(byte key) {
		this.keyAction = 0;
	}

	public final int getKeyState() {
		return this.keyAction;
	}

	private synchronized Image loadLibImage(int id)
	{
		logDebug(new StringBuffer("*****\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01\uff01createImage:lib").append(id).append("jg").toString());
		Image image = null;
		byte[] data = (byte[])null;
		int length = 0;
		InputStream in = null;
		String path = new StringBuffer("/lib").append(id).append(".jg").toString();

		try
		{
			in = getClass().getResourceAsStream(path);
			data = new byte[length = in.available()];

			length = in.read(data);
			in.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Restore the PNG signature and IHDR chunk header stripped from the resource
		data[0] = -119; data[1] = 80; data[2] = 78; data[3] = 71;
		data[4] = 13; data[5] = 10; data[6] = 26; data[7] = 10;
		
		data[8] = 0; data[9] = 0; data[10] = 0; data[11] = 13;
		
		data[12] = 73; data[13] = 72; data[14] = 68; data[15] = 82;
		
		try
		{
			// The decode length is the count actually read, not the array size, so a short read
			// decodes only the bytes present.
			image = Image.createImage(data, 0, length);
		}
		catch (Exception e)
		{
		}
		return image;
	}

	private Image loadAvatar(short id)
	{
		// Ids above 228 belong to custom generals and map through customPortraits starting at 229. For
		// example, id 230 reads customPortraits[1].
		if(id>228){
			id = this.gameState.customPortraits[id - 229];
		}
		return loadPngImage(id);
	}

	private Image loadPngImage(short id){
		Image image = null;

		String path = new StringBuffer("/").append(id).append(".png").toString();
		try
		{
			image = Image.createImage(path);
		}
		catch (Exception e) {
			logDebug(new StringBuffer("Load avatar2 error - ").append(id).toString());
		}

		return image;
	}
	
	/**
	 * Debug output is printed only while debugEnabled is set.
	 */
	private void logDebug(String msg) {
		if(this.debugEnabled) {
			System.out.println(msg);
		}
	}

	/**
	 * This draws a 12 by 11 marker: a light outline with the palette colour inset one pixel inside
	 * it.
	 */
	private void drawForceMarker(Graphics graphics, byte colorIndex, int left, int top) {
		graphics.setColor(16579836);
		graphics.fillRect(left + 3, top, 6, 3);
		graphics.fillRect(left, top + 3, 12, 8);
		graphics.setColor(colorPalette[colorIndex]);
		graphics.fillRect(left + 4, top + 1, 4, 2);
		graphics.fillRect(left + 1, top + 4, 10, 6);
		graphics.setColor(16777215);
	}

	private void drawMapScreen(Graphics graphics) {
		// While another group is acting, the status line shows that ruler's name instead of the
		// cursor text.
		if((this.gameState.actingForce != this.gameState.playerForce)) {
			final String str = new StringBuffer(String.valueOf(this.gameState.generalNames[this.gameState.rulerGenerals[this.gameState.actingForce]])).append(" 战略中.....").toString();
			this.message = str;
		}
		graphics.drawImage(this.images[0], 0, 0, 20);
		if ((this.gameState.currentCommand ) == 4) {
			this.drawCenteredText(graphics, GameStrings.actionsByCategory[3][3]);
		} else if (((this.gameState.currentCommand) == 111) || ((this.gameState.currentCommand ) == 112)) {
			this.drawCenteredText(graphics, "选城建都");
		} else {
			this.drawDate(graphics);
		}

		// Each grid cell is 8 pixels square, so shifting by 3 turns row and column into pixel
		// positions.
		for (byte row = 0; row < 34; row = (byte) (row + 1)) {
			for (byte col = 0; col < 29; col = (byte) (col + 1)) {
				if (this.cityGrid[row][col] > 0) {
					if (this.gameState.owner[this.cityGrid[row][col]] > 0) {
						// The cell colour comes from the forceColors entry of the group whose base
						// value owns the city; unowned cities use palette entry 0.
						for(byte group=1;group<9;group++) {
							if(this.gameState.owner[this.cityGrid[row][col]] == this.gameState.rulerGenerals[group]){
								drawForceMarker(graphics, this.gameState.forceColors[group], col << 3, row << 3);
							}
						}
					}else{
						drawForceMarker(graphics, (byte)0, col << 3, row << 3);
					}
				} 
			}
		}

		drawMessage(graphics);

		// The cursor is drawn only while the active group is the one acting, or while picking a
		// capital in phase 112.
		if ((this.gameState.actingForce == this.gameState.playerForce)
				|| (this.gameState.currentCommand ) == 112){
			graphics.drawImage(this.images[1], (this.mapCursorX*8) + 4,
					(this.mapCursorY*8) + 4, 20);
		}
	}

	private void drawMessage(Graphics g) {
		g.setColor(0);
		// Anchor 33 is HCENTER|BOTTOM, which places the message just above the bottom edge.
		g.drawString(message, this.screenWidth >> 1,
				this.screenHeight - 2, 33);
	}

	private void drawWrappedText(Graphics graphics, String text, int x, int y, int width, int height) {
		// Text is laid out on a fixed grid. lineChars is characters per line, visibleLines is visible lines,
		// totalLines is total lines and scrollLine is the first line shown. For example, a width of 150
		// with a 12-pixel glyph gives 12 characters per line, and a height of 100 with 16-pixel
		// lines gives 6 lines; a 30-character text then needs (30 - 1) / 12 + 1 = 3 lines.
		graphics.setClip(x, y, width, height);
		this.lineChars = width / this.columnGap;
		this.visibleLines = height / this.lineHeight;
		this.totalLines = (text.length() - 1) / this.lineChars + 1;
		int end;
		// The last visible line is capped at the total line count, so a short text is never read
		// past its end.
		if ((end = this.scrollLine + this.visibleLines) > this.totalLines) {
			end = this.totalLines;
		}
		for (int i = this.scrollLine; i < end; i++) {
			int start = i * this.lineChars;
			int stop = start + this.lineChars;
			// The final line may be shorter than lineChars, so its substring end is clamped to the text
			// length.
			if (stop > text.length()) {
				stop = text.length();
			}
			graphics.drawString(text.substring(start, stop),
					this.screenWidth >> 1,
					y + this.lineHeight * ((i - this.scrollLine) % this.visibleLines),
					17);
		}
		// The clip is restored to the full screen so the scroll arrows and anything drawn later
		// are not cut off by the text box.
		graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
		// Scroll arrows appear only when the text has more lines than fit: the upper one once
		// scrolled down, the lower one while lines remain below.
		if (this.totalLines > this.visibleLines) {
			if (this.arrowImage == null) {
				this.arrowImage = loadLibImage(109);
			}
			if (this.scrollLine > 0) {
				graphics.drawRegion(this.arrowImage, 0, 0, 6, 8, 6,
						this.screenWidth >> 1, 20, 17);
			}
			if (end < this.totalLines) {
				graphics.drawRegion(this.arrowImage, 0, 0, 6, 8, 5,
						this.screenWidth >> 1, this.screenHeight - 20, 33);
			}
		}
	}

	private void playMusic(int id) {
		// musicTrack records the track now playing and is reset to 0 when the music stops.
		this.musicTrack = (byte)id;
		String path = new StringBuffer("/").append(this.musicTrack).append(".mid").toString();
		try {
			this.musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");		
			this.musicPlayer.realize();
			setMusicVolume(this.musicVolume);
			this.musicPlayer.setLoopCount(10);
			this.musicPlayer.start();
			System.gc();
		} catch (Exception e) {
			logDebug(new StringBuffer("music error:").append(e.toString()).toString());
		}
	}

	private void stopMusic() {
		try {
			this.musicPlayer.stop();
			this.musicPlayer.close();
			this.musicPlayer = null;
			this.musicTrack = 0;
		} catch (MediaException e) {
			logDebug(new StringBuffer("close Music error:").append(e.toString()).toString());
		}
	}

	private void setMusicVolume(byte level) {
		if (this.musicPlayer != null && this.musicPlayer.getState() > 0) {
			this.volumeControl = (VolumeControl)((Controllable)this.musicPlayer).getControl("VolumeControl");
			// The volume level maps linearly onto the player's 0 to 100 scale; for example, level
			// 2 gives 10 + 2 * 20 = 50.
			this.volumeControl.setLevel(10 + level * 20);
		}
	}

	private void loadAboutText() {
		final byte[] data = this.gameState.readFile("/lib202.jg");
		this.aboutBytes = new byte[data.length];
		// Decode each byte against a fixed-seed random stream
		Random random = new Random(88);
		for (int i = 0; i < data.length; i++) {
			data[i] = GameThread.xorByte(data[i], random);
			this.aboutBytes[i] = data[i];
		}
	}

	private void initFont(Graphics graphics, byte id) {
		this.font = Font.getFont(0, 0, 8);
		this.font = Font.getFont(0, 0, 8);
		graphics.setFont(this.font);
		// The width of one CJK glyph is used as the fixed cell width, because the wrapped texts
		// are laid out one full-width character per cell.
		this.columnGap = this.font.charWidth('爱');
		this.lineHeight = this.font.getHeight();
	}

	public static void logException(Exception ex) {
		ex.toString();
	}

	public final void commandAction(Command command, Displayable displayable) {
		if (command == this.okCommand) {
			if (displayable == null) {
				this.userField.getString();
			} else if (displayable == null) {
				this.passField.getString();
			} else if (displayable == this.form) {
				this.generalName = this.nameField.getString().trim();
				// A new name is compared against every general from id 1 up to, but not including,
				// the first free custom slot, so custom generals already created are checked too.
				// A match blocks the name by clearing it and queuing a message.
				for (short i = 1; i < findFreeGeneralId(); i = (short) (i + 1)) {
					if (this.generalName.compareTo(this.gameState.generalNames[i]) == 0) {
						this.eventPending = true;
						this.messageText = "武将名重复!";
						this.generalName = "";
						break;
					}
				}
			}
		}

		// Whichever command fires, the display always returns to this canvas.
		Display.getDisplay(this.midlet).setCurrent(this);
	}

	private short findFreeGeneralId() {
		// Custom generals occupy ids 229 to 231, and a slot counts as free while its generalIds is zero.
		// The method returns 0 when all three are taken.
		for (short result = 229; result < 232; result = (short) (result + 1)) {
			if (this.gameState.generalIds[result] == 0) {
				return result;
			}
		}
		return 0;
	}

	private void drawCustomGeneral(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 0);
		graphics.drawImage(this.images[0], this.screenWidth >> 1, 30, 17);
		this.drawCenteredText(graphics, "自建武将");
		this.message = "设置自建武将参数";
		drawMessage(graphics);
		if (this.createRow == 0) {
			graphics.setColor(16777011);
		} else {
			graphics.setColor(16777215);
		}
		if (this.createType < 2)
			graphics.drawRect(31 + this.createType * 72, 70, 46, 25);
		else {
			graphics.drawRect(167, 70, 46, 25);
		}

		graphics.drawImage(this.images[1], 34, 126, 0);

		graphics.setColor(16777011);
		graphics.drawString(String.valueOf(this.stats[this.createType][6]),
				143, 253, 17);
		graphics.setColor(16275794);
		for (byte i = 0; i < 4; i = (byte)(i + 1)) {
			// fieldRects holds four values, x, y, width and height, for each field. Stats 0 to 3
			// are drawn in fields 2 to 5, and values 4 and 5 use the entries starting at 24 and
			// 26.
			graphics.drawString(
					String.valueOf(this.stats[this.createType][i]),
					this.fieldRects[(i + 2 << 2)] + 15,
					this.fieldRects[((i + 2 << 2) + 1)] + 2, 17);
		}
		graphics.drawString(
				String.valueOf(this.stats[this.createType][4]),
				this.fieldRects[24] + 15, this.fieldRects[25] + 3, 17);
		graphics.drawString(
				String.valueOf(this.stats[this.createType][5]),
				this.fieldRects[26] + 15, this.fieldRects[27] + 3, 17);

		graphics.drawString(this.generalName, 177, 124, 17);

		if (this.createRow == 1) {
			graphics.setColor(16777011);

			if (this.choosingPortrait) {
				graphics.setColor(16275794);
			}

			// Selections 0 to 5 highlight a field rectangle from fieldRects, while 6 and 7 are
			// the two fixed buttons below.
			if (this.selectedIndex <= 5)
				graphics.drawRect(this.fieldRects[(this.selectedIndex << 2)],
						this.fieldRects[((this.selectedIndex << 2) + 1)],
						this.fieldRects[((this.selectedIndex << 2) + 2)],
						this.fieldRects[((this.selectedIndex << 2) + 3)]);
			if (this.selectedIndex == 6)
				graphics.drawRect(124, 203, 29, 23);
			if (this.selectedIndex == 7)
				graphics.drawRect(180, 203, 29, 23);
			if (this.editingStat) {
				graphics.setColor(16275794);
				graphics.drawRect(121, 253, 43, 19);
			}
		}
		if (this.createRow == 2)
			drawChoiceBar(graphics, this.choice);
	}

	private final void drawRecordScreen(Graphics graphics) {
		graphics.drawImage(this.backgroundImage, 0, 0, 20);
		graphics.drawImage(this.titleFrameImage, this.screenWidth >> 1, 60, 17);

		drawMessage(graphics);
		if (this.gameState.currentCommand == 22)
			drawCenteredText(graphics, GameStrings.actionsByCategory[5][0]);
		else {
			drawCenteredText(graphics, GameStrings.actionsByCategory[5][1]);

			if (hasNoRecords()) {
				graphics.setColor(16776960);
				graphics.drawString("无存贮记录", this.screenWidth >> 1, 120, 17);
				return;
			}

		}
		for (byte i = 0; i < 3; i = (byte)(i + 1)) {
			if (this.selectedIndex == i) {
				graphics.setColor(16275794);
				graphics.drawImage(this.arrowImage, 45, 95 + i * 25, 20);
			} else {
				graphics.setColor(16777215);
			}
			// A zero entry in saveSlotUsed marks an empty save slot. There are three slots, and each
			// used one shows its name, year and month.
			if (this.gameState.saveSlotUsed[i] == 0)
				graphics.drawString("空记录", this.screenWidth >> 1, 90 + i * 25, 17);
			else {
				graphics.drawString(new StringBuffer(String.valueOf(this.gameState.saveSlotLabels[i])).append("  ")
						.append(String.valueOf(this.gameState.saveSlotYears[i]))
						.append("年")
						.append(String.valueOf(this.gameState.saveSlotMonths[i]))
						.append("月").toString(), this.screenWidth >> 1, 90 + i * 25, 17);
			}
		}
		if (this.confirming)
			drawChoiceBar(graphics, this.choice);
	}

	/**
	 * Returns true only when all three save slots are empty.
	 */
	private final boolean hasNoRecords() {
		for (byte i = 0; i < 3; i = (byte)(i + 1))
			if (this.gameState.saveSlotUsed[i] != 0) {
				return false;
			}

		return true;
	}

	// key actions: 1 up, 2 down, 4 left, 8 right, 16 confirm, 32 back
	private final void handleSaveKeys() {
		// A pending message swallows the first key so it can be dismissed without also acting on
		// the screen underneath.
		if(eventPending) {
			eventPending = false;
			return;
		}
		switch(this.keyAction) {
			case 1:
				if(!confirming && selectedIndex > 0) {
					selectedIndex--;
					return;
				}
				break;
			case 2:
				// Only slots 0 to 2 exist, so the cursor stops at index 2.
				if(!confirming && selectedIndex < 2) {
					selectedIndex++;
					return;
				}
				break;
			case 4:
			case 8:
				if(confirming) {
					// Left and right both flip the yes/no answer between 0 and 1 while the confirm
					// prompt is shown.
					choice ^= 1;
					return;
				}
				break;
			case 16:
				// On the first page a load request always ends up as chooseAction(5), even before the
				// prompt is checked.
				if(hasNoRecords() && gameState.currentCommand == 23) {
					gameState.chooseAction(5);
				}
				if(confirming) {
					if(choice == 0) {
						if(gameState.currentCommand == 22) {
							gameState.chooseAction(selectedIndex);
							return;
						}
						// Loading is only allowed from a slot whose saveSlotUsed entry is non-zero; an
						// empty slot leaves the prompt open.
						if(gameState.currentCommand == 23 && gameState.saveSlotUsed[selectedIndex] != 0) {
							gameState.chooseAction(selectedIndex);
							return;
						}
						break;
					}
					// Answering no, or pressing back, passes 5, which lies outside the slot range
					// 0 to 2.
					gameState.chooseAction(5);
					return;
				}
				logDebug(gameState.currentCommand + "-" + gameState.saveSlotUsed[selectedIndex]);
				// Saving may overwrite an empty slot, but loading needs a filled one before the
				// prompt opens.
				if(gameState.saveSlotUsed[selectedIndex] == 0 && gameState.currentCommand != 22) {
					break;
				}
				confirming = true;
				return;
			case 32:
				gameState.chooseAction(5);
				break;
			default:
				return;
		}
	}

	/**
	 * Dispatches the current key by mode: 4 sub-screen, 25 scrolling text, 7 general list, 27
	 * general creation, and anything else the title menu.
	 */
	public final void handleKeyPress() {
		if(eventPending) {
			eventPending = false;
			return;
		}
		if(this.mode == 4) {
			this.handleMapKeys();
			return;
		}
		if(this.mode == 25) {
			// scrolling text screen
			switch(this.keyAction) {
				case 1:
					if(this.scrollLine > 0) {
						this.scrollLine--;
						return;
					}
					break;
				case 2:
					// The last start line is totalLines - visibleLines, so the final page stays
					// full; with 30 lines and 10 visible, scrolling stops at 20.
					if(this.scrollLine < this.totalLines - this.visibleLines) {
						this.scrollLine++;
						return;
					}
					break;
				case 32:
					this.scrollLine = 0;
					this.setScreen((byte) 1);
					return;
				default:
					break;
			}
			return;
		}
		if(this.mode == 7) {
			// paged list of generals, ten per page
			switch(this.keyAction) {
				case 1:
					if(!confirming && this.selectedIndex > 0) {
						this.selectedIndex--;
						return;
					}
					break;
				case 2:
					{
						byte maxIndex;
						// On a single page the cursor may reach listCount itself, one past the
						// last general, which is the confirm row.
						if(this.pageCount == 1) {
							maxIndex = this.listCount;
						} else if(this.currentPage < this.pageCount - 1) {
							maxIndex = 9;
						} else {
							// Only the last of several pages can be short; with 23 generals it
							// allows indices 0 to 3, where index 3 is the confirm row.
							maxIndex = (byte) (this.listCount % 10);
						}
						if(!confirming && this.selectedIndex < maxIndex) {
							this.selectedIndex++;
							return;
						}
						break;
					}
				case 4:
					if(confirming) {
						this.choice ^= 1;
						return;
					}
					if(this.currentPage > 0) {
						this.currentPage--;
						this.selectedIndex = 0;
						return;
					}
					break;
				case 8:
					if(confirming) {
						this.choice ^= 1;
						return;
					}
					if(this.currentPage < this.pageCount - 1) {
						this.currentPage++;
						this.selectedIndex = 0;
						return;
					}
					break;
				case 16:
					{
						if(this.gameState.singleSelect) {
							// Converts the page and row into an index into listIds; page 2, row 4
							// gives 24.
							int index = this.selectedIndex + this.currentPage * 10;
							if(!confirming && index < this.listCount) {
								// In attack mode only one general is marked at a time: picking the
								// marked one again clears it, and picking another moves the mark.
								if(this.lastSelected > 0) {
									this.gameState.selected[this.lastSelected] = false;
									if(this.listIds[index] != this.lastSelected) {
										this.gameState.selected[this.listIds[index]] = true;
										this.lastSelected = this.listIds[index];
										this.applySpecialValues(this.listIds[index]);
										break;
									}
									this.lastSelected = 0;
									break;
								}
								this.lastSelected = this.listIds[index];
								this.gameState.selected[this.lastSelected] = true;
								this.applySpecialValues(this.lastSelected);
								break;
							}
							if(this.confirming) {
								if(choice == 0) {
									this.gameState.prepareSelection();
									this.mapCursorX = 16;
									this.mapCursorY = 16;
									this.gameState.currentCommand = 111;
									this.setScreen((byte) 4);
									break;
								}
								titlePage = 0;
								this.setScreen((byte) 1);
								break;
							}
							// The row just past the last general confirms, and only once a general
							// is marked.
							if(index == this.listCount && this.lastSelected > 0) {
								if(!this.gameState.needsConfirm) {
									// choice is still 0 here, since the prompt is not open.
									this.gameState.chooseAction(this.choice);
									break;
								}
								this.confirming = true;
							}
							return;
						}
						// In the other modes any number of generals may be toggled, and
						// selectedCount tracks how many are marked.
						int index = this.selectedIndex + this.currentPage * 10;
						if(!confirming && index < this.listCount) {
							if(!this.gameState.selected[this.listIds[index]]) {
								this.gameState.selected[this.listIds[index]] = true;
								this.selectedCount++;
								this.applySpecialValues(this.listIds[index]);
								break;
							}
							this.gameState.selected[this.listIds[index]] = false;
							this.selectedCount--;
							break;
						}
						if(confirming) {
							if(choice != 0) {
								titlePage = 0;
								this.setScreen((byte) 1);
								break;
							}
							// currentCommand 112 picks custom generals for a new game, and 113 deletes
							// them.
							if(this.gameState.currentCommand == 112) {
								this.gameState.endSelection();
								this.gameState.currentCommand = 111;
								this.setScreen((byte) 7);
								break;
							}
							if(this.gameState.currentCommand == 113) {
								this.gameState.removeSelectedSlots();
								// Deleted slots are written to storage at once, before the message
								// is shown.
								this.gameState.saveCustomGenerals();
								titlePage = 0;
								eventPending = true;
								messageText = "\u5220\u9664\u6210\u529f!";
								this.setScreen((byte) 1);
								break;
							}
						} else if(index == this.listCount && this.selectedCount > 0) {
							this.confirming = true;
						}
						return;
					}
				case 32:
					titlePage = 0;
					this.setScreen((byte) 1);
					break;
				default:
					return;
			}
			return;
		}
		if(this.mode == 27) {
			// custom general creation screen
			if(eventPending) {
				eventPending = false;
				return;
			}
			switch(this.keyAction) {
				case 1:
					if(choosingPortrait) {
						if(createType == 0) {
							// Ruler-type portraits cycle through indices 0 to 4 and wrap at either
							// end.
							if(portraitChoice[0] > 0) {
								portraitChoice[0]--;
							} else {
								portraitChoice[0] = 4;
							}
							images[1] = null;
							images[1] = loadPngImage(portraitIds[portraitChoice[0]]);
							return;
						}
						if(createType == 1) {
							// Commoner-type portraits cycle through indices 5 to 9, so 5 wraps up
							// to 9.
							if(portraitChoice[1] > 5) {
								portraitChoice[1]--;
							} else {
								portraitChoice[1] = 9;
							}
							images[1] = null;
							images[1] = loadPngImage(portraitIds[portraitChoice[1]]);
							return;
						}
						break;
					}
					if(editingStat) {
						// column 6 holds the points still free to spend
						if(stats[createType][selectedIndex - 2] < 100 && stats[createType][6] > 0) {
							stats[createType][selectedIndex - 2]++;
							stats[createType][6]--;
						}
						return;
					}
					if(createRow > 0) {
						createRow--;
						return;
					}
					break;
				case 2:
					if(choosingPortrait) {
						if(createType == 0) {
							if(portraitChoice[0] < 4) {
								portraitChoice[0]++;
							} else {
								portraitChoice[0] = 0;
							}
							images[1] = null;
							images[1] = loadPngImage(portraitIds[portraitChoice[0]]);
							return;
						}
						if(createType == 1) {
							if(portraitChoice[1] < 9) {
								portraitChoice[1]++;
							} else {
								portraitChoice[1] = 5;
							}
							images[1] = null;
							images[1] = loadPngImage(portraitIds[portraitChoice[1]]);
							return;
						}
						break;
					}
					if(editingStat) {
						// A stat cannot drop below its minimum for that type, and each point
						// lowered goes back into column 6.
						if(stats[createType][selectedIndex - 2] > baseStats[createType][selectedIndex - 2]) {
							stats[createType][selectedIndex - 2]--;
							stats[createType][6]++;
						}
						return;
					}
					if(createRow < 2) {
						createRow++;
						return;
					}
					break;
				case 4:
					if(!editingStat && !choosingPortrait) {
						if(createRow == 0) {
							if(createType > 0) {
								createType--;
								if(createType == 0) {
									images[1] = null;
									images[1] = loadPngImage(portraitIds[0]);
									return;
								}
								if(createType == 1) {
									images[1] = null;
									images[1] = loadPngImage(portraitIds[5]);
									return;
								}
							}
							break;
						}
						if(createRow == 1) {
							if(selectedIndex > 0) {
								selectedIndex--;
							} else {
								// Moving left from the first field wraps to field 7; fields 0 and
								// 1 are the portrait and the name, not stats.
								selectedIndex = 7;
							}
							if(selectedIndex < 2) {
								editingStat = false;
								return;
							}
							break;
						}
						choice ^= 1;
						return;
					}
					return;
				case 8:
					if(!editingStat && !choosingPortrait) {
						if(createRow == 0) {
							if(createType < 2) {
								createType++;
								if(createType == 0) {
									images[1] = null;
									images[1] = loadPngImage(portraitIds[0]);
								} else if(createType == 1) {
									images[1] = null;
									images[1] = loadPngImage(portraitIds[5]);
								}
							}
							// Type 2 rolls a fresh random general each time it is selected with
							// the right key.
							if(createType == 2) {
								// random general: roll the stats and the portrait
								Random random = new Random();
								byte[] rolled = new byte[6];
								for(byte i = 0; i < 6; i++) {
									// abs(nextInt()) % 1000 / 10 gives 0 to 99, so each stat is 3
									// to 102 before being capped at maxStat.
									// Math.abs(Integer.MIN_VALUE) stays negative and can give a
									// negative stat.
									rolled[i] = (byte) (Math.abs(random.nextInt()) % 1000 / 10 + 3);
									if(rolled[i] > maxStat) {
										rolled[i] = maxStat;
									}
								}
								// The portrait index comes from the first stat's last digit, so it
								// is 0 to 9.
								portraitChoice[2] = (byte) (rolled[0] % 10);
								images[1] = null;
								images[1] = loadPngImage(portraitIds[portraitChoice[2]]);
								for(byte i = 0; i < 6; i++) {
									stats[2][i] = rolled[i];
								}
								return;
							}
							break;
						}
						if(createRow == 1) {
							// The cursor allows up to 7, the last stat field, before
							// wrapping to 0.
							if(selectedIndex < 7) {
								selectedIndex++;
								return;
							}
							selectedIndex = 0;
							return;
						}
						choice ^= 1;
						return;
					}
					return;
				case 16:
					if(createRow == 1) {
						if(choosingPortrait) {
							choosingPortrait = false;
							return;
						}
						// Rolled stats in type 2 cannot be edited by hand.
						if(selectedIndex > 1 && createType != 2) {
							editingStat = !editingStat;
							return;
						}
						if(selectedIndex == 0) {
							choosingPortrait = true;
							return;
						}
						if(selectedIndex == 1) {
							// The name form is built once and reused; okCommand and backCommand
							// come back through commandAction.
							if(form == null) {
								form = new Form("\u6b66\u5c06\u540d");
								form.append(nameField);
								form.addCommand(okCommand);
								form.addCommand(backCommand);
								form.setCommandListener(this);
							}
							Display.getDisplay(midlet).setCurrent(form);
							return;
						}
						break;
					}
					if(createRow == 2) {
						if(choice == 0) {
							// An empty name is refused before any id is taken.
							if(generalName.compareTo("") == 0) {
								eventPending = true;
								messageText = "\u6b66\u5c06\u540d\u4e0d\u80fd\u4e3a\u7a7a!";
								return;
							}
							logDebug("pre create OK!");
							try {
								Random random = new Random();
								// Custom generals take ids from 229 upward, so id - 229 indexes
								// customPortraits.
								short id = findFreeGeneralId();
								logDebug("newID:" + id);
								gameState.generalIds[id] = id;
								gameState.generalNames[id] = generalName;
								gameState.generalRanks[id] = 5;
								gameState.generalTypes[id] = (byte) (Math.abs(random.nextInt()) % 3 + 1);
								gameState.generalSoldiers[id] = 3000;
								gameState.generalHp[id] = stats[createType][2];
								gameState.generalMaxHp[id] = stats[createType][2];
								gameState.generalAttack[id] = stats[createType][0];
								gameState.generalDefense[id] = stats[createType][1];
								gameState.generalIntellect[id] = stats[createType][3];
								gameState.generalCharm[id] = stats[createType][4];
								gameState.generalSpeed[id] = stats[createType][5];
								gameState.generalLoyalty[id] = 99;
								gameState.generalExp[id] = 0;
								gameState.firstItem[id] = 0;
								gameState.generalSkills[id] = 31;
								gameState.selected[id] = false;
								gameState.customPortraits[id - 229] = portraitIds[portraitChoice[createType]];
								gameState.generalStatus[id] = 0;
								gameState.generalOwner[id] = 0;
								gameState.generalTask[id] = 0;
								gameState.generalTarget[id] = 0;
								gameState.generalTimer[id] = 0;
							} catch(Exception e) {
								e.printStackTrace();
							}
							gameState.saveCustomGenerals();
							eventPending = true;
							messageText = "\u521b\u5efa\u6210\u529f!";
							setScreen((byte) 1);
							selectedIndex = 2;
							logDebug("create OK!");
							return;
						}
						setScreen((byte) 1);
						selectedIndex = 2;
						return;
					}
					break;
				case 32:
					setScreen((byte) 1);
					selectedIndex = 2;
					return;
				default:
					break;
			}
			return;
		}
		// title menu
		switch(this.keyAction) {
			case 1:
				if(confirming) {
					return;
				}
				if(titlePage == 0 && customMenuOpen) {
					if(customOption > 0) {
						customOption--;
						return;
					}
				} else if(titlePage == 1) {
					if(choosingDifficulty && selectedIndex > 0) {
						selectedIndex--;
						return;
					}
					if(choosingSave && !confirming && selectedIndex > 0) {
						selectedIndex--;
						return;
					}
				}
				if(titlePage != 2) {
					break;
				}
				// Only the ruler list (titlePage 2) gets here; the other lists have
				// already left. The ruler cursor stops at 1, so slot 0 is never chosen.
				selectedIndex--;
				if(selectedIndex <= 0) {
					selectedIndex = 1;
				}
				images[3] = null;
				images[3] = loadAvatar(gameState.generalIds[gameState.rulerGenerals[selectedIndex]]);
				return;
			case 2:
				if(confirming) {
					return;
				}
				if(titlePage == 0 && customMenuOpen) {
					if(customOption <= 0) {
						customOption++;
						return;
					}
					break;
				}
				if(titlePage == 1) {
					if(choosingDifficulty && selectedIndex < 2) {
						selectedIndex++;
						return;
					}
					if(choosingSave && !confirming && selectedIndex < 2) {
						selectedIndex++;
						return;
					}
					break;
				}
				if(titlePage == 2) {
					selectedIndex++;
					// Moving down past ruler 8, the custom-general entry, wraps back to ruler 1.
					if(selectedIndex > 8) {
						selectedIndex = 1;
					}
					images[3] = null;
					images[3] = loadAvatar(gameState.generalIds[gameState.rulerGenerals[selectedIndex]]);
					return;
				}
				break;
			case 4:
				if(titlePage == 0 && !customMenuOpen) {
					selectedIndex--;
					// The main menu wraps around its titleMenuSize entries in both directions.
					if(selectedIndex < 0) {
						selectedIndex = (byte) (titleMenuSize - 1);
						return;
					}
					break;
				}
				if(titlePage != 2 && !confirming) {
					break;
				}
				choice ^= 1;
				return;
			case 8:
				if(titlePage == 0 && !customMenuOpen) {
					selectedIndex++;
					if(selectedIndex > titleMenuSize - 1) {
						selectedIndex = 0;
						return;
					}
					break;
				}
				if(titlePage != 2 && !confirming) {
					break;
				}
				choice ^= 1;
				return;
			case 16:
				switch(titlePage) {
					case 0:
						if(customMenuOpen) {
							if(customOption == 0) {
								// findFreeGeneralId returns 0 when every custom slot is in use.
								if(findFreeGeneralId() == 0) {
									eventPending = true;
									messageText = "\u81ea\u5efa\u6b66\u5c06\u6570\u91cf\u5df2\u6ee1!";
								} else {
									setScreen((byte) 27);
								}
							} else if(gameState.hasCustomGenerals()) {
								gameState.currentCommand = 113;
								setScreen((byte) 7);
							} else {
								eventPending = true;
								messageText = "\u5c1a\u65e0\u81ea\u5efa\u6b66\u5c06!";
							}
							customMenuOpen = false;
							customOption = 0;
							return;
						}
						switch(selectedIndex) {
							case 0:
								titlePage = 1;
								choosingDifficulty = true;
								return;
							case 1:
								titlePage = 1;
								choosingSave = true;
								gameState.loadSaveSlots();
								return;
							case 2:
								customMenuOpen = true;
								if(backImage == null) {
									backImage = loadLibImage(20);
								}
								if(arrowImage == null) {
									arrowImage = loadLibImage(109);
									return;
								}
								return;
							case 3:
								setScreen((byte) 25);
								return;
							case 4:
								midlet.quit();
								return;
							default:
								return;
						}
					case 1:
						if(choosingDifficulty) {
							choosingDifficulty = false;
							// Stores the game mode 1-based: menu rows 0 to 2 become modes 1 to 3.
							gameState.difficulty = (byte) (selectedIndex + 1);
							titlePage = 2;
							selectedIndex = 1;
							message = "\u8bf7\u9009\u62e9\u626e\u6f14\u541b\u4e3b";
							images[2] = loadLibImage(110);
							images[3] = loadAvatar(gameState.generalIds[gameState.rulerGenerals[selectedIndex]]);
							images[4] = loadLibImage(15);
							return;
						}
						if(choosingSave) {
							if(confirming) {
								logDebug("curDecide:" + choice);
								if(choice == 0) {
									if(gameState.saveSlotUsed[selectedIndex] != 0) {
										gameState.loadGame(selectedIndex);
										return;
									}
									break;
								}
								titlePage = 0;
								choosingSave = false;
								// Leaving the load prompt passes slot 5, the same out-of-range
								// value used for cancel on the save screen.
								gameState.loadGame((byte) 5);
								return;
							}
							if(gameState.saveSlotUsed[selectedIndex] != 0) {
								confirming = true;
								return;
							}
						}
						return;
					case 2:
						if(choice == 0) {
							// Ruler entry 8 starts a game with custom generals, so at least one
							// must exist.
							if(selectedIndex == 8) {
								logDebug("result:" + gameState.hasCustomGenerals());
								if(gameState.hasCustomGenerals()) {
									gameState.currentCommand = 112;
									setScreen((byte) 7);
									return;
								}
								eventPending = true;
								messageText = "\u6b66\u5c06\u5c1a\u672a\u521b\u5efa!";
								return;
							}
							gameState.startGame(gameState.rulerIds[selectedIndex]);
							return;
						}
						selectedIndex = 0;
						choice = 0;
						titlePage = 0;
						break;
					default:
						return;
				}
				return;
			case 32:
				if(customMenuOpen) {
					customMenuOpen = false;
					customOption = 0;
					return;
				}
				if(titlePage == 1) {
					if(confirming) {
						confirming = false;
						choice = 0;
						return;
					}
					selectedIndex = 0;
					titlePage = 0;
					choosingDifficulty = false;
					if(choosingSave) {
						choosingSave = false;
						// Backing out of the save list also passes slot 5, as the cancel path
						// does.
						gameState.loadGame((byte) 5);
						return;
					}
					break;
				}
				return;
			default:
				return;
		}
	}
}
