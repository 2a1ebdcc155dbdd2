import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class BattleCanvas extends GameCanvas implements CommandListener {
    private byte mode;
    private Image[] images;
    private Image buttonImage;
    private Image titleImage;
    private Image headerImage;
    private Image backgroundImage;
    private Image backgroundImage2;
    private Image overlayImage;
    private Image frameImage;
    private Image iconImage;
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
    private byte actionType;
    private byte cursorIndex;
    private byte count;
    private byte selectedOption;
    private byte[] aboutBytes;
    private int[] colorPalette = {16777215, 16776960, 16741219, 3250840, 10232295, 11339784, 16753920, 2181863,
            15147367, 2211047, 9299745, 6513507};
    private String messageBanner;
    private String statusText;
    private String statsText;
    private Font font;
    private int lineHeight;
    private int columnGap;
    private Player musicPlayer;
    private VolumeControl volumeControl;
    private byte soundLevel;
    private byte commandState;
    private boolean hasAccount;
    private byte[] configFlags;
    private byte menuIndex;
    private byte cityIndex;
    private byte deckIndex;
    private int digitSpacing;
    private byte[][] terrainGrid;
    private byte selectedCount;
    private boolean cityUnguarded;
    private short itemMask;
    private short[] itemValues;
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
    private byte[][] amounts;
    private short commandIds;
    private boolean blocked;
    private short[] hpValues;
    private short[] displayStats;
    private short amount;
    private boolean autoRepeat;
    private boolean battleOver;
    private int resourceA;
    private boolean inMoveMode;
    private Sango game;
    private byte activeUnitIndex;
    private boolean inMenu;
    private boolean alertShown;
    private byte movesLeft;
    private byte scrollX;
    private byte scrollY;
    private byte cursorX;
    private byte cursorY2;
    private byte dirY;
    private byte hp;
    private byte mp;
    private byte attack;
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
    private byte frameDelay;
    private byte cursorColumn;
    private boolean actionDone;
    private boolean drawGrid;
    private byte lastKey;
    private boolean hasMoved;
    private boolean blocked2;
    private boolean isShowingHint;
    private String pendingDialog;
    public byte direction;
    private short targetX;
    private short targetY;
    public short mapX;
    public short mapY;
    public boolean confirmed;
    private boolean hasFlag;
    public byte actionCode;
    private short camX;
    private short camY;
    private short camW;
    private short camH;
    public byte activeSlot;
    private byte slotOffset;
    boolean animating2;
    private int timerStart;
    private int timerElapsed;
    public boolean autoPlay;
    public boolean finished;
    public boolean stopped;
    private byte leftModifier;
    private boolean lockedMenu;
    private boolean dialogVisible;
    private byte cityType;
    private byte battleStage;
    private byte animPhase;
    private byte frameCounter;
    private byte fightPhase;
    private byte animFrame;
    private boolean animating;
    private byte animFrame2;
    private boolean debugOverlay;
    private byte battleMode;
    private byte animFrame3;
    private byte actionTaken;
    private boolean menuShown;
    private String battleText;
    private byte battleCode;
    public boolean isAlternate;
    private int battleProgress;
    private boolean introSeen;
    private boolean introDone;
    private byte fadeStep;
    private int progressX;
    private int progressY;
    private int progressWidth;
    private int progressHeight;
    private int bgScale;
    private boolean bgSet;
    public boolean exitRequested;
    private Form form;
    private Command okCommand;
    private Command backCommand;
    private TextField nameField;
    private TextField userField;
    private TextField passField;
    private String displayText;
    private byte[] classSlots;
    private short[] spriteCoords;
    private byte[][] bufferRows;
    private short[] effectIds;
    private byte createMenuCursor;
    private byte scrollIndex;
    private boolean connected;
    private boolean busy;
    private String generalName;
    private int customCount;
    private boolean customMode;
    private boolean retry;
    private String osName;
    private boolean loginFailed;
    private boolean chooseMode;
    private boolean fullScreen;
    private byte[][] savedRows;
    private byte checksum;

    public BattleCanvas(Sango game) {
        // Passing false keeps the normal keyPressed and keyReleased events instead of suppressing
        // them for game keys.
        super(false);
        // Three flags, with only index 1 set to 1 at start; the other two are zero.
        byte[] flags = new byte[3];
        flags[1] = 1;
        this.configFlags = flags;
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
        this.terrainGrid = grid;
        this.digits = new byte[4];
        this.hpValues = new short[3];
        this.displayStats = new short[3];
        // There are three slots, and only slot 1 starts at 5.
        byte[] slots = new byte[3];
        slots[1] = 5;
        this.classSlots = slots;
        // This is a flat list of shorts that callers read by fixed offsets, so the order and the
        // total of 28 values must be kept together with the code that reads them.
        this.spriteCoords = (new short[] { 34, 126, 55, 68, 144, 123, 66, 21, 124, 148, 29, 22, 180, 148, 29, 22, 124, 176, 29, 22, 180, 176, 29, 22, 124, 202, 180, 202 });
        this.effectIds = (new short[] { 234, 235, 236, 237, 238, 229, 230, 231, 232, 233 });
        String[] emptySaveLabels = { "尚无存档", "尚无存档", "尚无存档" };
        // Each row has 7 bytes to match the 7-column bufferRows. The third row starts all zero,
        // and loadData later overwrites all three rows from the bundle.
        this.savedRows = (new byte[][] { { 90, 80, 90, 60, 90, 80, 70 }, { 80, 90, 80, 50, 80, 90, 90 }, new byte[7] });
        new Random();
        this.mode = 0;
        this.images = new Image[10];
        this.keyAction = 0;
        this.selectedIndex = 0;
        this.selectedSlot = 0;
        this.cursorY = 0;
        this.eventPending = false;
        this.showHint = false;
        this.active = false;
        this.choice = 0;
        this.actionType = 0;
        this.cursorIndex = 0;
        this.count = 0;
        this.selectedOption = 0;
        this.messageBanner = "";
        this.statusText = null;
        this.statsText = null;
        this.musicPlayer = null;
        this.volumeControl = null;
        this.soundLevel = 0;
        this.commandState = 1;
        this.hasAccount = false;
        this.menuIndex = 0;
        this.cityIndex = 0;
        this.deckIndex = 5;
        this.digitSpacing = 8;
        this.selectedCount = 0;
        this.cityUnguarded = false;
        this.itemMask = 0;
        this.itemValues = new short[10];
        this.itemTotal = 0;
        this.flagReady = false;
        this.pageCount = 0;
        this.currentPage = 0;
        this.editing = false;
        this.entering = false;
        this.active2 = true;
        this.digitPos = 0;
        this.gold = 0;
        this.menuMode = 0;
        this.amounts = new byte[10][4];
        this.commandIds = 0;
        this.blocked = false;
        this.amount = 0;
        this.autoRepeat = false;
        this.battleOver = false;
        this.resourceA = 0;
        this.inMoveMode = false;
        this.activeUnitIndex = 0;
        this.inMenu = false;
        this.alertShown = false;
        this.movesLeft = 0;
        this.scrollX = 0;
        this.scrollY = 0;
        this.cursorX = 0;
        this.cursorY2 = 0;
        this.dirY = 0;
        this.hp = 0;
        this.mp = 0;
        this.attack = 0;
        // The cursor starts at view cell (3,3) rather than at the origin.
        this.cursorViewX = 3;
        this.cursorViewY = 3;
        this.attackReady = false;
        this.defendReady = false;
        this.isTargeting = false;
        this.attacking = false;
        this.ambushSet = false;
        this.altTerrain = false;
        this.hasPendingAction = false;
        this.active3 = false;
        this.awaitingScoutChoice = false;
        this.strategyIndex = 0;
        // The frame delay starts at 16; callers treat this value as the initial pacing.
        this.frameDelay = 16;
        this.cursorColumn = 0;
        this.actionDone = false;
        this.drawGrid = false;
        this.lastKey = 0;
        this.hasMoved = false;
        this.blocked2 = false;
        this.isShowingHint = false;
        this.direction = 0;
        this.confirmed = false;
        this.hasFlag = false;
        this.actionCode = 0;
        this.camX = 0;
        this.camY = 0;
        this.camW = 0;
        this.camH = 0;
        this.activeSlot = 1;
        this.slotOffset = 0;
        this.animating2 = false;
        this.autoPlay = false;
        this.finished = false;
        this.stopped = false;
        this.leftModifier = 0;
        this.lockedMenu = false;
        this.dialogVisible = false;
        this.cityType = 0;
        this.battleStage = 0;
        this.animPhase = 1;
        this.frameCounter = 0;
        this.fightPhase = 0;
        this.animFrame = 0;
        this.animating = true;
        this.animFrame2 = 0;
        this.battleMode = 0;
        this.animFrame3 = 0;
        this.actionTaken = 0;
        this.battleText = "请选择执行命令";
        this.battleCode = -1;
        this.isAlternate = false;
        this.introSeen = false;
        this.introDone = false;
        this.bgScale = 1;
        this.bgSet = false;
        this.exitRequested = false;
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
        this.bufferRows = new byte[3][7];
        this.createMenuCursor = 0;
        this.scrollIndex = 0;
        this.connected = false;
        this.busy = false;
        this.generalName = "";
        this.customCount = 0;
        this.customMode = false;
        this.retry = false;
        this.osName = "";
        this.loginFailed = false;
        new IdleTask(this);
        this.chooseMode = false;
        this.fullScreen = true;
        // Full-screen mode is requested here, but width and height are then fixed at 240×320
        // rather than taken from getWidth() and getHeight(), so drawing code assumes that size
        // even on other screens.
        this.setFullScreenMode(true);
        this.screenWidth = 240;
        this.screenHeight = 320;
        this.game = game;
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
        // holds only while savedRows has no more than 127 cells in total.
        byte idx = 0;
        // Decode the bundle with a fixed-seed random stream
        for (int fileIdx = 0; fileIdx < bundle.length; fileIdx++) {
            bundle[fileIdx] = GameThread.xorByte(bundle[fileIdx], rng);
        }
        // Copies the decoded bundle into savedRows row by row, so the bundle must hold at least
        // one byte per cell of savedRows plus one trailing byte: with three rows of seven that is
        // 22 bytes, 21 for the rows and one for checksum. A shorter bundle throws
        // ArrayIndexOutOfBoundsException before finishLoad runs.
        for (int row = 0; row < this.savedRows.length; row++) {
            for (int rowIdx = 0; rowIdx < this.savedRows[row].length; rowIdx++) {
                // This overwrites the two preset rows and the zeroed third row set in the
                // constructor, so those initial values only last until loadData is called.
                this.savedRows[row][rowIdx] = bundle[idx];
                idx++;
            }
        }
        // The byte that follows the last savedRows cell is stored as checksum; it is read here but
        // not compared against anything in loadData.
        this.checksum = bundle[idx];
        this.finishLoad();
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
     * Despite its name, this method only toggles whether the grid is drawn; it does not change the
     * canvas's own visibility.
     */
    public final void setVisible(boolean flag) {
        this.drawGrid = flag;
    }
}
