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
	/**
	 * One row per city; only the first officerCounts[city] ids are valid.
	 */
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
	/**
	 * 0 on the field, 1 dead, 2 captured, 3 gone, above 3 held for days.
	 */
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
	/**
	 * Side 0 ours, side 1 the enemy's. Troop 0 is the general, 1..5 infantry, 6..10 cavalry,
	 * 11..15 archers.
	 */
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
	// the screen this thread opened last; it picks the key handler
	private byte screen;
	// the canvas's answer on the screen a flow waits on
	private boolean answered;
	private int answer;
	// a city command asked for from the menu, run by the player's turn
	private byte pendingCommand;
	// the force a new game starts with, set from the title
	private byte startForce;
	// the player ended the month on the map
	private boolean monthOver;
	// the ending's last key has quit the MIDlet: the thread's loop ends
	private boolean ended;
	// months left of the truce with each force
	private byte[] truceMonths = new byte[9];
	// which cities border which (/world.txt)
	private static boolean[][] borders = new boolean[37][37];
	// /world.txt while it is read
	private byte[] data;
	private int dataPos;

	public final void setListener(BattleCanvas canvas) {
		this.canvas = canvas;
	}

	/**
	 * Reads a resource of the jar completely.
	 */
	public final byte[] readFile(String path) {
		InputStream in = getClass().getResourceAsStream(path);
		byte[] data = new byte[1024];
		int size = 0;
		try {
			int n;
			// read returns -1 at the end. The buffer doubles whenever it fills, 1024, 2048, 4096,
			// so the length asked for is never 0.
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
			// On a read error the bytes read so far are returned.
			BattleCanvas.logException(e);
		}
		// The result is trimmed to the bytes actually read.
		byte[] result = new byte[size];
		System.arraycopy(data, 0, result, 0, size);
		return result;
	}

	// The data files ship in plain form: the byte comes back unchanged.
	public static final byte xorByte(byte b, Random r) {
		return b;
	}

	public final void run() {
		newWorld();
		loadCustomGenerals();
		loadSaveSlots();
		// the splash for a moment, then the title, where the canvas's handleKeyPress drives the menu
		for(int i = 0; i < 20; i++) {
			frame();
		}
		show((byte) 1);
		while(!ended) {
			frame();
			if(startForce != 0) {
				byte force = startForce;
				// Cleared before the game, so the title does not start it again.
				startForce = 0;
				playGame(force, false);
				playLoadedGames();
			} else if(loadSlot != 0) {
				playLoadedGames();
			}
		}
	}

	/**
	 * One frame: the pending key goes to the handler of the situation, then the screen is drawn.
	 */
	private void frame() {
		int key = canvas.getKeyState();
		if(key != 0) {
			if(screen == 19) {
				// a world event waits for any key
				answered = true;
			} else if(screen == 0) {
			} else if(!inGame) {
				canvas.handleKeyPress();
			} else if(screen == 20) {
				canvas.handleWarKeys();
			} else if(screen == 21) {
				canvas.handleBattleKeys();
			} else if(screen == 22) {
				canvas.handleDuelKeys();
			} else if(actingForce == playerForce || screen == 23) {
				canvas.processInput();
			}
			// Cleared after handling, so a key acts only once.
			canvas.clearKeyState((byte) key);
		}
		if(screen == 23 && phase == 1) {
			// the ending's last key has quit the MIDlet: nothing more is drawn
			return;
		}
		canvas.repaint();
		canvas.serviceRepaints();
		try {
			Thread.sleep(50);
		} catch(InterruptedException e) {
		}
	}

	private void show(byte mode) {
		screen = mode;
		canvas.setScreen(mode);
	}

	/**
	 * Opens a screen and runs frames until the canvas answers on it (chooseAction, closeReport,
	 * selectTarget, or any key on a world event); returns the answer.
	 */
	private int ask(byte mode) {
		show(mode);
		return waitAnswer();
	}

	/** Runs frames until the canvas answers on the screen already open. */
	private int waitAnswer() {
		// Cleared first, so an answer left from an earlier screen does not end this wait.
		answered = false;
		while(!answered) {
			frame();
		}
		return answer;
	}

	/** Runs frames until the canvas writes phase; returns it and clears it. */
	private byte waitPhase() {
		// Cleared before and after, so a phase raised earlier ends neither this wait nor the next.
		phase = 0;
		while(phase == 0) {
			frame();
		}
		byte value = phase;
		phase = 0;
		return value;
	}

	/** Runs a number of frames, so that a screen stays up for a moment. */
	private void pauseFrames(int count) {
		for(int i = 0; i < count; i++) {
			frame();
		}
	}

	private void record(int value) {
		answer = value;
		answered = true;
	}

	public final void chooseAction(int choice) {
		record(choice);
	}

	public final void closeReport() {
		record(0);
	}

	public final void selectTarget(byte city, int cancelled) {
		// currentCommand 0 is the free map: cancel ends the month and a pick opens the city screen
		// (6). Within a command the waiting pickCity gets the city, or -1.
		if(currentCommand == 0) {
			if(cancelled != 0) {
				monthOver = true;
			} else {
				currentCity = city;
				show((byte) 6);
			}
			return;
		}
		record(cancelled != 0 ? -1 : city);
	}

	public final void startCommand(byte commandId) {
		if(commandId == 0) {
			toMap();
			return;
		}
		pendingCommand = commandId;
	}

	public final void startGame(byte forceSlot) {
		startForce = forceSlot;
	}

	private void toMap() {
		currentCommand = 0;
		canvas.locateSelectedCity();
		show((byte) 4);
	}

	/** The result screen: the text and the portrait, until a key closes it. */
	private void report(short general, String text) {
		reporterId = general;
		reportText = text;
		ask((byte) 10);
	}

	/** A map pick for the current command; returns the city, or -1 when cancelled. */
	private int pickCity() {
		canvas.locateSelectedCity();
		return ask((byte) 4);
	}

	/**
	 * The general list of screen 7 over the given ids; returns 0 when finished (the choice is in
	 * selected) and 1 when cancelled.
	 */
	private int pickGenerals(short[] ids, int count, boolean single, boolean confirm) {
		for(int i = 0; i < count; i++) {
			candidateGenerals[i] = ids[i];
		}
		candidateCount = (byte) count;
		listFromCity = false;
		singleSelect = single;
		needsConfirm = confirm;
		clearSelection();
		return ask((byte) 7);
	}

	private void clearSelection() {
		for(int i = 0; i < selected.length; i++) {
			selected[i] = false;
		}
	}

	/** The first marked general of the list, or 0. */
	private short firstSelected() {
		for(short g = 1; g < selected.length; g++) {
			if(selected[g]) {
				return g;
			}
		}
		return 0;
	}

	private short[] cityOfficers(byte city) {
		short[] ids = new short[officerCounts[city]];
		System.arraycopy(officers[city], 0, ids, 0, ids.length);
		return ids;
	}

	// ---------------- the world ----------------

	/**
	 * Fills every general, city and force for a new game from /world.txt, a plain text file of
	 * whitespace-separated numbers, with '#' lines as comments. Its layout, in order:
	 * the start year and month; for the forces 1..7 the ruler's general id and the colour index;
	 * for the cities 1..36 the force (0 = empty), gold, food, treasures, population, order,
	 * agriculture, commerce, disaster prevention, reserve troops and shop table; for the generals
	 * 1..228 the force (0 = free), the city, troop type, soldiers, stamina, attack, defense,
	 * intellect, charm, speed, loyalty, item, horse and rank; the number of items, then the price
	 * and name of each item from id 0; the number of shop tables, then for each the item ids of
	 * the shop categories 0..3, four rows each; the number of neighbouring city pairs, then the
	 * pairs. Names of generals and cities come from GameStrings.
	 */
	private void newWorld() {
		data = readFile("/world.txt");
		dataPos = 0;
		year = (short) nextNumber();
		month = (byte) nextNumber();
		for(byte f = 1; f <= 7; f++) {
			rulerGenerals[f] = (short) nextNumber();
			forceColors[f] = (byte) nextNumber();
			rulerIds[f] = f;
		}
		rulerIds[8] = 8;
		// The custom force takes colour 8, as the ruler list draws its row 8.
		forceColors[8] = 8;
		rulerGenerals[8] = 0;
		for(byte c = 1; c <= 36; c++) {
			cityNames[c] = GameStrings.cityNames[c];
			cityForce[c] = (byte) nextNumber();
			// An empty city (force 0) gets rulerGenerals[0], which nothing here sets, so its owner
			// is 0.
			owner[c] = rulerGenerals[cityForce[c]];
			cityGold[c] = (short) nextNumber();
			cityFood[c] = (short) nextNumber();
			cityStock[c] = (byte) nextNumber();
			cityPopulation[c] = nextNumber();
			cityOrder[c] = (short) nextNumber();
			cityAgriculture[c] = (short) nextNumber();
			cityCommerce[c] = (short) nextNumber();
			cityDisasterPrevention[c] = (short) nextNumber();
			cityTroops[c] = (short) nextNumber();
			cityShopTable[c] = (byte) nextNumber();
			officerCounts[c] = 0;
			cityGovernors[c] = 0;
		}
		// Id 0 stands for no general and prints as an empty name.
		generalNames[0] = "";
		for(short g = 1; g <= 228; g++) {
			generalNames[g] = GameStrings.generalNames[g];
			generalIds[g] = g;
			generalOwner[g] = (byte) nextNumber();
			byte city = (byte) nextNumber();
			generalTypes[g] = (byte) nextNumber();
			generalSoldiers[g] = (short) nextNumber();
			generalMaxHp[g] = (byte) nextNumber();
			generalHp[g] = generalMaxHp[g];
			generalAttack[g] = (byte) nextNumber();
			generalDefense[g] = (byte) nextNumber();
			generalIntellect[g] = (byte) nextNumber();
			generalCharm[g] = (byte) nextNumber();
			generalSpeed[g] = (byte) nextNumber();
			generalLoyalty[g] = (byte) nextNumber();
			firstItem[g] = (byte) nextNumber();
			secondItem[g] = (byte) nextNumber();
			generalRanks[g] = (byte) nextNumber();
			generalExp[g] = 0;
			defenseProgress[g] = intellectProgress[g] = attackProgress[g] = charmProgress[g] = speedProgress[g] = 0;
			generalStatus[g] = generalTask[g] = generalTimer[g] = 0;
			// a free general has no place in a city's officers; generalTarget keeps the city he lives in
			generalTarget[g] = city;
			if(generalOwner[g] != 0) {
				addOfficer(city, g);
			}
		}
		int count = nextNumber();
		itemNames = new String[count];
		itemPrices = new short[count];
		for(int i = 0; i < count; i++) {
			itemPrices[i] = (short) nextNumber();
			itemNames[i] = nextWord();
		}
		count = nextNumber();
		shopItems0 = new byte[count][4];
		shopItems1 = new byte[count][4];
		shopItems2 = new byte[count][4];
		shopItems3 = new byte[count][4];
		// For each table the four categories follow one another, four item ids each, in the order
		// of the file.
		byte[][][] tables = {shopItems0, shopItems1, shopItems2, shopItems3};
		for(int t = 0; t < count; t++) {
			for(int k = 0; k < 4; k++) {
				for(int row = 0; row < 4; row++) {
					tables[k][t][row] = (byte) nextNumber();
				}
			}
		}
		count = nextNumber();
		for(int i = 0; i < count; i++) {
			int a = nextNumber();
			int b = nextNumber();
			// Borders are symmetric, so each pair is listed once.
			borders[a][b] = true;
			borders[b][a] = true;
		}
		// Parsing is over; the buffer is dropped.
		data = null;
		// The governors wait until every general is placed, as chooseGovernor reads the full
		// officer lists and owner.
		for(byte c = 1; c <= 36; c++) {
			chooseGovernor(c);
		}
		for(byte f = 1; f <= 8; f++) {
			truceMonths[f] = 0;
		}
		countCities();
	}

	private int nextNumber() {
		return Integer.parseInt(nextWord());
	}

	private String nextWord() {
		while(true) {
			// Bytes are signed: the UTF-8 bytes of the Chinese names are negative and so count as
			// part of a word, not as whitespace.
			while(dataPos < data.length && data[dataPos] <= ' ' && data[dataPos] >= 0) {
				dataPos++;
			}
			if(data[dataPos] != '#') {
				break;
			}
			// A comment runs to the end of its line. The file must hold every word the layout asks
			// for, and a '#' line must end with a newline, or data[dataPos] runs past the end.
			while(data[dataPos] != '\n') {
				dataPos++;
			}
		}
		int start = dataPos;
		while(dataPos < data.length && (data[dataPos] > ' ' || data[dataPos] < 0)) {
			dataPos++;
		}
		try {
			return new String(data, start, dataPos - start, "UTF-8");
		} catch(java.io.UnsupportedEncodingException e) {
			return new String(data, start, dataPos - start);
		}
	}

	private void addOfficer(byte city, short general) {
		// No check for duplicates: the caller removes a general from his old city first. officers
		// has room for 232 ids, so one city can hold every general.
		officers[city][officerCounts[city]] = general;
		officerCounts[city]++;
		cityArmyTotal[city] += generalSoldiers[general];
	}

	private void removeOfficer(byte city, short general) {
		for(int i = 0; i < officerCounts[city]; i++) {
			if(officers[city][i] == general) {
				officerCounts[city]--;
				// The last officer fills the gap, so the list order is not kept. A general not in
				// the list changes nothing.
				officers[city][i] = officers[city][officerCounts[city]];
				officers[city][officerCounts[city]] = 0;
				cityArmyTotal[city] -= generalSoldiers[general];
				// A departing governor is replaced at once, so a city with officers keeps one.
				if(cityGovernors[city] == general) {
					chooseGovernor(city);
				}
				return;
			}
		}
	}

	/** The ruler governs his own seat; elsewhere the officer of the highest charm does. */
	private void chooseGovernor(byte city) {
		short best = 0;
		for(int i = 0; i < officerCounts[city]; i++) {
			short g = officers[city][i];
			// The ruler takes his own seat at once. Otherwise only a strictly higher charm wins,
			// so ties keep the earlier officer, and an empty city gets 0.
			if(g == owner[city]) {
				best = g;
				break;
			}
			if(best == 0 || generalCharm[g] > generalCharm[best]) {
				best = g;
			}
		}
		cityGovernors[city] = best;
	}

	private void countCities() {
		for(byte f = 0; f <= 8; f++) {
			forceCityCounts[f] = 0;
		}
		for(byte c = 1; c <= 36; c++) {
			forceCityCounts[cityForce[c]]++;
			// The army totals are rebuilt here too, so the running sums of addOfficer and
			// removeOfficer are made good on each count.
			cityArmyTotal[c] = totalSoldiers(officers[c], officerCounts[c]);
		}
		// Empty cities were counted on force 0; clearing it keeps 0 from ever passing for a living
		// force.
		forceCityCounts[0] = 0;
	}

	/** The city where the general serves, or 0. */
	private byte cityOf(short general) {
		for(byte c = 1; c <= 36; c++) {
			for(int i = 0; i < officerCounts[c]; i++) {
				if(officers[c][i] == general) {
					return c;
				}
			}
		}
		return 0;
	}

	public final int totalSoldiers(short[] ids, byte count) {
		int sum = 0;
		for(int i = 0; i < count; i++) {
			sum += generalSoldiers[ids[i]];
		}
		return sum;
	}

	public final boolean isAllied(byte forceSlot) {
		return truceMonths[forceSlot] > 0;
	}

	public static final boolean isNeighbor(byte a, byte b) {
		return borders[a][b];
	}

	// ---------------- the month loop ----------------

	/** The month loop; a loaded game's first month goes on at the player's turn. */
	private void playGame(byte force, boolean loaded) {
		playerForce = force;
		actingForce = force;
		inGame = true;
		currentCity = cityOf(rulerGenerals[force]);
		// A loaded game resumes at the player's force, so the forces before it do not move twice
		// that month. From the next month on every force starts at 1.
		byte first = loaded ? force : 1;
		while(inGame) {
			for(byte f = first; f <= 8 && inGame; f++) {
				// A force without cities has fallen and takes no turn.
				if(forceCityCounts[f] == 0) {
					continue;
				}
				actingForce = f;
				if(f == playerForce) {
					playerTurn();
				} else {
					aiTurn(f);
				}
				if(checkEnd()) {
					return;
				}
			}
			first = 1;
			if(inGame) {
				nextMonth();
			}
		}
	}

	private void playerTurn() {
		monthOver = false;
		// The city shown last may have been lost in the other forces' turns.
		if(cityForce[currentCity] != playerForce) {
			currentCity = firstCity(playerForce);
		}
		toMap();
		while(!monthOver && inGame && !gameDecided()) {
			frame();
			if(pendingCommand != 0) {
				byte command = pendingCommand;
				pendingCommand = 0;
				currentCommand = command;
				commandStep = 0;
				runCommand(command);
				// Back on the city screen (6) unless the command ended the month or the game.
				if(inGame && !monthOver && !gameDecided()) {
					currentCommand = 0;
					show((byte) 6);
				}
			}
		}
	}

	private byte firstCity(byte force) {
		for(byte c = 1; c <= 36; c++) {
			if(cityForce[c] == force) {
				return c;
			}
		}
		return 0;
	}

	/** Runs one command of the city menu; the screen goes back to the city when it returns. */
	private void runCommand(byte command) {
		switch(command) {
			case 1: commandMove(); break;
			case 2: commandRecruit(); break;
			case 3: commandWar(); break;
			case 4: commandScout(); break;
			case 5: commandTruce(); break;
			case 6: commandSearch(); break;
			case 7: commandEmploy(); break;
			case 8: commandReward(); break;
			case 9: commandAppoint(); break;
			case 10: case 11: case 13: case 14: commandDevelop(command); break;
			case 12: commandTransport(); break;
			case 15: commandTrade(); break;
			case 16: commandWeapons(); break;
			case 18: commandAcademy(); break;
			case 19: commandHospital(); break;
			case 20: case 21: commandLure(command); break;
			case 22: case 23: commandSaveLoad(command); break;
			default: break;
		}
	}

	private void nextMonth() {
		month++;
		if(month > 12) {
			month = 1;
			year++;
		}
		for(byte f = 1; f <= 8; f++) {
			if(truceMonths[f] > 0) {
				truceMonths[f]--;
				if(truceMonths[f] == 0) {
					eventForce = f;
					worldEvent(14);
				}
			}
		}
		if(month == 1) {
			// the gold harvest: each city collects its commerce
			for(byte c = 1; c <= 36; c++) {
				if(cityForce[c] != 0) {
					// cap keeps the shorts at or below 30000 so the sums cannot wrap; it clamps
					// only from above.
					cityGold[c] = cap(cityGold[c] + cityCommerce[c], 30000);
				}
			}
			worldEvent(10);
		} else if(month == 7) {
			// the food harvest: each city collects its agriculture and population
			for(byte c = 1; c <= 36; c++) {
				if(cityForce[c] != 0) {
					// Example: agriculture 200 and 150000 people bring 400 + 150 = 550 food.
					cityFood[c] = cap(cityFood[c] + cityAgriculture[c] * 2 + cityPopulation[c] / 1000, 30000);
				}
			}
			worldEvent(11);
		}
		// a disaster strikes now and then; disaster prevention spares a city
		if(random.nextInt(6) == 0) {
			// The kind picks the event code, 6..9.
			byte kind = (byte) (6 + random.nextInt(4));
			cityListCount = 0;
			for(byte c = 1; c <= 36; c++) {
				// A city is struck when the roll reaches its prevention and a further one in six
				// comes up; prevention 100 always spares it. Empty cities can be struck too and go
				// into the event's list.
				if(random.nextInt(100) >= cityDisasterPrevention[c] && random.nextInt(6) == 0) {
					cityList[cityListCount++] = c;
					cityFood[c] = (short) (cityFood[c] * 3 / 4);
					cityPopulation[c] = cityPopulation[c] * 9 / 10;
					cityAgriculture[c] = (short) (cityAgriculture[c] * 9 / 10);
				}
			}
			if(cityListCount > 0) {
				worldEvent(kind);
			}
		}
		// riots where order is low
		cityListCount = 0;
		for(byte c = 1; c <= 36; c++) {
			// Order below 30 brings a riot one month in four: a fifth of the gold and a twentieth
			// of the people are lost.
			if(cityForce[c] != 0 && cityOrder[c] < 30 && random.nextInt(4) == 0) {
				cityList[cityListCount++] = c;
				cityGold[c] = (short) (cityGold[c] * 4 / 5);
				cityPopulation[c] = cityPopulation[c] * 19 / 20;
			}
		}
		if(cityListCount > 0) {
			worldEvent(13);
		}
		playerGeneralsEvents();
	}

	private static short cap(int value, int max) {
		return (short) (value > max ? max : value);
	}

	/** Shows event code on screen 19 until a key is pressed. */
	private void worldEvent(int code) {
		resultValue = (short) code;
		ask((byte) 19);
	}

	/**
	 * A free general in one of the player's cities may join (12); an officer of low loyalty may
	 * be courted by a neighbour (16), and below 25 he goes over to it (17).
	 */
	private void playerGeneralsEvents() {
		for(short g = 1; g <= 228; g++) {
			byte c = generalTarget[g];
			// generalTarget is where a free general lives. One in 40 such generals in the player's
			// cities joins each month, with loyalty 60..89.
			if(generalOwner[g] == 0 && generalIds[g] != 0 && cityForce[c] == playerForce && random.nextInt(40) == 0) {
				actingGeneral = g;
				targetGeneral = cityGovernors[c];
				generalOwner[g] = playerForce;
				generalLoyalty[g] = (byte) (60 + random.nextInt(30));
				addOfficer(c, g);
				worldEvent(12);
			}
		}
		byte[] cities = citiesOf(playerForce);
		for(int i = 0; i < cities.length; i++) {
			byte c = cities[i];
			for(int k = 0; k < officerCounts[c]; k++) {
				short g = officers[c][k];
				// Only loyalty below 40, one month in eight; event 16 shows even when he stays.
				if(generalLoyalty[g] >= 40 || random.nextInt(8) != 0) {
					continue;
				}
				byte enemy = enemyNeighbor(c, playerForce);
				if(enemy == 0) {
					continue;
				}
				targetGeneral = g;
				worldEvent(16);
				// At most one officer goes over in a month, hence the return. currentCity points
				// at the new city only while event 17 shows.
				if(generalLoyalty[g] < 25) {
					removeOfficer(c, g);
					generalOwner[g] = cityForce[enemy];
					generalLoyalty[g] = 70;
					addOfficer(enemy, g);
					currentCity = enemy;
					worldEvent(17);
					currentCity = c;
					return;
				}
			}
		}
	}

	private byte[] citiesOf(byte force) {
		// The list is sized by forceCityCounts, so countCities must have run since the last change
		// of cityForce.
		byte[] list = new byte[forceCityCounts[force]];
		int n = 0;
		for(byte c = 1; c <= 36 && n < list.length; c++) {
			if(cityForce[c] == force) {
				list[n++] = c;
			}
		}
		return list;
	}

	/** A neighbouring city of another force, or 0. */
	private byte enemyNeighbor(byte city, byte force) {
		for(byte b = 1; b <= 36; b++) {
			if(borders[city][b] && cityForce[b] != 0 && cityForce[b] != force) {
				return b;
			}
		}
		return 0;
	}

	// ---------------- the other forces ----------------

	/**
	 * The plainest strategy: every city develops and recruits with what it has; then the force
	 * takes one empty neighbouring city, or attacks one neighbour it outnumbers.
	 */
	private void aiTurn(byte force) {
		show((byte) 4);
		pauseFrames(10);
		byte[] cities = citiesOf(force);
		for(int i = 0; i < cities.length; i++) {
			byte c = cities[i];
			// Spending only at 200 gold or more leaves at least 100. The lower of agriculture and
			// commerce gets the 10 points.
			if(cityGold[c] >= 200) {
				cityGold[c] -= 100;
				if(cityAgriculture[c] < cityCommerce[c]) {
					cityAgriculture[c] = cap(cityAgriculture[c] + 10, 999);
				} else {
					cityCommerce[c] = cap(cityCommerce[c] + 10, 999);
				}
			}
			for(int k = 0; k < officerCounts[c] && cityGold[c] >= 100; k++) {
				short g = officers[c][k];
				// 500 soldiers for 100 gold and 500 people each time, so no general passes 3000
				// this way. It stops once the city holds less than 100 gold.
				if(generalSoldiers[g] <= 2500 && cityPopulation[c] > 10000) {
					generalSoldiers[g] += 500;
					cityGold[c] -= 100;
					cityPopulation[c] -= 500;
				}
			}
			cityArmyTotal[c] = totalSoldiers(officers[c], officerCounts[c]);
		}
		for(int i = 0; i < cities.length; i++) {
			byte c = cities[i];
			// A city with one officer never sends him out. The last officer goes unless he is the
			// ruler.
			if(officerCounts[c] < 2) {
				continue;
			}
			for(byte b = 1; b <= 36; b++) {
				if(!borders[c][b]) {
					continue;
				}
				if(cityForce[b] == 0) {
					short g = officers[c][officerCounts[c] - 1];
					if(g == owner[c]) {
						continue;
					}
					removeOfficer(c, g);
					takeCity(b, force);
					addOfficer(b, g);
					chooseGovernor(b);
					currentCity = c;
					targetCity = b;
					worldEvent(2);
					// At most one new city per turn, and taking one skips the attack.
					return;
				}
			}
		}
		for(int i = 0; i < cities.length; i++) {
			byte c = cities[i];
			for(byte b = 1; b <= 36; b++) {
				// A truce keeps this force off the player's cities only. Example: 3000 against
				// 2000 is not enough, as 3000 > 2000 * 3 / 2 is false; the officer count keeps the
				// governor at home.
				if(borders[c][b] && cityForce[b] != 0 && cityForce[b] != force
						&& !(cityForce[b] == playerForce && isAllied(force))
						&& cityArmyTotal[c] > cityArmyTotal[b] * 3 / 2 && officerCounts[c] >= 2
						&& random.nextInt(3) == 0) {
					currentCity = c;
					targetCity = b;
					worldEvent(1);
					aiAttack(c, b, force);
					return;
				}
			}
		}
	}

	private void takeCity(byte city, byte force) {
		cityForce[city] = force;
		owner[city] = rulerGenerals[force];
		countCities();
	}

	/**
	 * An attack from city a on city b: the marching army is every officer but the governor. The
	 * side with the greater strength (soldiers and attack) wins; the loser's generals lose half
	 * their soldiers. The defenders of a taken city withdraw to another city of theirs, or are
	 * released.
	 */
	private void aiAttack(byte a, byte b, byte force) {
		if(cityForce[b] == playerForce) {
			defendCity(a, b);
			return;
		}
		byte defender = cityForce[b];
		short[] army = new short[officerCounts[a]];
		int n = 0;
		for(int i = 0; i < officerCounts[a]; i++) {
			if(officers[a][i] != cityGovernors[a]) {
				army[n++] = officers[a][i];
			}
		}
		int attack = 0;
		for(int i = 0; i < n; i++) {
			// Example: 2000 soldiers with attack 70 count 2000 * 120 / 100 = 2400. A tie goes to
			// the defender.
			attack += generalSoldiers[army[i]] * (50 + generalAttack[army[i]]) / 100;
		}
		// Half the city's reserve troops defend along with its officers, who count 60 + defense
		// percent.
		int defence = cityTroops[b] / 2;
		for(int i = 0; i < officerCounts[b]; i++) {
			short g = officers[b][i];
			defence += generalSoldiers[g] * (60 + generalDefense[g]) / 100;
		}
		currentCity = a;
		targetCity = b;
		if(attack <= defence) {
			for(int i = 0; i < n; i++) {
				generalSoldiers[army[i]] /= 2;
			}
			countCities();
			worldEvent(5);
			return;
		}
		// A copy, as removeOfficer reorders officers[b] while the loop runs.
		short[] losers = cityOfficers(b);
		byte refuge = 0;
		for(byte c = 1; c <= 36; c++) {
			// The first city of the defender is taken, then any later one that borders b replaces
			// it. The result is the last neighbouring city, or the first city when none borders b.
			if(c != b && cityForce[c] == defender && (refuge == 0 || borders[b][c])) {
				refuge = c;
			}
		}
		for(int i = 0; i < losers.length; i++) {
			short g = losers[i];
			removeOfficer(b, g);
			generalSoldiers[g] /= 2;
			if(refuge != 0) {
				addOfficer(refuge, g);
			} else {
				generalOwner[g] = 0;
				generalTarget[g] = b;
			}
		}
		cityTroops[b] = 0;
		takeCity(b, force);
		for(int i = 0; i < n; i++) {
			removeOfficer(a, army[i]);
			addOfficer(b, army[i]);
		}
		chooseGovernor(b);
		countCities();
		worldEvent(4);
		if(forceCityCounts[defender] == 0) {
			forceFalls(defender);
		} else if(refuge != 0) {
			chooseGovernor(refuge);
		}
	}

	/** A force without cities is destroyed (18); its ruler is gone, its generals are free. */
	private void forceFalls(byte force) {
		targetGeneral = rulerGenerals[force];
		if(force != playerForce) {
			worldEvent(18);
		}
		for(short g = 1; g < 232; g++) {
			if(generalOwner[g] == force) {
				generalOwner[g] = 0;
			}
		}
	}

	/** The player holds every city, or none. */
	private boolean gameDecided() {
		return forceCityCounts[playerForce] == 0 || forceCityCounts[playerForce] >= 36;
	}

	/**
	 * The end of the game: every city held, or the player's force destroyed; the ending screen
	 * then takes the keys, in whichever force's turn it came, until the last one quits.
	 */
	private boolean checkEnd() {
		if(!gameDecided()) {
			return false;
		}
		show((byte) 23);
		waitPhase();
		ended = true;
		inGame = false;
		return true;
	}

	public final void refreshState() {
		// resultValue is 1 when the player lost every city, 0 when he holds them all.
		resultValue = (short) (forceCityCounts[playerForce] == 0 ? 1 : 0);
		level = forceCityCounts[playerForce] * 100 / 36;
		int generals = 0;
		for(short g = 1; g < 232; g++) {
			if(generalOwner[g] == playerForce) {
				generals++;
			}
		}
		// Example: 18 cities give level 50. With 10 generals, year 200 month 6 and difficulty 2,
		// score = 5000 + 100 + (1200 - 126) * 2 = 7248. Late dates make the date term negative,
		// hence the clamp.
		score = level * 100 + generals * 10 + (1200 - ((year - 190) * 12 + month)) * difficulty;
		if(score < 0) {
			score = 0;
		}
	}

	/**
	 * Ending text index: the grade of one national figure over the player's cities, 0 farming,
	 * 1 commerce, 2 disaster prevention, 3 population, 4 loyalty, 5 order, 6 soldiers.
	 */
	public final String getText(int index) {
		String[] row = GameStrings.nationalStatusDescriptions[index];
		int value = 0;
		int max = 1;
		int cities = 0;
		for(byte c = 1; c <= 36; c++) {
			if(cityForce[c] != playerForce) {
				continue;
			}
			cities++;
			switch(index) {
				case 0: value += cityAgriculture[c]; max = 1000; break;
				case 1: value += cityCommerce[c]; max = 1000; break;
				case 2: value += cityDisasterPrevention[c]; max = 100; break;
				case 3: value += cityPopulation[c] / 1000; max = 300; break;
				case 4:
					for(int i = 0; i < officerCounts[c]; i++) {
						// Each city adds its officers' average loyalty, divided term by term, so
						// the figure sums averages per city like the others.
						value += generalLoyalty[officers[c][i]] / (officerCounts[c]);
					}
					max = 100;
					break;
				case 5: value += cityOrder[c]; max = 100; break;
				default: value += cityArmyTotal[c] / 10; max = 3000; break;
			}
		}
		// The average is scaled onto the rows. With 5 rows, an average agriculture of 600 gives
		// 600 * 5 / 1001 = 2; max + 1 keeps the top value inside the table.
		int grade = cities == 0 ? 0 : value / cities * row.length / (max + 1);
		if(grade >= row.length) {
			grade = row.length - 1;
		}
		return row[grade];
	}

	// ---------------- the city commands ----------------

	/**
	 * 移动: a neighbouring city of the player, then the generals who go. Emptying the city asks
	 * whether to give it up; a governor who leaves is replaced by the player's choice.
	 */
	private void commandMove() {
		byte from = currentCity;
		int city = pickCity();
		if(city < 0) {
			return;
		}
		byte to = (byte) city;
		targetCity = to;
		short[] ids = cityOfficers(from);
		if(pickGenerals(ids, ids.length, false, true) != 0) {
			return;
		}
		short[] movers = chosen(ids);
		if(movers.length == ids.length) {
			canvas.setCityUnguarded();
			if(waitAnswer() != 0) {
				return;
			}
		}
		short governor = cityGovernors[from];
		for(int i = 0; i < movers.length; i++) {
			removeOfficer(from, movers[i]);
			addOfficer(to, movers[i]);
		}
		// The receiving city re-elects when it had no governor or when its ruler was among the
		// movers, so that the ruler governs his seat.
		if(cityGovernors[to] == 0 || selected[owner[to]]) {
			chooseGovernor(to);
		}
		if(officerCounts[from] == 0) {
			// An emptied city falls back to no force.
			cityForce[from] = 0;
			owner[from] = 0;
			countCities();
			currentCity = to;
		} else if(cityGovernors[from] != governor) {
			// The governor left with the movers: the player picks the new one among those who
			// stay.
			commandStep = 2;
			ids = cityOfficers(from);
			pickGenerals(ids, ids.length, true, false);
			cityGovernors[from] = firstSelected();
		}
		report(movers[0], GameStrings.actionResultMessages[0][0]);
	}

	/** 征兵: screen 8 recruits (recruit) and hands the reserve out to the generals itself. */
	private void commandRecruit() {
		ask((byte) 8);
	}

	/**
	 * 搜索: one of five outcomes, each as likely: nothing, food, gold, a free general of the city
	 * who joins (nothing when there is none), a treasure.
	 */
	private void commandSearch() {
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		byte c = currentCity;
		actingGeneral = g;
		// Each outcome has chance 1/5: food 100..299, gold 50..149, or a treasure up to 99.
		commandKind = (byte) random.nextInt(5);
		resultValue = 0;
		if(commandKind == 1) {
			resultValue = (short) (100 + random.nextInt(200));
			cityFood[c] = cap(cityFood[c] + resultValue, 30000);
		} else if(commandKind == 2) {
			resultValue = (short) (50 + random.nextInt(100));
			cityGold[c] = cap(cityGold[c] + resultValue, 30000);
		} else if(commandKind == 3) {
			short[] free = freeGenerals(c);
			if(free.length == 0) {
				commandKind = 0;
			} else {
				join(free[random.nextInt(free.length)], c);
			}
		} else if(commandKind == 4) {
			resultValue = 1;
			cityStock[c] = (byte) cap(cityStock[c] + 1, 99);
		}
		ask((byte) 11);
	}

	/** 登用: a free general of the city joins when a roll falls below the governor's charm. */
	private void commandEmploy() {
		byte c = currentCity;
		short[] free = freeGenerals(c);
		if(pickGenerals(free, free.length, true, true) != 0) {
			return;
		}
		short g = firstSelected();
		// Example: a governor of charm 70 wins a general seven times in ten.
		if(random.nextInt(100) < generalCharm[cityGovernors[c]]) {
			join(g, c);
			report(g, GameStrings.actionResultMessages[2][0]);
		} else {
			report(g, GameStrings.actionResultMessages[2][1]);
		}
	}

	/** 奖赏: screen 12 gives gold or a treasure (finishGoldInput). */
	private void commandReward() {
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		actingGeneral = g;
		if(ask((byte) 12) == 0) {
			report(g, GameStrings.actionResultMessages[2][2]);
		}
	}

	/** 任命: a new governor, except in the ruler's own seat. */
	private void commandAppoint() {
		short ruler = rulerGenerals[playerForce];
		if(cityOf(ruler) == currentCity) {
			report(ruler, GameStrings.actionResultMessages[2][4]);
			return;
		}
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		cityGovernors[currentCity] = g;
		report(g, GameStrings.actionResultMessages[2][3]);
	}

	/**
	 * 开垦 (10), 劝商 (11), 治水 (13), 巡查 (14): 100 gold for agriculture or commerce (up to 999)
	 * by the general's intellect, disaster prevention (up to 100) by intellect, or order (up to
	 * 100) by charm with 1000 people per point. actionResultMessages[3] holds the four rises at 0,
	 * 1, 3, 4 and the four figures at their top at 2, 5, 6, 7.
	 */
	private void commandDevelop(byte command) {
		byte c = currentCity;
		// 10 and 11 map to 0 and 1, 13 and 14 to 2 and 3, the index into figures.
		byte kind = (byte) (command < 12 ? command - 10 : command - 11);
		short[][] figures = {cityAgriculture, cityCommerce, cityDisasterPrevention, cityOrder};
		short[] stats = figures[kind];
		int max = kind < 2 ? 999 : 100;
		String[] texts = GameStrings.actionResultMessages[3];
		if(stats[c] >= max) {
			// At the top, kind 0 shows text 2 and kinds 1..3 texts 5..7.
			report(cityGovernors[c], texts[kind == 0 ? 2 : kind + 4]);
			return;
		}
		if(cityGold[c] < 100) {
			report(cityGovernors[c], GameStrings.actionResultMessages[1][2]);
			return;
		}
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		actingGeneral = g;
		commandKind = kind;
		resultValue = 100;
		if(ask((byte) 13) != 0) {
			return;
		}
		// The cost is read back from resultValue after screen 13.
		cityGold[c] -= resultValue;
		// Example: intellect 80 gives 5 + 8 = 13 agriculture or commerce, or 1 + 4 = 5 disaster
		// prevention; charm 60 gives 1 + 3 = 4 order and 4000 people.
		int gain = kind < 2 ? 5 + generalIntellect[g] / 10 : 1 + (kind == 2 ? generalIntellect[g] : generalCharm[g]) / 20;
		stats[c] = cap(stats[c] + gain, max);
		if(kind == 3) {
			cityPopulation[c] += gain * 1000;
		}
		// The rises: kinds 0 and 1 show texts 0 and 1, kinds 2 and 3 texts 3 and 4.
		report(g, texts[kind < 2 ? kind : kind + 1]);
	}

	/** 输送: a neighbouring city of the player, then screen 9 (applyValues). */
	private void commandTransport() {
		int city = pickCity();
		if(city < 0) {
			return;
		}
		targetCity = (byte) city;
		ask((byte) 9);
	}

	/** 金粮: screen 16 trades gold and food itself. */
	private void commandTrade() {
		if(ask((byte) 16) == 0) {
			report(cityGovernors[currentCity], GameStrings.actionResultMessages[4][0]);
		}
	}

	/** 武器: the buyer, then screen 17, which pays and equips him. */
	private void commandWeapons() {
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		actingGeneral = g;
		canvas.ownGeneral = g;
		// The horse before the purchase tells whether screen 17 bought a new one.
		byte horse = secondItem[g];
		int result = ask((byte) 17);
		String[] texts = GameStrings.actionResultMessages[4];
		if(result == 0 && secondItem[g] != horse) {
			report(g, new StringBuffer(texts[1].substring(0, 4)).append(texts[2]).toString());
		} else if(result == 0) {
			report(g, texts[1]);
		} else if(result == 2) {
			report(g, "金子不足,无法购买兵器!");
		} else if(result == 3) {
			report(g, "阁下无能力购买此兵器!");
		}
	}

	/** 学院: 100 gold for 3 points of intellect (up to 100). */
	private void commandAcademy() {
		byte c = currentCity;
		if(cityGold[c] < 100) {
			report(cityGovernors[c], GameStrings.actionResultMessages[1][2]);
			return;
		}
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		cityGold[c] -= 100;
		generalIntellect[g] = (byte) cap(generalIntellect[g] + 3, 100);
		report(g, GameStrings.actionResultMessages[4][3]);
	}

	/** 医馆: 100 gold restores a general's stamina. */
	private void commandHospital() {
		byte c = currentCity;
		short g = pickOfficer();
		if(g == 0) {
			return;
		}
		if(generalHp[g] == generalMaxHp[g]) {
			report(g, "当前武将毋需治疗!");
		} else if(cityGold[c] < 100) {
			report(g, "金子不够,无法进行治疗!");
		} else {
			cityGold[c] -= 100;
			generalHp[g] = generalMaxHp[g];
			report(g, GameStrings.actionResultMessages[4][4]);
		}
	}

	public final void recruit(short amount, byte city) {
		cityTroops[city] += amount;
		// Five soldiers per gold: 1000 troops cost 200 gold and 1000 people. The amount is not
		// checked here.
		cityGold[city] -= amount / 5;
		cityPopulation[city] -= amount;
	}

	public final void applyValues(int choice, short[] values) {
		if(choice == 0) {
			cityGold[currentCity] -= values[0];
			cityGold[targetCity] += values[0];
			cityFood[currentCity] -= values[1];
			cityFood[targetCity] += values[1];
			cityStock[currentCity] -= values[2];
			cityStock[targetCity] += values[2];
		}
		record(choice);
	}

	/** Gold (1..100) or one treasure (amount 200) for actingGeneral: loyalty + amount / 10 + 1. */
	public final void finishGoldInput(short amount, int choice) {
		if(choice == 0) {
			if(amount == 200) {
				cityStock[currentCity]--;
			} else {
				cityGold[currentCity] -= amount;
			}
			// Example: 50 gold add 6 loyalty and a treasure (200) adds 21, up to 100.
			generalLoyalty[actingGeneral] = (byte) cap(generalLoyalty[actingGeneral] + amount / 10 + 1, 100);
		}
		record(choice);
	}

	/** A list of the city's officers, one to pick; the general, or 0 when cancelled. */
	private short pickOfficer() {
		short[] ids = cityOfficers(currentCity);
		if(pickGenerals(ids, ids.length, true, true) != 0) {
			return 0;
		}
		return firstSelected();
	}

	/** The ids marked in selected, in list order. */
	private short[] chosen(short[] ids) {
		// Two passes, so the result has exactly the length of the marked ids.
		int n = 0;
		for(int i = 0; i < ids.length; i++) {
			if(selected[ids[i]]) {
				n++;
			}
		}
		short[] list = new short[n];
		n = 0;
		for(int i = 0; i < ids.length; i++) {
			if(selected[ids[i]]) {
				list[n++] = ids[i];
			}
		}
		return list;
	}

	/** The free generals who live in the city. */
	private short[] freeGenerals(byte city) {
		short[] list = new short[232];
		int n = 0;
		for(short g = 1; g < 232; g++) {
			if(generalOwner[g] == 0 && generalIds[g] != 0 && generalTarget[g] == city) {
				list[n++] = g;
			}
		}
		short[] result = new short[n];
		System.arraycopy(list, 0, result, 0, n);
		return result;
	}

	/** A free general joins the player in the city. */
	private void join(short general, byte city) {
		generalOwner[general] = playerForce;
		// A general who joins starts with loyalty 60..89.
		generalLoyalty[general] = (byte) (60 + random.nextInt(30));
		addOfficer(city, general);
	}

	// ---------------- diplomacy: truce, lure, scout ----------------

	/**
	 * 同盟: screen 15 offers the other living forces. A proposal costs the current city 500 gold
	 * and succeeds with a chance in percent of its governor's charm; a truce lasts 12 months.
	 */
	private void commandTruce() {
		listSize = 0;
		for(byte f = 1; f <= 8; f++) {
			if(f != playerForce && forceCityCounts[f] > 0) {
				listEntries[listSize++] = f;
			}
		}
		if(listSize == 0) {
			return;
		}
		int force = ask((byte) 15);
		if(force < 0) {
			return;
		}
		short envoy = cityGovernors[currentCity];
		String[] texts = GameStrings.actionResultMessages[1];
		if(cityGold[currentCity] < 500) {
			report(envoy, texts[2]);
			return;
		}
		cityGold[currentCity] -= 500;
		// Example: a governor of charm 70 succeeds seven times in ten; the 500 gold are spent
		// either way.
		if(random.nextInt(100) < generalCharm[envoy]) {
			// nextMonth counts this down and shows event 14 when it ends.
			truceMonths[force] = 12;
			report(envoy, texts[0]);
		} else {
			report(envoy, texts[1]);
		}
	}

	/**
	 * 离间 (20) and 招揽 (21): a general of a city of another ruler. The attempt succeeds with a
	 * chance in percent of the current city's governor's intellect less the general's loyalty;
	 * 离间 then lowers his loyalty by 10, 招揽 brings him to the current city. A ruler never comes.
	 */
	private void commandLure(byte command) {
		int city = pickCity();
		if(city < 0) {
			return;
		}
		targetCity = (byte) city;
		listCity = targetCity;
		listFromCity = true;
		singleSelect = true;
		needsConfirm = true;
		clearSelection();
		int cancelled = ask((byte) 7);
		listFromCity = false;
		if(cancelled != 0) {
			return;
		}
		short g = firstSelected();
		// Example: governor intellect 90 against loyalty 60 gives 30%. A loyalty at or above the
		// intellect never yields.
		boolean success = random.nextInt(100) < generalIntellect[cityGovernors[currentCity]] - generalLoyalty[g];
		String[] texts = GameStrings.actionResultMessages[5];
		if(command == 20) {
			if(success) {
				generalLoyalty[g] = (byte) (generalLoyalty[g] > 10 ? generalLoyalty[g] - 10 : 0);
			}
			report(g, texts[success ? 1 : 0]);
			return;
		}
		// Loyalty 100 marks rulers, so a ruler is never brought over.
		success = success && generalLoyalty[g] < 100;
		if(success) {
			removeOfficer(targetCity, g);
			addOfficer(currentCity, g);
			generalOwner[g] = playerForce;
			generalLoyalty[g] = 70;
		}
		report(g, texts[success ? 3 : 2]);
	}

	/** 情报: each picked city shows on screen 5 until the map pick is cancelled. */
	private void commandScout() {
		int city;
		while((city = pickCity()) >= 0) {
			targetCity = (byte) city;
			ask((byte) 5);
		}
	}

	/** The answer on screen 15: choice 0 proposes a truce to the force, 1 cancels. */
	public final void finishListChoice(byte forceSlot, int choice) {
		record(choice == 0 ? forceSlot : -1);
	}

	// ---------------- war, the field battle and the duel ----------------

	// the war: the attackers' city, the city fought for, the enemy force, who defends
	private byte warFrom;
	private byte warCity;
	private byte enemyForce;
	private boolean playerDefends;
	// the war is decided; playerWon tells who won it
	private boolean warOver;
	private boolean playerWon;
	// the player's ruler or the enemy's ruler fell on the field
	private boolean rulerFell;
	private boolean enemyRulerFell;
	// the retreat at the end of a lost war (messages 7, 20, 21), not the 撤退 command
	private boolean forcedRetreat;
	// the field battle: soldiers of each troop, side 0 ours, side 1 the enemy's
	private short[][] troopSoldiers = new short[2][16];
	private boolean fieldReady;
	private int fieldTicks;
	private byte enemyOrder;
	private byte enemyStrategyPoints;
	private boolean duelPending;
	// the treasure won in this duel: -2 not decided yet, -1 none, else an itemRewardMessages index
	private int rewardIndex;
	private static final byte[] TACTIC_COSTS = {6, 5, 4, 6, 7, 8, 8, 8, 10, 10, 10, 10, 12, 10, 12, 10};
	private static final byte[] TACTIC_RANGES = {1, 1, 1, 1, 1, 2, 2, 3, 2, 2, 1, 2, 3, 2, 3, 0};
	private static final short[] TACTIC_LOSSES = {300, 100, 0, 300, 300, 0, 400, 400, 0, 400, 0, 600, 600, 500, 600, 0};
	private static final byte[] STRATEGY_COSTS = {5, 2, 7, 8, 10, 12};

	/**
	 * 战争: a neighbouring enemy city, the marching generals, the city left behind (abandoned, or
	 * a new governor), the army's commander, its gold and food (14), then the war.
	 */
	private void commandWar() {
		byte a = currentCity;
		boolean target = false;
		for(byte b = 1; b <= 36; b++) {
			// Empty cities count as targets, as force 0 never has a truce.
			if(borders[a][b] && cityForce[b] != playerForce && !isAllied(cityForce[b])) {
				target = true;
			}
		}
		if(!target) {
			report(cityGovernors[a], GameStrings.actionResultMessages[0][1]);
			return;
		}
		int pick = pickCity();
		if(pick < 0) {
			return;
		}
		byte b = (byte) pick;
		targetCity = b;
		if(pickGenerals(cityOfficers(a), officerCounts[a], false, true) != 0) {
			return;
		}
		armyGeneralCount = 0;
		// The war map holds ten units a side; marked officers past the tenth stay home.
		for(int i = 0; i < officerCounts[a] && armyGeneralCount < 10; i++) {
			if(selected[officers[a][i]]) {
				armyGenerals[armyGeneralCount++] = officers[a][i];
			}
		}
		// Only when every officer marches is the city given up.
		boolean abandon = armyGeneralCount == officerCounts[a];
		if(abandon) {
			// the prompt "是否放弃此城市？" stays on the list screen
			canvas.setCityUnguarded();
			if(waitAnswer() != 0) {
				return;
			}
		}
		short governor = cityGovernors[a];
		if(!abandon && marches(governor)) {
			short[] rest = new short[officerCounts[a]];
			int n = 0;
			for(int i = 0; i < officerCounts[a]; i++) {
				if(!marches(officers[a][i])) {
					rest[n++] = officers[a][i];
				}
			}
			commandStep = 3;
			pickGenerals(rest, n, true, false);
			governor = firstSelected();
		}
		if(armyGeneralCount > 1) {
			commandStep = 5;
			listFromCity = false;
			singleSelect = true;
			needsConfirm = false;
			clearSelection();
			ask((byte) 7);
			short commander = firstSelected();
			// The commander changes places with the first general, so armyGenerals[0] leads.
			for(int i = 0; i < armyGeneralCount; i++) {
				if(armyGenerals[i] == commander) {
					armyGenerals[i] = armyGenerals[0];
					armyGenerals[0] = commander;
				}
			}
		}
		commandStep = 0;
		if(ask((byte) 14) != 0) {
			return;
		}
		// The chest leaves the city before the war; settleWar brings it to the winner or back
		// home.
		cityGold[a] -= armyGold;
		cityFood[a] -= armyFood;
		for(int i = 0; i < armyGeneralCount; i++) {
			removeOfficer(a, armyGenerals[i]);
		}
		if(abandon) {
			takeCity(a, (byte) 0);
		} else {
			cityGovernors[a] = governor;
		}
		report(armyGenerals[0], GameStrings.actionResultMessages[0][2]);
		war(a, b, false);
		if(forceCityCounts[playerForce] == 0) {
			monthOver = true;
		} else if(cityForce[b] == playerForce) {
			currentCity = b;
		} else if(cityForce[currentCity] != playerForce) {
			currentCity = firstCity(playerForce);
		}
	}

	private boolean marches(short general) {
		for(int i = 0; i < armyGeneralCount; i++) {
			if(armyGenerals[i] == general) {
				return true;
			}
		}
		return false;
	}

	public final void finishAmountInput(short gold, short food, int choice) {
		if(choice == 0) {
			armyGold = gold;
			armyFood = food;
		}
		record(choice);
	}

	/**
	 * Another force attacks city b of the player from city a: its officers but the governor
	 * march with half of a's gold and food; the player defends b with its officers and stores.
	 */
	private void defendCity(byte a, byte b) {
		byte acting = actingForce;
		// The player acts in this war, so frame passes the keys to him while the enemy attacks.
		// The force whose turn it is comes back after.
		actingForce = playerForce;
		armyGeneralCount = 0;
		for(int i = 0; i < officerCounts[a] && armyGeneralCount < 10; i++) {
			if(officers[a][i] != cityGovernors[a]) {
				armyGenerals[armyGeneralCount++] = officers[a][i];
			}
		}
		for(int i = 0; i < armyGeneralCount; i++) {
			removeOfficer(a, armyGenerals[i]);
		}
		// The attackers march with half of a's gold and food.
		enemyGold = (short) (cityGold[a] / 2);
		enemyFood = (short) (cityFood[a] / 2);
		cityGold[a] -= enemyGold;
		cityFood[a] -= enemyFood;
		war(a, b, true);
		currentCity = a;
		targetCity = b;
		// 5 when the player kept b, 4 when it fell.
		worldEvent(cityForce[b] == playerForce ? 5 : 4);
		actingForce = acting;
	}

	/**
	 * One war for city b, attacked from city a by armyGenerals (the first is the commander); the
	 * officers of b defend. Without defenders the attackers take the city at once.
	 */
	private void war(byte a, byte b, boolean defending) {
		warFrom = a;
		warCity = b;
		playerDefends = defending;
		enemyForce = defending ? cityForce[a] : cityForce[b];
		warOver = false;
		rulerFell = false;
		enemyRulerFell = false;
		forcedRetreat = false;
		selectionLocked = false;
		short[] home = cityOfficers(b);
		// At most ten defend; the others stay in the city.
		int n = home.length > 10 ? 10 : home.length;
		for(int i = 0; i < n; i++) {
			removeOfficer(b, home[i]);
		}
		if(defending) {
			armyGold = cityGold[b];
			armyFood = cityFood[b];
			setUnits(false, home, n);
			setUnits(true, armyGenerals, armyGeneralCount);
		} else {
			enemyGold = cityGold[b];
			enemyFood = cityFood[b];
			setUnits(false, armyGenerals, armyGeneralCount);
			setUnits(true, home, n);
		}
		// The city's stores become the defenders' chest; settleWar puts them back.
		cityGold[b] = 0;
		cityFood[b] = 0;
		if(n == 0) {
			// Without defenders the attackers win at once, which is the player only when
			// attacking.
			playerWon = !defending;
			settleWar();
			return;
		}
		buildBoard();
		warDay = 1;
		canMove = true;
		canvas.clearWarFlags();
		canvas.clampViewport();
		show((byte) 20);
		canvas.startPlacement();
		waitPhase();
		while(!warOver) {
			playerPhase();
			if(!warOver) {
				enemyPhase();
			}
			if(!warOver) {
				endDay();
			}
		}
		canvas.clearWarFlags();
		settleWar();
	}

	/** Puts generals on the war map's arrays: the enemy's (defender) or the player's (attacker). */
	private void setUnits(boolean enemy, short[] ids, int count) {
		for(int i = 0; i < count; i++) {
			if(enemy) {
				defenderUnits[i] = ids[i];
				defenderStates[i] = 0;
			} else {
				attackerUnits[i] = ids[i];
				attackerStates[i] = 0;
				attackerMoved[i] = 0;
				attackerMobility[i] = mobility(ids[i]);
			}
		}
		if(enemy) {
			defenderCount = (byte) count;
		} else {
			attackerCount = (byte) count;
		}
	}

	private byte mobility(short general) {
		// Example: speed 75 gives 6 + 7 = 13.
		return (byte) (6 + generalSpeed[general] / 10);
	}

	/**
	 * The war map, built from the two city ids: plain ground with forests, water and hills, the
	 * city (2x2 cells of kind 2) in the defenders' corner with the defenders around it, three
	 * villages (weapons, exchange, hospital) in the middle, the attackers in the far corner.
	 */
	private void buildBoard() {
		mapWidth = 20;
		mapHeight = 22;
		board = new byte[mapHeight][mapWidth];
		// Seeded by the two cities, so the same pair always gives the same map: a = 3, b = 5 give
		// seed 116.
		Random r = new Random(warFrom * 37 + warCity);
		for(int y = 0; y < mapHeight; y++) {
			for(int x = 0; x < mapWidth; x++) {
				int v = r.nextInt(20);
				// v in 0..19: 12 of 20 plain (0), 3 forest (5), 2 water (6), and 17, 18, 19 give
				// the hills 12, 7 and 8.
				board[y][x] = (byte) (v < 12 ? 0 : v < 15 ? 5 : v < 17 ? 6 : 7 + v % 6);
			}
		}
		// Example: city 6 is even, so left, and 6 / 2 = 3 is odd, so bottom: cx = 3, cy = 17.
		boolean left = warCity % 2 == 0;
		boolean top = warCity / 2 % 2 == 0;
		int cx = left ? 3 : mapWidth - 5;
		int cy = top ? 3 : mapHeight - 5;
		board[mapHeight / 2 - 3][mapWidth / 2 - 3] = 1;
		board[mapHeight / 2][mapWidth / 2] = 3;
		board[mapHeight / 2 + 3][mapWidth / 2 + 3] = 4;
		villageShopTable = new byte[] {cityShopTable[warCity]};
		villageIndex = 0;
		byte[] ringX = new byte[12];
		byte[] ringY = new byte[12];
		int k = 0;
		for(int y = cy - 1; y <= cy + 2; y++) {
			for(int x = cx - 1; x <= cx + 2; x++) {
				// The 2x2 walls inside a 4x4 square: the twelve ring cells around them hold the
				// units at the city, enough for ten.
				if(x >= cx && x <= cx + 1 && y >= cy && y <= cy + 1) {
					board[y][x] = 2;
				} else {
					board[y][x] = 0;
					ringX[k] = (byte) x;
					ringY[k] = (byte) y;
					k++;
				}
			}
		}
		int fx = left ? mapWidth - 6 : 1;
		int fy = top ? mapHeight - 5 : 1;
		for(int side = 0; side < 2; side++) {
			boolean enemy = side == 1;
			// The defending side stands at the city.
			boolean atCity = enemy != playerDefends;
			byte[] xs = enemy ? defenderX : attackerX;
			byte[] ys = enemy ? defenderY : attackerY;
			int count = enemy ? defenderCount : attackerCount;
			for(int i = 0; i < count; i++) {
				// The far side stands four to a row, so ten units take three rows.
				xs[i] = atCity ? ringX[i] : (byte) (fx + i % 4);
				ys[i] = atCity ? ringY[i] : (byte) (fy + i / 4);
				// The unit bits go over the terrain nibble: 0x80 the enemy, 0x40 ours.
				board[ys[i]][xs[i]] = (byte) (enemy ? 0x80 : 0x40);
			}
		}
		boolean enemyLeft = playerDefends ? !left : left;
		boolean enemyTop = playerDefends ? !top : top;
		enemyPrefix = (byte) (enemyLeft ? 0 : 1);
		enemySuffix = (byte) (enemyTop ? 0 : 1);
	}

	/**
	 * The player's phase: every unit gets its mobility back; the canvas commands them until
	 * 待机 (phase 1). Phase 2 is an attack, 5 and 6 a village, 4 the end of the war.
	 */
	private void playerPhase() {
		canMove = true;
		for(int i = 0; i < attackerCount; i++) {
			attackerMoved[i] = 0;
			attackerMobility[i] = mobility(attackerUnits[i]);
		}
		canvas.resetBattleFlags();
		canvas.clampViewport();
		phase = 0;
		while(!warOver) {
			frame();
			byte p = phase;
			phase = 0;
			if(p == 1) {
				return;
			} else if(p == 2) {
				fieldBattle(unitOf(false, actingGeneral), unitOf(true, targetGeneral));
				canvas.resetBattleFlags();
				checkWar();
			} else if(p == 5 || p == 6) {
				village(p);
			} else if(p == 4) {
				warOver = true;
			} else if(activeUnits(false) == 0) {
				checkWar();
			}
		}
	}

	/** A village: 5 the weapon shop (17), 6 the gold and food exchange (16), paid by the army. */
	private void village(byte kind) {
		actingGeneral = canvas.ownGeneral;
		canvas.fromVillage = true;
		show(kind == 5 ? (byte) 17 : (byte) 16);
		byte answer = waitPhase();
		show((byte) 20);
		if(kind == 5) {
			canvas.warMessage = answer == 1 ? (byte) 11 : answer == 3 ? (byte) 12 : answer == 4 ? (byte) 13 : (byte) 10;
		} else {
			canvas.warMessage = answer == 1 ? (byte) 14 : (byte) 10;
		}
		canvas.resetBattleFlags();
		waitPhase();
	}

	/** The enemy's phase: each unit marches on the nearest of ours and attacks it when next to it. */
	private void enemyPhase() {
		canMove = false;
		canvas.hasPendingAction = false;
		for(int i = 0; i < defenderCount && !warOver; i++) {
			if(defenderStates[i] != 0) {
				continue;
			}
			// The pause lets each enemy move be seen.
			pauseFrames(4);
			int target = nearestUnit(defenderX[i], defenderY[i]);
			if(target < 0) {
				break;
			}
			if(distance(true, i, false, target) > 1) {
				enemyMove(i, target);
			}
			if(defenderStates[i] == 0 && distance(true, i, false, target) == 1) {
				canvas.ownGeneral = attackerUnits[target];
				canvas.enemyGeneral = defenderUnits[i];
				canvas.warMessage = 2;
				waitPhase();
				// The field battle's ground is the terrain of our unit's cell.
				battleTerrain = (byte) (board[attackerY[target]][attackerX[target]] & 0x0f);
				fieldBattle(target, i);
				checkWar();
			}
		}
	}

	private int nearestUnit(int x, int y) {
		int best = -1;
		int bestDistance = 1000;
		for(int i = 0; i < attackerCount; i++) {
			int d = Math.abs(attackerX[i] - x) + Math.abs(attackerY[i] - y);
			// States 1..3 are off the field, while held units can still be attacked. Ties go to
			// the lowest index.
			if(attackerStates[i] != 1 && attackerStates[i] != 2 && attackerStates[i] != 3 && d < bestDistance) {
				best = i;
				bestDistance = d;
			}
		}
		return best;
	}

	private int distance(boolean enemy, int unit, boolean otherEnemy, int other) {
		int x = enemy ? defenderX[unit] : attackerX[unit];
		int y = enemy ? defenderY[unit] : attackerY[unit];
		int ox = otherEnemy ? defenderX[other] : attackerX[other];
		int oy = otherEnemy ? defenderY[other] : attackerY[other];
		return Math.abs(x - ox) + Math.abs(y - oy);
	}

	/**
	 * Moves enemy unit i, within its mobility and the terrain costs, to the reachable free cell
	 * nearest to our unit target. A 奇门遁甲 cell holds it for ten days.
	 */
	private void enemyMove(int i, int target) {
		int w = mapWidth;
		int[] cost = new int[w * mapHeight];
		for(int c = 0; c < cost.length; c++) {
			cost[c] = 1000;
		}
		int start = defenderY[i] * w + defenderX[i];
		cost[start] = 0;
		int left = mobility(defenderUnits[i]);
		byte type = generalTypes[defenderUnits[i]];
		boolean changed = true;
		while(changed) {
			changed = false;
			for(int c = 0; c < cost.length; c++) {
				// A relaxation pass over the whole grid, repeated until no cost falls. A cell
				// spreads only while its cost is below the mobility, and a step is kept only when
				// it stays within it, so cost ends as the cheapest reach or 1000.
				if(cost[c] >= left) {
					continue;
				}
				for(int d = 0; d < 4; d++) {
					int x = c % w + (d == 0 ? 1 : d == 1 ? -1 : 0);
					int y = c / w + (d == 2 ? 1 : d == 3 ? -1 : 0);
					// Cells holding any unit block the path, and the last column and the last row
					// are never entered.
					if(x < 0 || y < 0 || x > w - 2 || y > mapHeight - 2 || classify(board[y][x]) != 0) {
						continue;
					}
					int next = cost[c] + tileCost(board[y][x], type);
					if(next <= left && next < cost[y * w + x]) {
						cost[y * w + x] = next;
						changed = true;
					}
				}
			}
		}
		int best = start;
		int bestDistance = 1000;
		// The reachable cell nearest the target wins, the lowest index on ties; the start cell
		// counts, so a unit with nothing nearer stays where it is.
		for(int c = 0; c < cost.length; c++) {
			int d = Math.abs(c % w - attackerX[target]) + Math.abs(c / w - attackerY[target]);
			if(cost[c] <= left && d < bestDistance) {
				best = c;
				bestDistance = d;
			}
		}
		// Masking with 0x3f drops both unit bits but keeps the terrain and the 0x20 bit.
		board[defenderY[i]][defenderX[i]] &= 0x3f;
		defenderX[i] = (byte) (best % w);
		defenderY[i] = (byte) (best / w);
		board[defenderY[i]][defenderX[i]] |= 0x80;
		if((board[defenderY[i]][defenderX[i]] & 0x20) != 0) {
			// State 13 falls by one a day in endDay and turns 0 on reaching 3: ten days held,
			// against one day for the state 4 of hold.
			defenderStates[i] = 13;
		}
	}

	/** The day ends: both armies eat, traps count down, 奇门遁甲 takes its toll. */
	private void endDay() {
		warDay++;
		// Each side eats a hundredth of its soldiers on the field plus one each day, never going
		// below 0: 4500 soldiers eat 46.
		armyFood = (short) Math.max(0, armyFood - sideSoldiers(false) / 100 - 1);
		enemyFood = (short) Math.max(0, enemyFood - sideSoldiers(true) / 100 - 1);
		for(int side = 0; side < 2; side++) {
			boolean enemy = side == 1;
			byte[] states = enemy ? defenderStates : attackerStates;
			int count = enemy ? defenderCount : attackerCount;
			for(int i = 0; i < count; i++) {
				// A held unit on a 0x20 cell loses 100 soldiers each day; the state is read again
				// after, as loseSoldiers may have taken the unit off the field in state 3.
				if(states[i] > 3) {
					int x = enemy ? defenderX[i] : attackerX[i];
					int y = enemy ? defenderY[i] : attackerY[i];
					if((board[y][x] & 0x20) != 0) {
						loseSoldiers(enemy, i, 100);
					}
					if(states[i] > 3) {
						states[i]--;
						if(states[i] == 3) {
							states[i] = 0;
						}
					}
				}
			}
		}
		checkWar();
	}

	private int sideSoldiers(boolean enemy) {
		int sum = 0;
		int count = enemy ? defenderCount : attackerCount;
		for(int i = 0; i < count; i++) {
			if(unitActive(enemy, i)) {
				sum += generalSoldiers[enemy ? defenderUnits[i] : attackerUnits[i]];
			}
		}
		return sum;
	}

	/** On the field: state 0, or trapped (above 3). */
	private boolean unitActive(boolean enemy, int i) {
		byte state = enemy ? defenderStates[i] : attackerStates[i];
		return state == 0 || state > 3;
	}

	private int activeUnits(boolean enemy) {
		int n = 0;
		int count = enemy ? defenderCount : attackerCount;
		for(int i = 0; i < count; i++) {
			if(unitActive(enemy, i)) {
				n++;
			}
		}
		return n;
	}

	private int unitOf(boolean enemy, short general) {
		int count = enemy ? defenderCount : attackerCount;
		for(int i = 0; i < count; i++) {
			if((enemy ? defenderUnits[i] : attackerUnits[i]) == general) {
				return i;
			}
		}
		// An id not found gives unit 0.
		return 0;
	}

	/** Takes a unit off the field in a state 1..3 (dead, captured, gone). */
	private void leaveField(boolean enemy, int i, byte state) {
		if(enemy) {
			defenderStates[i] = state;
			board[defenderY[i]][defenderX[i]] &= 0x3f;
		} else {
			attackerStates[i] = state;
			board[attackerY[i]][attackerX[i]] &= 0x3f;
		}
	}

	/**
	 * The end of the war, when it is decided: the player's ruler fell (8, then the army
	 * withdraws), the enemy is gone, fled or starved or lost its ruler (5, 6), ours is gone or
	 * starved (20 or 21, 7), or the thirty days ran out (20 attacking, 22 defending). Messages
	 * 5, 6 and 22 end through resolveTurn, the others through the forced retreat (nextStep).
	 */
	private void checkWar() {
		if(warOver) {
			return;
		}
		byte code = 0;
		// The checks run in priority: our ruler's fall first, then the enemy's defeat before ours,
		// so both sides emptied at once counts as the player's win.
		if(rulerFell) {
			canvas.warMessage = 8;
			while(canvas.warMessage != 0) {
				frame();
			}
			rulerFell = false;
			code = 20;
		} else if(activeUnits(true) == 0 || enemyRulerFell || enemyFood <= 0) {
			// 6 when the food ran out with enemy units still on the field, else 5.
			code = (byte) (enemyFood <= 0 && activeUnits(true) > 0 ? 6 : 5);
		} else if(activeUnits(false) == 0) {
			code = (byte) (playerDefends ? 21 : 20);
		} else if(armyFood <= 0) {
			code = 7;
		} else if(warDay > 30) {
			code = (byte) (playerDefends ? 22 : 20);
		}
		if(code == 0) {
			return;
		}
		playerWon = code == 5 || code == 6 || code == 22;
		forcedRetreat = !playerWon;
		canvas.hasPendingAction = false;
		canvas.warMessage = code;
		// Other phases the canvas raises meanwhile are dropped; only 4 ends the wait.
		while(waitPhase() != 4) {
		}
		warOver = true;
	}

	/** Messages 5, 6 and 22: the enemy units left on the field withdraw. */
	public final void resolveTurn() {
		for(int i = 0; i < defenderCount; i++) {
			if(unitActive(true, i)) {
				leaveField(true, i, (byte) 3);
			}
		}
	}

	/**
	 * The forced retreat: the next unit of ours still on the field must go. With a city to go to
	 * the list opens for it (true); without, it is captured and the next one comes. With none
	 * left the war is over (phase 4).
	 */
	public final boolean nextStep() {
		for(int i = 0; i < attackerCount; i++) {
			if(!unitActive(false, i)) {
				continue;
			}
			actingGeneral = attackerUnits[i];
			fillRetreatCities();
			if(cityListCount > 0) {
				selectionLocked = true;
				canvas.showRetreatList(true);
				return true;
			}
			// Without a city to go to, the unit is captured (state 2) and the next one is tried.
			leaveField(false, i, (byte) 2);
		}
		selectionLocked = false;
		canvas.retreatForced = false;
		canvas.showRetreatList(false);
		phase = 4;
		return false;
	}

	/** The player's own cities a unit can withdraw to: the neighbours of the war city. */
	private void fillRetreatCities() {
		cityListCount = 0;
		for(byte c = 1; c <= 36; c++) {
			if(cityForce[c] == playerForce && c != warCity && borders[warCity][c]) {
				cityList[cityListCount++] = c;
			}
		}
	}

	/** 撤退: the list of cities for the general, or message 18 when there is none. */
	public final void startRetreat(short general) {
		actingGeneral = general;
		fillRetreatCities();
		if(cityListCount == 0) {
			canvas.warMessage = 18;
			return;
		}
		canvas.showRetreatList(true);
	}

	/** The retreating general goes to the city, or leaves service (0, 下野). */
	public final void retreatTo(byte city) {
		short g = actingGeneral;
		leaveField(false, unitOf(false, g), (byte) 3);
		if(city == 0) {
			// Leaving service makes him a free general living at the war city.
			generalOwner[g] = 0;
			generalTarget[g] = warCity;
		} else {
			addOfficer(city, g);
		}
		canvas.showRetreatList(false);
		canvas.retreatForced = false;
		// In a forced retreat the next unit must follow at once.
		if(forcedRetreat && nextStep()) {
			canvas.retreatForced = true;
		}
	}

	/**
	 * After the war: the city goes to the winner with both war chests (the losers' attacking
	 * chest goes home), the armies go to their cities, captured generals serve their captors
	 * (a captured ruler dies), the new rulers and governors are named, a force without cities
	 * falls.
	 */
	private void settleWar() {
		byte loser = cityForce[warCity];
		boolean attackersWon = playerWon != playerDefends;
		byte winnerForce = playerWon ? playerForce : enemyForce;
		short attackGold = playerDefends ? enemyGold : armyGold;
		short attackFood = playerDefends ? enemyFood : armyFood;
		short defendGold = playerDefends ? armyGold : enemyGold;
		short defendFood = playerDefends ? armyFood : enemyFood;
		if(attackersWon) {
			takeCity(warCity, winnerForce);
			cityGold[warCity] = cap(attackGold + defendGold, 30000);
			cityFood[warCity] = cap(attackFood + defendFood, 30000);
		} else {
			cityGold[warCity] = defendGold;
			cityFood[warCity] = defendFood;
			// The losing attackers' chest goes back only while their starting city is still
			// theirs; otherwise it is gone.
			if(cityForce[warFrom] == (playerDefends ? enemyForce : playerForce)) {
				cityGold[warFrom] = cap(cityGold[warFrom] + attackGold, 30000);
				cityFood[warFrom] = cap(cityFood[warFrom] + attackFood, 30000);
			}
		}
		byte playerHome = homeCity(playerForce);
		byte enemyHome = homeCity(enemyForce);
		for(int i = 0; i < attackerCount; i++) {
			short g = attackerUnits[i];
			// Ours come home when still on the field, or when gone (3) without a city yet and
			// still in the player's service. Those who retreated to a city already serve there,
			// and those who left service stay free.
			if(unitActive(false, i) || attackerStates[i] == 3 && generalOwner[g] == playerForce && cityOf(g) == 0) {
				serve(g, playerHome, playerForce);
			} else if(attackerStates[i] == 2) {
				captured(g, enemyHome, enemyForce);
			}
		}
		for(int i = 0; i < defenderCount; i++) {
			short g = defenderUnits[i];
			// Captured defenders (2) serve the player and the dead (1) are left out; all the
			// others, the withdrawn (3) too, go home with the enemy.
			if(defenderStates[i] == 2) {
				captured(g, playerHome, playerForce);
			} else if(defenderStates[i] != 1) {
				serve(g, enemyHome, enemyForce);
			}
		}
		countCities();
		for(byte c = 1; c <= 36; c++) {
			// A governor who marched, died or changed city is replaced after the war.
			if(cityGovernors[c] == 0 || cityOf(cityGovernors[c]) != c) {
				chooseGovernor(c);
			}
		}
		if(attackersWon && !playerDefends) {
			appointGovernor(warCity);
		}
		if(forceCityCounts[loser] == 0 && loser != 0) {
			forceFalls(loser);
		}
		for(byte f = 1; f <= 8; f++) {
			// A ruler no longer owned by his force, killed or captured, is replaced.
			if(forceCityCounts[f] > 0 && generalOwner[rulerGenerals[f]] != f) {
				newRuler(f);
			}
		}
	}

	/** Where a side's generals go after the war: the war city if it holds it, else a city of its own next to it, or any. */
	private byte homeCity(byte force) {
		if(cityForce[warCity] == force) {
			return warCity;
		}
		if(cityForce[warFrom] == force) {
			return warFrom;
		}
		byte home = 0;
		for(byte c = 1; c <= 36; c++) {
			// The same rule as the refuge of aiAttack: the last city of the force next to the war
			// city, or its first city when none borders it; 0 when it has none.
			if(cityForce[c] == force && (home == 0 || borders[warCity][c])) {
				home = c;
			}
		}
		return home;
	}

	private void serve(short g, byte city, byte force) {
		if(city == 0) {
			generalOwner[g] = 0;
			generalTarget[g] = warCity;
			return;
		}
		generalOwner[g] = force;
		addOfficer(city, g);
	}

	private void captured(short g, byte city, byte force) {
		// Loyalty 100 marks rulers, as newRuler and spawnGroup set it; a captured ruler dies,
		// anyone else serves the captor with loyalty 60.
		if(generalLoyalty[g] == 100) {
			generalDies(g);
			return;
		}
		generalLoyalty[g] = 60;
		serve(g, city, force);
	}

	private void generalDies(short g) {
		byte c = cityOf(g);
		if(c != 0) {
			removeOfficer(c, g);
		}
		generalOwner[g] = 0;
		// generalIds 0 marks the dead; freeGenerals and playerGeneralsEvents skip such ids.
		generalIds[g] = 0;
		generalTarget[g] = 0;
		generalSoldiers[g] = 0;
	}

	/** A new governor for a conquered city: the ruler when he is there, else the player's choice. */
	private void appointGovernor(byte city) {
		chooseGovernor(city);
		// The ruler in the city, or a single officer, needs no choice.
		if(cityGovernors[city] == owner[city] || officerCounts[city] < 2) {
			return;
		}
		byte command = currentCommand;
		currentCommand = 100;
		pickGenerals(cityOfficers(city), officerCounts[city], true, false);
		cityGovernors[city] = firstSelected();
		currentCommand = command;
	}

	/**
	 * The ruler of force f is gone. The player picks a city and one of its generals (command
	 * 22); another force takes its general of the highest charm. Without generals the force falls.
	 */
	private void newRuler(byte f) {
		short old = rulerGenerals[f];
		short ruler = 0;
		if(f == playerForce) {
			byte command = currentCommand;
			currentCommand = 22;
			// The map opens again until the player picks a city with officers and one of its
			// generals.
			while(ruler == 0 && countGenerals(f) > 0) {
				canvas.locateSelectedCity();
				show((byte) 4);
				waitPhase();
				if(officerCounts[currentCity] > 0) {
					pickGenerals(cityOfficers(currentCity), officerCounts[currentCity], true, false);
					ruler = firstSelected();
				}
			}
			currentCommand = command;
		} else {
			for(short g = 1; g < 232; g++) {
				// Ties keep the lower id.
				if(generalOwner[g] == f && (ruler == 0 || generalCharm[g] > generalCharm[ruler])) {
					ruler = g;
				}
			}
		}
		if(ruler == 0) {
			for(byte c = 1; c <= 36; c++) {
				if(cityForce[c] == f) {
					takeCity(c, (byte) 0);
				}
			}
			forceFalls(f);
			return;
		}
		rulerGenerals[f] = ruler;
		// Loyalty 100 keeps the new ruler from being lured, from surrendering and from being
		// captured alive.
		generalLoyalty[ruler] = 100;
		for(byte c = 1; c <= 36; c++) {
			if(cityForce[c] == f) {
				owner[c] = ruler;
				chooseGovernor(c);
			}
		}
		targetGeneral = old;
		eventForce = f;
		worldEvent(19);
	}

	private int countGenerals(byte f) {
		int n = 0;
		for(short g = 1; g < 232; g++) {
			if(generalOwner[g] == f) {
				n++;
			}
		}
		return n;
	}

	public final byte getTacticCount(short general) {
		// Example: intellect 80 gives 1 + 12 = 13 tactics; 100 gives 16, the length of the tactic
		// tables.
		return (byte) (1 + generalIntellect[general] * 15 / 100);
	}

	/** Bits 1, 2, 4, 8: an enemy unit above, below, left, right of the cell; 16: any of them. */
	public final int getLinks(byte x, byte y) {
		int links = 0;
		if(y > 0 && classify(board[y - 1][x]) == 2) {
			links |= 1;
		}
		if(y < mapHeight - 1 && classify(board[y + 1][x]) == 2) {
			links |= 2;
		}
		if(x > 0 && classify(board[y][x - 1]) == 2) {
			links |= 4;
		}
		if(x < mapWidth - 1 && classify(board[y][x + 1]) == 2) {
			links |= 8;
		}
		// Example: enemies above and to the right give 1 | 8 | 16 = 25.
		return links != 0 ? links | 16 : 0;
	}

	public final int rollBonus() {
		return 20 + random.nextInt(31);
	}

	private boolean inCity(int x, int y) {
		for(int d = 0; d < 4; d++) {
			int nx = x + (d == 0 ? 1 : d == 1 ? -1 : 0);
			int ny = y + (d == 2 ? 1 : d == 3 ? -1 : 0);
			// Next to a wall cell, not on one, as walls cannot be entered.
			if(nx >= 0 && ny >= 0 && nx < mapWidth && ny < mapHeight && (board[ny][nx] & 0x0f) == 2) {
				return true;
			}
		}
		return false;
	}

	private static boolean isHill(int terrain) {
		return terrain >= 7 && terrain <= 12;
	}

	/** Units of the given side (enemy = the defender arrays) next to the cell, the unit skip aside. */
	private int unitsAround(boolean enemy, int skip, int x, int y) {
		int n = 0;
		int count = enemy ? defenderCount : attackerCount;
		for(int i = 0; i < count; i++) {
			int ux = enemy ? defenderX[i] : attackerX[i];
			int uy = enemy ? defenderY[i] : attackerY[i];
			if(i != skip && unitActive(enemy, i) && Math.abs(ux - x) + Math.abs(uy - y) == 1) {
				n++;
			}
		}
		return n;
	}

	/**
	 * The conditions of GameStrings.unitDescriptions: the ground of the target and of the caster,
	 * the range (adjacent where none is given), the main general, neighbouring enemies. "In the
	 * city" is a cell next to the city's walls.
	 */
	public final boolean canUseTactic(byte ownUnit, byte enemyUnit, byte tactic, boolean playerSide) {
		int ox = playerSide ? attackerX[ownUnit] : defenderX[ownUnit];
		int oy = playerSide ? attackerY[ownUnit] : defenderY[ownUnit];
		int ex = playerSide ? defenderX[enemyUnit] : attackerX[enemyUnit];
		int ey = playerSide ? defenderY[enemyUnit] : attackerY[enemyUnit];
		int t = board[ey][ex] & 0x0f;
		int o = board[oy][ox] & 0x0f;
		// The range check comes first, and tactic 15 is refused before indexing.
		if(tactic > 14 || Math.abs(ex - ox) + Math.abs(ey - oy) > TACTIC_RANGES[tactic]) {
			return false;
		}
		// This counts the target's own side around it, the target itself left out.
		int around = unitsAround(playerSide, enemyUnit, ex, ey);
		switch(tactic) {
			case 0: return t == 0 || t == 5;
			case 1: case 2: case 3: return isHill(t) || t == 5;
			case 4: case 10: return t == 6;
			case 5: return enemyUnit == 0 && t != 6 && t != 2;
			case 6: return isHill(t) && around >= 1;
			case 7: return inCity(ex, ey) && inCity(ox, oy);
			case 8: return enemyUnit == 0 && t == 5;
			case 9: case 13: return (isHill(o) || inCity(ox, oy)) && !inCity(ex, ey);
			case 11: return (isHill(o) || o == 5) && !inCity(ex, ey);
			case 12: return t == 6 && around >= 1;
			default: return t == 5 && around >= 2;
		}
	}

	public final byte calcHitRate(short own, short target, byte tactic) {
		// Example: intellect 90 against 50 with tactic 3 gives 60 + 20 - 3 = 77, held within
		// 5..95.
		int rate = 60 + (generalIntellect[own] - generalIntellect[target]) / 2 - tactic;
		return (byte) (rate < 5 ? 5 : rate > 95 ? 95 : rate);
	}

	public final int nextRandom() {
		// The shift leaves a non-negative int.
		return random.nextInt() >>> 1;
	}

	/**
	 * The tactic works on the enemy unit: soldiers lost (some around it too for 水攻 and 劫火,
	 * stamina for 陷阱 and 落石), movement held (虚兵, 连环, 伏兵), food taken (劫粮) or burnt
	 * (烧粮). Returns the soldiers or food it cost the enemy.
	 */
	public final int applyTacticEffect(short own, short target, byte tactic, byte enemyUnit, boolean playerSide) {
		int power = 50 + generalIntellect[own];
		// When the player casts, the target stands in the defender arrays.
		boolean enemy = playerSide;
		int ex = enemy ? defenderX[enemyUnit] : attackerX[enemyUnit];
		int ey = enemy ? defenderY[enemyUnit] : attackerY[enemyUnit];
		int effect = 0;
		StringBuffer text = new StringBuffer(generalNames[target]);
		if(tactic == 5 || tactic == 8) {
			short food = playerSide ? enemyFood : armyFood;
			// Example: intellect 80 gives power 130, so up to 390 food, never more than the store
			// holds.
			effect = Math.min(food, power * 3);
			if(playerSide) {
				enemyFood -= effect;
				if(tactic == 5) {
					armyFood = cap(armyFood + effect, 30000);
				}
			} else {
				armyFood -= effect;
				if(tactic == 5) {
					enemyFood = cap(enemyFood + effect, 30000);
				}
			}
			lastMessage = text.append(tactic == 5 ? " 被劫粮" : " 被烧粮").append(effect).toString();
			return effect;
		}
		if(tactic == 2 || tactic == 10 || tactic == 11) {
			hold(enemy, enemyUnit);
			if(tactic == 10) {
				int count = enemy ? defenderCount : attackerCount;
				for(int i = 0; i < count; i++) {
					int x = enemy ? defenderX[i] : attackerX[i];
					int y = enemy ? defenderY[i] : attackerY[i];
					if(unitActive(enemy, i) && Math.abs(x - ex) + Math.abs(y - ey) == 1) {
						hold(enemy, i);
					}
				}
			}
			effect = 100;
		}
		if(tactic == 1 || tactic == 9) {
			// The stamina loss never takes a general below 1.
			generalHp[target] = (byte) Math.max(1, generalHp[target] - power / 10);
		}
		// Example: loss 300 with power 130 makes 390 soldiers. For 12 and 14 the units next to the
		// target lose half as many.
		int loss = TACTIC_LOSSES[tactic] * power / 100;
		if(loss > 0) {
			effect = loseSoldiers(enemy, enemyUnit, loss);
			if(tactic == 12 || tactic == 14) {
				int count = enemy ? defenderCount : attackerCount;
				for(int i = 0; i < count; i++) {
					int x = enemy ? defenderX[i] : attackerX[i];
					int y = enemy ? defenderY[i] : attackerY[i];
					if(i != enemyUnit && unitActive(enemy, i) && Math.abs(x - ex) + Math.abs(y - ey) == 1) {
						effect += loseSoldiers(enemy, i, loss / 2);
					}
				}
			}
			text.append(" 损兵").append(effect);
		}
		if(tactic == 2 || tactic == 10 || tactic == 11) {
			text.append(" 无法行动");
		}
		lastMessage = text.toString();
		return effect;
	}

	/** The unit cannot move for one day. */
	private void hold(boolean enemy, int i) {
		if(enemy) {
			defenderStates[i] = 4;
		} else {
			attackerStates[i] = 4;
		}
	}

	/** The unit loses soldiers; with none left it leaves the field. Returns the loss. */
	private int loseSoldiers(boolean enemy, int i, int amount) {
		short g = enemy ? defenderUnits[i] : attackerUnits[i];
		int loss = Math.min(amount, generalSoldiers[g]);
		generalSoldiers[g] -= loss;
		if(generalSoldiers[g] == 0) {
			leaveField(enemy, i, (byte) 3);
		}
		return loss;
	}

	/** Experience; the rank rises by one each rank x 100 points, which are spent. */
	public final void addExperience(short general, int amount) {
		int exp = generalExp[general] + amount;
		// Rank r needs r * 100 + 100 points: rank 1 with 150 points gaining 100 reaches rank 2
		// with 50 left.
		while(exp >= generalRanks[general] * 100 + 100) {
			exp -= generalRanks[general] * 100 + 100;
			generalRanks[general]++;
		}
		generalExp[general] = (short) exp;
	}

	public final void addIntellect(short general, byte amount) {
		int progress = intellectProgress[general] + amount;
		// Progress carries over in steps of 100. At 100 the stat stops rising but the progress is
		// still spent, which keeps it within a byte.
		while(progress >= 100) {
			progress -= 100;
			if(generalIntellect[general] < 100) {
				generalIntellect[general]++;
			}
		}
		intellectProgress[general] = (byte) progress;
	}

	/**
	 * The field battle (21) between our unit and the enemy's: the formation (setSlot), then the
	 * fight runs while the field shows (stage 1), a duel when 挑战 is accepted, until the
	 * outcome's message is dismissed (phase 2). The outcome then takes effect on the war map.
	 */
	private void fieldBattle(int ownUnit, int enemyUnit) {
		short own = attackerUnits[ownUnit];
		short enemy = defenderUnits[enemyUnit];
		actingGeneral = own;
		targetGeneral = enemy;
		canvas.ownGeneral = own;
		canvas.enemyGeneral = enemy;
		canvas.fieldStage = 1;
		canvas.fieldScroll = 0;
		if(inCity(attackerX[ownUnit], attackerY[ownUnit]) || inCity(defenderX[enemyUnit], defenderY[enemyUnit])) {
			// battleTerrain is set to 2 only here; otherwise it keeps what the caller set.
			battleTerrain = 2;
		}
		fieldWidth = 16;
		fieldHeight = 7;
		fieldObstacles = new byte[7][16];
		if(battleTerrain == 2) {
			// the city wall before the defenders, with two gates
			int wall = playerDefends ? 4 : 11;
			for(int r = 0; r < 7; r++) {
				fieldObstacles[r][wall] = (byte) (r == 1 + warCity % 2 || r == 4 + warCity % 2 ? 0x10 : 0x20);
			}
		}
		stage = 0;
		battleOutcome = 0;
		fieldReady = false;
		duelPending = false;
		// no message, shot or blast left over from the battle before
		canvas.resultArmed = false;
		canvas.arrowMoving = false;
		canvas.ownBlastShown = false;
		show((byte) 21);
		phase = 0;
		int frames = 0;
		while(phase != 2) {
			frame();
			if(phase == 1) {
				phase = 0;
				if(duelPending) {
					duelPending = false;
					duel();
				}
			}
			if(blastCountdown > 0) {
				blastCountdown--;
				if(blastCountdown == 0) {
					canvas.ownBlastShown = false;
					blast();
				}
			}
			frames++;
			// The fight steps every second frame, and waits while an arrow flies or a blast shows.
			if(fieldReady && stage == 1 && battleOutcome == 0 && !canvas.arrowMoving && !canvas.ownBlastShown && frames % 2 == 0) {
				fightTick();
			}
		}
		// the outcome is cleared at once, so that the canvas stops raising its message
		byte outcome = battleOutcome;
		battleOutcome = 0;
		phase = 0;
		// The generals' soldiers become their sides' totals, the general's own troop included.
		generalSoldiers[own] = sideTotal(true);
		generalSoldiers[enemy] = sideTotal(false);
		addExperience(own, 10);
		if(outcome == 1 || outcome == 3) {
			leaveField(true, enemyUnit, (byte) (outcome == 1 ? 1 : 2));
			enemyRulerFell |= enemy == rulerGenerals[enemyForce];
			if(outcome == 1) {
				generalDies(enemy);
			}
		} else if(outcome == 2 || outcome == 4) {
			leaveField(false, ownUnit, (byte) (outcome == 2 ? 1 : 2));
			rulerFell |= own == rulerGenerals[playerForce];
			if(outcome == 2) {
				generalDies(own);
			}
		}
		show((byte) 20);
	}

	/** 爆炎 strikes: every enemy troop loses a third of its soldiers. */
	private void blast() {
		for(int t = 0; t < 16; t++) {
			if(troopAlive[1][t]) {
				// Each troop loses a third rounded down: 100 soldiers keep 67.
				troopSoldiers[1][t] -= troopSoldiers[1][t] / 3;
				troopHit[1][t] = true;
			}
		}
	}

	/**
	 * 阵型: the general (row 0, waiting) at the back, behind the infantry, cavalry and archers
	 * (rows 1..3, five troops each, advancing); the formation decides which row stands in front,
	 * the fourth spreads the troops. The enemy keeps the first.
	 */
	public final void setSlot(byte formation) {
		placeTroops(0, generalSoldiers[canvas.ownGeneral], formation);
		placeTroops(1, generalSoldiers[canvas.enemyGeneral], 0);
		ownTroopCount = 16;
		enemyTroopCount = 16;
		strategyPoints = (byte) (generalIntellect[canvas.ownGeneral] / 5);
		enemyStrategyPoints = (byte) (generalIntellect[canvas.enemyGeneral] / 5);
		for(int r = 0; r < 4; r++) {
			rowOrders[r] = (byte) (r == 0 ? 1 : 0);
		}
		cursorRow = 0;
		ownSkillState = 0;
		enemySkillState = 0;
		blastCountdown = 0;
		enemyOrder = 0;
		fieldTicks = 0;
		fieldReady = true;
	}

	private void placeTroops(int side, int soldiers, int formation) {
		// Example: 3000 soldiers give 15 troops of 150, and the general's troop keeps the other
		// 750. Under 20 soldiers no troop gets any, and only the general takes the field.
		int each = soldiers * 3 / 4 / 15;
		for(int i = 0; i < 16; i++) {
			int col = 0;
			int row = 3;
			int kind = 0;
			if(i > 0) {
				kind = (i - 1) / 5 + 1;
				// Formation 0 puts infantry in column 3, cavalry in 2 and archers in 1; formations
				// 1 and 2 turn the three rows round, and 3 keeps the columns of 0. Side 1 is
				// mirrored to 15 - col.
				col = 3 - (kind - 1 + formation) % 3;
				row = formation == 3 ? new int[] {0, 1, 3, 5, 6}[(i - 1) % 5] : 1 + (i - 1) % 5;
			}
			troopCol[side][i] = (byte) (side == 0 ? col : 15 - col);
			troopRow[side][i] = (byte) row;
			troopKind[side][i] = (byte) kind;
			troopPose[side][i] = 0;
			troopHit[side][i] = false;
			troopSoldiers[side][i] = (short) (i == 0 ? soldiers - each * 15 : each);
			troopAlive[side][i] = i == 0 || each > 0;
		}
	}

	/** The row (0 the general, 1..3) of a troop. */
	private static int rowOf(int troop) {
		return troop == 0 ? 0 : (troop - 1) / 5 + 1;
	}

	/**
	 * One step of the fight: each troop strikes an enemy next to it, an archer shoots along its
	 * row (range 3, 连弩 +2), or it moves by its row's order (前进, 撤退, 包围; 待机 and 计策
	 * stay); the enemy advances, and after a while withdraws when outnumbered three to one.
	 * Then the outcome: a general at 0 stamina is killed; a side without soldiers is captured
	 * when its general is weak, else flees; a general that withdraws off his edge flees; a long
	 * fight ends with the weaker side fleeing.
	 */
	private void fightTick() {
		fieldTicks++;
		// Skill times fall every fifth tick.
		if(fieldTicks % 5 == 0) {
			ownSkillState = skillTick(ownSkillState);
			enemySkillState = skillTick(enemySkillState);
		}
		if(enemySkillState == 0) {
			enemyStrategy();
		}
		// After 30 ticks the enemy withdraws when our soldiers are more than three times his.
		if(fieldTicks > 30 && sideTotal(false) * 3 < sideTotal(true)) {
			enemyOrder = 2;
		}
		for(int s = 0; s < 2; s++) {
			for(int i = 0; i < 16 && battleOutcome == 0; i++) {
				if(troopAlive[s][i]) {
					troopAct(s, i);
				}
			}
		}
		if(battleOutcome != 0) {
			return;
		}
		short own = canvas.ownGeneral;
		short enemy = canvas.enemyGeneral;
		// A general at 0 stamina decides first, the enemy's before ours; then an empty side; then,
		// after 300 ticks, the side with fewer soldiers flees.
		if(generalHp[enemy] <= 0) {
			generalHp[enemy] = 0;
			battleOutcome = 1;
		} else if(generalHp[own] <= 0) {
			generalHp[own] = 0;
			battleOutcome = 2;
		} else if(sideTotal(false) == 0) {
			if(generalHp[enemy] < 50) {
				battleOutcome = 3;
			} else {
				settleFlight(true);
			}
		} else if(sideTotal(true) == 0) {
			if(generalHp[own] < 50) {
				battleOutcome = 4;
			} else {
				settleFlight(false);
			}
		} else if(fieldTicks > 300) {
			settleFlight(sideTotal(false) < sideTotal(true));
		}
	}

	private void troopAct(int s, int i) {
		int o = 1 - s;
		int dir = s == 0 ? 1 : -1;
		int col = troopCol[s][i];
		int row = troopRow[s][i];
		// The enemy's general waits while the enemy order is 0, and his other troops advance.
		int order = s == 0 ? rowOrders[rowOf(i)] : i == 0 && enemyOrder == 0 ? 1 : enemyOrder;
		for(int d = 0; d < 4; d++) {
			// A neighbour is struck first, in the order ahead, behind, below, above.
			int t = troopAt(o, col + (d == 0 ? dir : d == 1 ? -dir : 0), row + (d == 2 ? 1 : d == 3 ? -1 : 0));
			if(t >= 0) {
				strike(s, i, o, t, false);
				troopPose[s][i] = 1;
				return;
			}
		}
		if(troopKind[s][i] == 3) {
			// 连弩 runs as 3 in the high nibble; archers shoot from 2 to 3 cells, or to 5 with it.
			int range = ((s == 0 ? ownSkillState : enemySkillState) >> 4) == 3 ? 5 : 3;
			for(int d = 2; d <= range; d++) {
				int t = troopAt(o, col + dir * d, row);
				if(t >= 0) {
					if(!canvas.arrowMoving) {
						canvas.setMoveRoute((byte) col, (byte) row, (byte) (col + dir * d), (byte) row, s == 0);
					}
					strike(s, i, o, t, true);
					troopPose[s][i] = 1;
					return;
				}
			}
		}
		troopPose[s][i] = 0;
		// 咒缚 is skill 0 and runs as 1; it is the other side's state that is read.
		if(((s == 1 ? ownSkillState : enemySkillState) >> 4) == 1) {
			// 咒缚 holds the other side
			return;
		}
		// A withdrawing general at his own edge column flees the field.
		if(order == 2 && i == 0 && col == (s == 0 ? 0 : 15)) {
			settleFlight(s == 1);
			return;
		}
		int mx = order == 0 ? dir : order == 2 ? -dir : 0;
		int my = 0;
		if(order == 3) {
			int best = -1;
			int bestDistance = 100;
			for(int t = 0; t < 16; t++) {
				int d = Math.abs(troopCol[o][t] - col) + Math.abs(troopRow[o][t] - row);
				if(troopAlive[o][t] && d < bestDistance) {
					best = t;
					bestDistance = d;
				}
			}
			if(best >= 0 && troopRow[o][best] != row) {
				// 包围 closes the row first, then the column.
				my = troopRow[o][best] > row ? 1 : -1;
			} else if(best >= 0) {
				mx = troopCol[o][best] > col ? 1 : -1;
			}
		}
		int nc = col + mx;
		int nr = row + my;
		// A move goes only to an empty cell within the field, and in a city battle never onto a
		// wall.
		if((mx != 0 || my != 0) && nc >= 0 && nc < 16 && nr >= 0 && nr < 7 && troopAt(0, nc, nr) < 0 && troopAt(1, nc, nr) < 0
				&& (battleTerrain != 2 || (fieldObstacles[nr][nc] & 0x20) == 0)) {
			troopCol[s][i] = (byte) nc;
			troopRow[s][i] = (byte) nr;
		}
	}

	private int troopAt(int side, int col, int row) {
		for(int t = 0; t < 16; t++) {
			if(troopAlive[side][t] && troopCol[side][t] == col && troopRow[side][t] == row) {
				return t;
			}
		}
		return -1;
	}

	/** Troop i of side s strikes troop t of side o; a general without guards loses stamina. */
	private void strike(int s, int i, int o, int t, boolean arrow) {
		short g = s == 0 ? canvas.ownGeneral : canvas.enemyGeneral;
		short target = o == 0 ? canvas.ownGeneral : canvas.enemyGeneral;
		int skill = (s == 0 ? ownSkillState : enemySkillState) >> 4;
		// Example: attack 80 gives 7 * 130 / 100 = 9 for infantry, 11 for cavalry (kind 2) and 6
		// for an arrow. A defense of 75 takes off 3, never leaving less than 1.
		int damage = (arrow ? 5 : troopKind[s][i] == 2 ? 9 : 7) * (50 + generalAttack[g]) / 100;
		if(skill == 4) {
			damage = damage * 3 / 2;
		}
		if(arrow && skill == 5) {
			damage *= 2;
		}
		damage -= generalDefense[target] / 25;
		if(damage < 1) {
			damage = 1;
		}
		troopHit[o][t] = true;
		// The general's troop 0 is never marked dead; with no guards left he loses 1 + damage / 4
		// stamina.
		if(t == 0 && troopSoldiers[o][0] == 0) {
			generalHp[target] = (byte) Math.max(0, generalHp[target] - 1 - damage / 4);
			return;
		}
		troopSoldiers[o][t] = (short) Math.max(0, troopSoldiers[o][t] - damage);
		if(troopSoldiers[o][t] == 0 && t != 0) {
			troopAlive[o][t] = false;
		}
	}

	public final void refreshDisplay() {
		for(int r = 0; r < 4; r++) {
			ownRowTroops[r] = 0;
			enemyRowTroops[r] = 0;
		}
		for(int t = 0; t < 16; t++) {
			ownRowTroops[rowOf(t)] += troopSoldiers[0][t];
			enemyRowTroops[rowOf(t)] += troopSoldiers[1][t];
		}
	}

	/**
	 * A battle skill (its points are paid): 挑战 is accepted when the enemy trusts his strength;
	 * 爆炎 needs more than 500 soldiers; the others succeed by intellect and then run a while
	 * (咒缚 holds the enemy, 连弩 the archers' range, 呐喊 all strikes, 火矢 the arrows).
	 */
	public final boolean useStrategy(byte skill) {
		// The points are paid whether the skill works or not.
		strategyPoints -= (byte) getStrategyCost(skill);
		short own = canvas.ownGeneral;
		short enemy = canvas.enemyGeneral;
		if(skill == 1) {
			// Example: enemy attack 60 accepts against 80 when the roll is 20 or more, half the
			// time.
			duelPending = generalAttack[enemy] + random.nextInt(40) >= generalAttack[own];
			return duelPending;
		}
		if(skill == 5) {
			return sideTotal(true) > 500;
		}
		if(!skillWorks(own, enemy)) {
			return false;
		}
		ownSkillState = (byte) ((skill + 1) << 4 | 15);
		return true;
	}

	/** A skill that runs a while succeeds by the user's intellect against the target's. */
	private boolean skillWorks(short user, short target) {
		// Example: intellect 90 against 60 gives 65%.
		return random.nextInt(100) < 50 + (generalIntellect[user] - generalIntellect[target]) / 2;
	}

	/** A running skill's time: the low nibble counts down, and at 0 the skill ends. */
	private static byte skillTick(byte state) {
		// A skill state holds the skill plus one in the high nibble and its time in the low one.
		// (skill + 1) << 4 | 15 lasts fifteen calls, the fifteenth returning 0; as fightTick calls
		// this every fifth tick, a skill runs 75 ticks.
		return (byte) (state == 0 || ((state - 1) & 15) == 0 ? 0 : state - 1);
	}

	/**
	 * The enemy general's battle skill, by the player's rules: while none runs, the first of 咒缚,
	 * 连弩, 呐喊 and 火矢 that his points pay for is paid and tried.
	 */
	private void enemyStrategy() {
		for(byte skill = 0; skill < 5; skill++) {
			// 挑战 (1) is skipped and 爆炎 (5) is never reached. The points are paid even on failure,
			// and as this runs on each tick without a running skill, he keeps trying until his
			// points run out.
			if(skill != 1 && enemyStrategyPoints >= getStrategyCost(skill)) {
				enemyStrategyPoints -= (byte) getStrategyCost(skill);
				if(skillWorks(canvas.enemyGeneral, canvas.ownGeneral)) {
					enemySkillState = (byte) ((skill + 1) << 4 | 15);
				}
				return;
			}
		}
	}

	public final short sideTotal(boolean own) {
		int sum = 0;
		for(int t = 0; t < 16; t++) {
			sum += troopSoldiers[own ? 0 : 1][t];
		}
		return (short) sum;
	}

	/** The duel (22) of the two generals; it ends with battleOutcome set and phase 1. */
	private void duel() {
		short own = canvas.ownGeneral;
		short enemy = canvas.enemyGeneral;
		ownAttackBonus = itemBonus(firstItem[own]);
		ownDefenseBonus = itemBonus(secondItem[own]);
		enemyAttackBonus = itemBonus(firstItem[enemy]);
		enemyDefenseBonus = itemBonus(secondItem[enemy]);
		rewardIndex = -2;
		battleOutcome = 0;
		show((byte) 22);
		phase = 0;
		while(phase != 1 || battleOutcome == 0) {
			frame();
		}
		phase = 0;
		show((byte) 21);
	}

	/** A weapon or horse adds 1 to 4 by its price, a treasure 5. */
	private byte itemBonus(byte item) {
		if(item >= 24 && item <= 28) {
			return 5;
		}
		// Example: a price of 2500 adds 1 + 2 = 3, never more than 4; item 0 is none.
		return (byte) (item == 0 ? 0 : Math.min(4, 1 + itemPrices[item] / 1000));
	}

	/** The enemy in the duel: surrenders when beaten and no ruler, flees when weak, persuades now and then, else strikes. */
	public final byte chooseAiAction(short enemy, short own) {
		// A general of loyalty 100 never surrenders.
		if(generalLoyalty[enemy] != 100 && generalHp[enemy] < 15 && generalHp[own] > 50) {
			return 5;
		}
		if(generalHp[enemy] < 25) {
			return 4;
		}
		if(generalCharm[enemy] > generalCharm[own] + 20 && random.nextInt(4) == 0) {
			return 3;
		}
		return (byte) random.nextInt(3);
	}

	public final boolean canPersuade(short persuader, short target) {
		// Example: charm 80 against stamina 40 and loyalty 60 gives 40 + 30 - 30 = 40%.
		return generalLoyalty[target] != 100
				&& random.nextInt(100) < generalCharm[persuader] / 2 + (100 - generalHp[target]) / 2 - generalLoyalty[target] / 2;
	}

	public final boolean canFlee(short fleeing, short opponent) {
		// Example: speed 70 against 50 gives 50%.
		return random.nextInt(100) < 40 + (generalSpeed[fleeing] - generalSpeed[opponent]) / 2;
	}

	public final byte planLungeAmount(short attacker, byte attackBonus, byte defenseBonus) {
		// Example: attack 80 with bonuses 3 and 1 gives 3 + 8 + 3 - 1 = 13, and never less than 1.
		return (byte) Math.max(1, 3 + generalAttack[attacker] / 10 + attackBonus - defenseBonus);
	}

	public final byte planAttackAmount(short attacker, short defender, byte attackBonus, byte defenseBonus) {
		// Example: attack 80 against defense 60 gives 4 + 100 / 12 = 12 before the bonuses.
		return (byte) Math.max(1, 4 + (generalAttack[attacker] * 2 - generalDefense[defender]) / 12 + attackBonus - defenseBonus);
	}

	public final byte planSpecialAmount(short attacker, short defender, byte attackBonus, byte defenseBonus) {
		int roll = random.nextInt(100);
		if(roll < 40 + (generalAttack[attacker] - generalAttack[defender]) / 2) {
			return (byte) Math.max(1, 10 + generalAttack[attacker] / 6 + attackBonus - defenseBonus);
		}
		// Rolls above 85 return a negative amount; a strong attacker's first chance can reach past
		// 85 and leave no room for it.
		if(roll > 85) {
			return (byte) -(3 + generalAttack[defender] / 20);
		}
		return 0;
	}

	/**
	 * The slain enemy's treasure (items 24..28) goes to our general once; the same index comes
	 * back on every call of this duel, so that its message stays up until a key.
	 */
	public final int claimItemReward() {
		if(rewardIndex == -2) {
			short own = canvas.ownGeneral;
			short enemy = canvas.enemyGeneral;
			rewardIndex = -1;
			if(firstItem[enemy] >= 24 && firstItem[enemy] <= 28) {
				rewardIndex = firstItem[enemy] - 24;
				firstItem[own] = firstItem[enemy];
				firstItem[enemy] = 0;
			}
		}
		return rewardIndex;
	}

	/** A flight: 5 the enemy fled, 6 we withdrew (a fifth of our soldiers give up); once per battle. */
	public final void settleFlight(boolean enemyFled) {
		if(battleOutcome != 0) {
			return;
		}
		short g = enemyFled ? canvas.enemyGeneral : canvas.ownGeneral;
		// The stamina loss of 5..15 never leaves less than 1; at stamina 1 it is 0.
		int loss = Math.min(5 + random.nextInt(11), generalHp[g] - 1);
		retreatHpLoss = (byte) Math.max(0, loss);
		generalHp[g] -= retreatHpLoss;
		if(!enemyFled) {
			for(int t = 0; t < 16; t++) {
				troopSoldiers[0][t] -= troopSoldiers[0][t] / 5;
			}
		}
		battleOutcome = (byte) (enemyFled ? 5 : 6);
	}

	public final void addAttack(short general, byte amount) {
		int progress = attackProgress[general] + amount;
		while(progress >= 100) {
			progress -= 100;
			if(generalAttack[general] < 100) {
				generalAttack[general]++;
			}
		}
		attackProgress[general] = (byte) progress;
	}

	public final void addCharm(short general, byte amount) {
		int progress = charmProgress[general] + amount;
		while(progress >= 100) {
			progress -= 100;
			if(generalCharm[general] < 100) {
				generalCharm[general]++;
			}
		}
		charmProgress[general] = (byte) progress;
	}

	/** 0 no unit on the cell, 1 one of ours (0x40), 2 an enemy (0x80). */
	public static final int classify(byte cell) {
		// The enemy bit is read first.
		return (cell & 0x80) != 0 ? 2 : (cell & 0x40) != 0 ? 1 : 0;
	}

	/**
	 * Mobility to enter a cell: 平军 (1) 1 on plain and villages, 水军 (2) 1 on water, 山军 (3) 1
	 * in forests and hills; 2 to 4 elsewhere; the city's walls cannot be entered.
	 */
	public static final int tileCost(byte cell, byte troopType) {
		int terrain = cell & 0x0f;
		if(terrain == 2) {
			// 99 exceeds any mobility, so a wall is never reached.
			return 99;
		}
		if(terrain == 6) {
			return troopType == 2 ? 1 : 4;
		}
		if(terrain == 5) {
			return troopType == 3 ? 1 : troopType == 1 ? 2 : 3;
		}
		if(terrain >= 7) {
			return troopType == 3 ? 1 : 3;
		}
		return troopType == 1 ? 1 : 2;
	}

	public static final byte getTacticCost(byte tactic) {
		return TACTIC_COSTS[tactic];
	}

	public static final int getStrategyCost(byte skill) {
		return STRATEGY_COSTS[skill];
	}

	// ---------------- save and load, custom generals ----------------

	// the record stores of the three save slots; each store, and "custom" too, holds one record
	private static final String[] saveStores = {"save1", "save2", "save3"};
	// the save slot (1..3) a load screen chose; run() then plays that game
	private byte loadSlot;
	// the stream of the save or load going on; the other one is null
	private java.io.DataInputStream input;
	private java.io.DataOutputStream output;

	/** 存储 (22) and 读取 (23) on screen 18; a load ends this game, and run() plays the loaded one. */
	private void commandSaveLoad(byte command) {
		loadSaveSlots();
		int slot = ask((byte) 18);
		// Anything above 2 is the cancel of screen 18.
		if(slot > 2) {
			return;
		}
		if(command == 22) {
			writeStore(saveStores[slot], true);
			return;
		}
		loadGame((byte) slot);
		// Clearing inGame ends the loop of playGame; run then plays loadSlot.
		inGame = false;
	}

	/**
	 * Plays the games the load screens choose, one after another, until one ends without a load;
	 * then the title again, with fresh world data for the next game.
	 */
	private void playLoadedGames() {
		while(loadSlot != 0) {
			readStore(saveStores[loadSlot - 1], true);
			// loadSlot counts from 1 so that 0 means none. It is cleared before play, so a load
			// during this game sets it anew.
			loadSlot = 0;
			// The counts and army totals are not in the save and are rebuilt.
			countCities();
			clearSelection();
			playGame(playerForce, true);
		}
		// A finished game quits without the title.
		if(ended) {
			return;
		}
		newWorld();
		loadCustomGenerals();
		loadSaveSlots();
		show((byte) 1);
	}

	/** The member login is a remnant: nothing stores one, so its fields stay null. */
	public final void loadLogin() {
	}

	/** Founds the custom force 8 at the empty city with the team of endSelection. */
	public final void spawnGroup(byte city) {
		for(int i = 0; i < candidateCount; i++) {
			short g = candidateGenerals[i];
			generalOwner[g] = 8;
			addOfficer(city, g);
		}
		// Loyalty 100 marks the new ruler like the others.
		generalLoyalty[rulerGenerals[8]] = 100;
		takeCity(city, (byte) 8);
		chooseGovernor(city);
	}

	/** True when a custom general exists; they become the list of screen 7, which opens next. */
	public final boolean hasCustomGenerals() {
		candidateCount = 0;
		for(short g = 229; g < 232; g++) {
			if(generalIds[g] != 0) {
				candidateGenerals[candidateCount++] = g;
			}
		}
		listFromCity = false;
		singleSelect = false;
		clearSelection();
		return candidateCount > 0;
	}

	/** The marked custom generals become the team of the new force and the list to pick its ruler from. */
	public final void endSelection() {
		candidateCount = 0;
		for(short g = 229; g < 232; g++) {
			if(selected[g]) {
				candidateGenerals[candidateCount++] = g;
			}
		}
		clearSelection();
		singleSelect = true;
		needsConfirm = true;
	}

	/** The marked general becomes the custom ruler. */
	public final void prepareSelection() {
		rulerGenerals[8] = firstSelected();
	}

	public final void removeSelectedSlots() {
		for(short g = 229; g < 232; g++) {
			if(selected[g]) {
				generalIds[g] = 0;
				generalNames[g] = "";
				selected[g] = false;
			}
		}
	}

	public final void saveCustomGenerals() {
		writeStore("custom", false);
	}

	private void loadCustomGenerals() {
		readStore("custom", false);
	}

	/** Reads the headers of the three save slots: the ruler's name, the year and the month. */
	public final void loadSaveSlots() {
		for(int i = 0; i < 3; i++) {
			saveSlotUsed[i] = 0;
			try {
				// A store that does not exist throws at openRecord and leaves the slot unused.
				java.io.DataInputStream in = openRecord(saveStores[i]);
				saveSlotLabels[i] = in.readUTF();
				saveSlotYears[i] = in.readShort();
				// The header is the label and the first two shorts of the state of transferData.
				saveSlotMonths[i] = (byte) in.readShort();
				saveSlotUsed[i] = 1;
			} catch(Exception e) {
				BattleCanvas.logException(e);
			}
		}
	}

	/** Slot 0..2: run() plays that saved game next. 5: back on the title. */
	public final void loadGame(byte slot) {
		if(slot > 2) {
			show((byte) 1);
			return;
		}
		loadSlot = (byte) (slot + 1);
	}

	/** The first record of a record store; throws when the store does not exist. */
	private static java.io.DataInputStream openRecord(String name) throws javax.microedition.rms.RecordStoreException {
		javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, false);
		// The first record added to a store gets id 1.
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return new java.io.DataInputStream(new java.io.ByteArrayInputStream(record));
	}

	/** Writes the whole game, or else the custom generals, as the one record of the store. */
	private void writeStore(String name, boolean wholeGame) {
		try {
			java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
			output = new java.io.DataOutputStream(bytes);
			transferData(wholeGame);
			byte[] record = bytes.toByteArray();
			javax.microedition.rms.RecordStore store = javax.microedition.rms.RecordStore.openRecordStore(name, true);
			// The store's one record is added the first time and overwritten after.
			if(store.getNumRecords() == 0) {
				store.addRecord(record, 0, record.length);
			} else {
				store.setRecord(1, record, 0, record.length);
			}
			store.closeRecordStore();
		} catch(Exception e) {
			BattleCanvas.logException(e);
		}
		output = null;
	}

	/** Reads back what writeStore wrote; nothing changes when the store does not exist. */
	private void readStore(String name, boolean wholeGame) {
		try {
			// A failure partway keeps the values read before it.
			input = openRecord(name);
			transferData(wholeGame);
		} catch(Exception e) {
			BattleCanvas.logException(e);
		}
		input = null;
	}

	/**
	 * Writes the data to output, or reads it from input, in one layout. The whole game: the
	 * header (the ruler's name, year, month), the player's force and the difficulty, the
	 * generals 1..231, the cities and the forces with their truces. Otherwise the generals
	 * 229..231 and their portraits.
	 */
	private void transferData(boolean wholeGame) throws IOException {
		if(!wholeGame) {
			transferGenerals(229);
			transfer(customPortraits, 0, 3);
			return;
		}
		// On reading, the label lands in this temporary array and is dropped; it serves only the
		// slot header.
		String[] label = {generalNames[rulerGenerals[playerForce]]};
		transfer(label, 0, 1);
		// The state goes as four shorts; on writing, the assignments below put back the same
		// values.
		short[] state = {year, month, playerForce, difficulty};
		transfer(state, 0, 4);
		year = state[0];
		month = (byte) state[1];
		playerForce = (byte) state[2];
		difficulty = (byte) state[3];
		transferGenerals(1);
		transfer(customPortraits, 0, 3);
		// This order is the record layout: reordering or inserting fields makes older saves read
		// wrongly. Colours, items, shops and borders are not saved; they stay as newWorld read
		// them.
		transfer(owner, 1, 37);
		transfer(cityForce, 1, 37);
		transfer(cityGovernors, 1, 37);
		// The counts come before the officer lists, as they give their lengths.
		transfer(officerCounts, 1, 37);
		for(int c = 1; c <= 36; c++) {
			transfer(officers[c], 0, officerCounts[c]);
		}
		transfer(cityGold, 1, 37);
		transfer(cityFood, 1, 37);
		transfer(cityStock, 1, 37);
		transfer(cityPopulation, 1, 37);
		transfer(cityOrder, 1, 37);
		transfer(cityAgriculture, 1, 37);
		transfer(cityCommerce, 1, 37);
		transfer(cityDisasterPrevention, 1, 37);
		transfer(cityTroops, 1, 37);
		transfer(cityShopTable, 1, 37);
		transfer(rulerGenerals, 1, 9);
		transfer(truceMonths, 1, 9);
	}

	private void transferGenerals(int from) throws IOException {
		transfer(generalNames, from, 232);
		transfer(generalIds, from, 232);
		transfer(generalRanks, from, 232);
		transfer(generalExp, from, 232);
		transfer(generalTypes, from, 232);
		transfer(generalSoldiers, from, 232);
		transfer(generalHp, from, 232);
		transfer(generalMaxHp, from, 232);
		transfer(generalDefense, from, 232);
		transfer(generalIntellect, from, 232);
		transfer(generalAttack, from, 232);
		transfer(generalCharm, from, 232);
		transfer(generalSpeed, from, 232);
		transfer(defenseProgress, from, 232);
		transfer(intellectProgress, from, 232);
		transfer(attackProgress, from, 232);
		transfer(charmProgress, from, 232);
		transfer(speedProgress, from, 232);
		transfer(generalLoyalty, from, 232);
		transfer(firstItem, from, 232);
		transfer(secondItem, from, 232);
		transfer(generalSkills, from, 232);
		transfer(generalOwner, from, 232);
		transfer(generalStatus, from, 232);
		transfer(generalTask, from, 232);
		transfer(generalTarget, from, 232);
		transfer(generalTimer, from, 232);
	}

	private void transfer(byte[] values, int from, int to) throws IOException {
		for(int i = from; i < to; i++) {
			// input set means reading; writeStore and readStore each set only one of the two
			// streams.
			if(input != null) {
				values[i] = input.readByte();
			} else {
				output.writeByte(values[i]);
			}
		}
	}

	private void transfer(short[] values, int from, int to) throws IOException {
		for(int i = from; i < to; i++) {
			if(input != null) {
				values[i] = input.readShort();
			} else {
				output.writeShort(values[i]);
			}
		}
	}

	private void transfer(int[] values, int from, int to) throws IOException {
		for(int i = from; i < to; i++) {
			if(input != null) {
				values[i] = input.readInt();
			} else {
				output.writeInt(values[i]);
			}
		}
	}

	/**
	 * Strings go as writeUTF; null is written as an empty string.
	 */
	private void transfer(String[] values, int from, int to) throws IOException {
		for(int i = from; i < to; i++) {
			if(input != null) {
				values[i] = input.readUTF();
			} else {
				output.writeUTF(values[i] == null ? "" : values[i]);
			}
		}
	}
}
