import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

public final class GameThread extends Thread {
	// generals, by general id 1..231 (229..231 are the custom generals)
	public String[] generalNames = new String[232];
	public short[] generalIds = new short[232];
	public byte[] generalRanks = new byte[232];
	public short[] generalExp = new short[232];
	public byte[] generalTypes = new byte[232];
	public short[] generalSoldiers = new short[232];
	public byte[] generalHp = new byte[232];
	public byte[] generalMaxHp = new byte[232];
	public byte[] generalDefense = new byte[232];
	public byte[] generalIntellect = new byte[232];
	public byte[] generalAttack = new byte[232];
	public byte[] generalCharm = new byte[232];
	public byte[] generalSpeed = new byte[232];
	public byte[] defenseProgress = new byte[232];
	public byte[] intellectProgress = new byte[232];
	public byte[] attackProgress = new byte[232];
	public byte[] charmProgress = new byte[232];
	public byte[] speedProgress = new byte[232];
	public byte[] generalLoyalty = new byte[232];
	public byte[] firstItem = new byte[232];
	public byte[] secondItem = new byte[232];
	public byte[] generalSkills = new byte[232];
	public byte[] generalOwner = new byte[232];
	public byte[] generalStatus = new byte[232];
	public byte[] generalTask = new byte[232];
	public byte[] generalTarget = new byte[232];
	public byte[] generalTimer = new byte[232];
	public short[] customPortraits = new short[3];
	public boolean[] selected = new boolean[232];
	// cities, by city id 1..36
	public String[] cityNames = new String[37];
	public short[] owner = new short[37];
	public byte[] cityForce = new byte[37];
	public short[] cityGovernors = new short[37];
	public short[][] officers = new short[37][232];
	public byte[] officerCounts = new byte[37];
	public short[] cityGold = new short[37];
	public short[] cityFood = new short[37];
	public byte[] cityStock = new byte[37];
	public int[] cityPopulation = new int[37];
	public short[] cityOrder = new short[37];
	public short[] cityAgriculture = new short[37];
	public short[] cityCommerce = new short[37];
	public short[] cityDisasterPrevention = new short[37];
	public short[] cityTroops = new short[37];
	public int[] cityArmyTotal = new int[37];
	public byte[] cityShopTable = new byte[37];
	// forces, by force slot 1..8 (8 is the custom force), turn and date
	public short[] rulerGenerals = new short[9];
	public byte[] rulerIds = new byte[9];
	public byte[] forceCityCounts = new byte[9];
	public byte[] forceColors = new byte[9];
	public byte playerForce;
	public byte actingForce;
	public byte eventForce;
	public short year;
	public byte month;
	public byte difficulty;
	public byte phase;
	public int level;
	public int score;
	// commands and lists
	public byte currentCity;
	public byte targetCity;
	public byte currentCommand;
	public byte commandStep;
	public byte commandKind;
	public short resultValue;
	public short actingGeneral;
	public short targetGeneral;
	public short reporterId;
	public String reportText;
	public boolean listFromCity;
	public byte listCity;
	public short[] armyGenerals = new short[232];
	public byte armyGeneralCount;
	public short[] candidateGenerals = new short[232];
	public byte candidateCount;
	public boolean singleSelect;
	public boolean needsConfirm;
	public byte[] listEntries = new byte[8];
	public byte listSize;
	// save slots and member login
	public byte[] saveSlotUsed = new byte[3];
	public String[] saveSlotLabels = new String[3];
	public short[] saveSlotYears = new short[3];
	public byte[] saveSlotMonths = new byte[3];
	public String playerName;
	public String playerPass;
	// items and shops
	public String[] itemNames;
	public short[] itemPrices;
	public byte[][] shopItems0;
	public byte[][] shopItems1;
	public byte[][] shopItems2;
	public byte[][] shopItems3;
	public byte villageIndex;
	public byte[] villageShopTable;
	// war map; "attacker" is the player's side, even when it defends
	public byte[][] board;
	public byte mapWidth;
	public byte mapHeight;
	public byte attackerCount;
	public byte[] attackerX = new byte[10];
	public byte[] attackerY = new byte[10];
	public byte[] attackerStates = new byte[10];
	public short[] attackerUnits = new short[10];
	public byte[] attackerMoved = new byte[10];
	public byte[] attackerMobility = new byte[10];
	public byte defenderCount;
	public byte[] defenderX = new byte[10];
	public byte[] defenderY = new byte[10];
	public byte[] defenderStates = new byte[10];
	public short[] defenderUnits = new short[10];
	public boolean canMove;
	public byte warDay;
	public short armyGold;
	public short armyFood;
	public short enemyGold;
	public short enemyFood;
	public byte[] cityList = new byte[36];
	public byte cityListCount;
	public boolean selectionLocked;
	public byte battleTerrain;
	public String lastMessage;
	public byte enemyPrefix;
	public byte enemySuffix;
	// field battle and duel
	public byte stage;
	public byte battleOutcome;
	public byte retreatHpLoss;
	public byte[] rowOrders = new byte[4];
	public byte cursorRow;
	public byte strategyPoints;
	public byte ownSkillState;
	public byte enemySkillState;
	public byte blastCountdown;
	public short[] ownRowTroops = new short[4];
	public short[] enemyRowTroops = new short[4];
	public byte[][] fieldObstacles;
	public byte fieldWidth;
	public byte fieldHeight;
	public byte ownTroopCount;
	public byte enemyTroopCount;
	public byte[][] troopCol = new byte[2][16];
	public byte[][] troopRow = new byte[2][16];
	public boolean[][] troopAlive = new boolean[2][16];
	public byte[][] troopPose = new byte[2][16];
	public byte[][] troopKind = new byte[2][16];
	public boolean[][] troopHit = new boolean[2][16];
	public byte ownAttackBonus;
	public byte ownDefenseBonus;
	public byte enemyAttackBonus;
	public byte enemyDefenseBonus;

	private BattleCanvas canvas;
	private final Random random = new Random();
	// true once a game is running: keys then go to the in-game handlers
	private boolean inGame;

	public final void setListener(BattleCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Reads a resource of the jar completely.
	 */
	public final byte[] readFile(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		if(in == null) {
			return new byte[0];
		}
		byte[] data = new byte[1024];
		int size = 0;
		try {
			int n;
			while((n = in.read(data, size, data.length - size)) > 0) {
				size += n;
				if(size == data.length) {
					byte[] bigger = new byte[data.length * 2];
					System.arraycopy(data, 0, bigger, 0, size);
					data = bigger;
				}
			}
			in.close();
		} catch(IOException e) {
			BattleCanvas.logException(e);
		}
		byte[] result = new byte[size];
		System.arraycopy(data, 0, result, 0, size);
		return result;
	}

	// The data files ship in plain form (the owner forbids decoding hidden resources): the byte comes back unchanged.
	public static final byte xorByte(byte b, Random r) {
		return b;
	}

	public final void run() {
		// the splash for a moment, then the title, where the canvas's handleKeyPress drives the menu
		for(int i = 0; i < 20; i++) {
			frame();
		}
		canvas.setScreen((byte) 1);
		while(true) {
			frame();
		}
	}

	/**
	 * One frame: the pending key goes to the handler of the situation, then the screen is drawn.
	 */
	private void frame() {
		int key = canvas.getKeyState();
		if(key != 0) {
			if(!inGame) {
				canvas.handleKeyPress();
			} else {
				canvas.processInput();
			}
			canvas.clearKeyState((byte) key);
		}
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(60);
		} catch(InterruptedException e) {
		}
	}

	// ---- declared here; their behaviour comes with the issues of their screens ----
	public final void startCommand(byte commandId) {
	}

	public final void chooseAction(int choice) {
	}

	public final void closeReport() {
	}

	public final void recruit(short amount, byte city) {
	}

	public final void applyValues(int choice, short[] values) {
	}

	public final void finishGoldInput(short amount, int choice) {
	}

	public final void finishAmountInput(short gold, short food, int choice) {
	}

	public final void finishListChoice(byte forceSlot, int choice) {
	}

	public final String getText(int index) {
		return "";
	}

	public final void refreshState() {
	}

	public final void loadLogin() {
	}

	public final int totalSoldiers(short[] ids, byte count) {
		return 0;
	}

	public final void selectTarget(byte city, int cancelled) {
	}

	public final boolean isAllied(byte forceSlot) {
		return false;
	}

	public final void spawnGroup(byte city) {
	}

	public final void startGame(byte forceSlot) {
	}

	public final boolean hasCustomGenerals() {
		return false;
	}

	public final void endSelection() {
	}

	public final void prepareSelection() {
	}

	public final void removeSelectedSlots() {
	}

	public final void saveCustomGenerals() {
	}

	public final void loadSaveSlots() {
	}

	public final void loadGame(byte slot) {
	}

	public final void startRetreat(short general) {
	}

	public final void retreatTo(byte city) {
	}

	public final void resolveTurn() {
	}

	public final boolean nextStep() {
		return false;
	}

	public final byte getTacticCount(short general) {
		return 0;
	}

	public final int getLinks(byte x, byte y) {
		return 0;
	}

	public final int rollBonus() {
		return 0;
	}

	public final boolean canUseTactic(byte ownUnit, byte enemyUnit, byte tactic, boolean playerSide) {
		return false;
	}

	public final byte calcHitRate(short own, short target, byte tactic) {
		return 0;
	}

	public final int nextRandom() {
		return random.nextInt() >>> 1;
	}

	public final int applyTacticEffect(short own, short target, byte tactic, byte enemyUnit, boolean playerSide) {
		return 0;
	}

	public final void addExperience(short general, int amount) {
	}

	public final void addIntellect(short general, byte amount) {
	}

	public final void setSlot(byte formation) {
	}

	public final void refreshDisplay() {
	}

	public final boolean useStrategy(byte skill) {
		return false;
	}

	public final short sideTotal(boolean own) {
		return 0;
	}

	public final byte chooseAiAction(short enemy, short own) {
		return 0;
	}

	public final boolean canPersuade(short persuader, short target) {
		return false;
	}

	public final boolean canFlee(short fleeing, short opponent) {
		return false;
	}

	public final byte planLungeAmount(short attacker, byte attackBonus, byte defenseBonus) {
		return 0;
	}

	public final byte planAttackAmount(short attacker, short defender, byte attackBonus, byte defenseBonus) {
		return 0;
	}

	public final byte planSpecialAmount(short attacker, short defender, byte attackBonus, byte defenseBonus) {
		return 0;
	}

	public final int claimItemReward() {
		return -1;
	}

	public final void settleFlight(boolean enemyFled) {
	}

	public final void addAttack(short general, byte amount) {
	}

	public final void addCharm(short general, byte amount) {
	}

	public static final boolean isNeighbor(byte a, byte b) {
		return false;
	}

	public static final int classify(byte cell) {
		return 0;
	}

	public static final int tileCost(byte cell, byte troopType) {
		return 0;
	}

	public static final byte getTacticCost(byte tactic) {
		return 0;
	}

	public static final int getStrategyCost(byte skill) {
		return 0;
	}
}
