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
	// a showEvent popup is up during another force's turn
	private boolean popupShown;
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
		newWorld();
		loadCustomGenerals();
		loadSaveSlots();
		// the splash for a moment, then the title, where the canvas's handleKeyPress drives the menu
		for(int i = 0; i < 20; i++) {
			frame();
		}
		show((byte) 1);
		while(true) {
			frame();
			if(startForce != 0) {
				byte force = startForce;
				startForce = 0;
				playGame(force);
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
				canvas.handleInput();
			} else if(screen == 21) {
				canvas.updateInput();
			} else if(screen == 22) {
				canvas.updateHold();
			} else if(actingForce == playerForce || popupShown) {
				popupShown = false;
				canvas.processInput();
			}
			canvas.clearKeyState((byte) key);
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
		answered = false;
		show(mode);
		while(!answered) {
			frame();
		}
		return answer;
	}

	/** Runs frames until the canvas writes phase; returns it and clears it. */
	private byte waitPhase() {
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
		forceColors[8] = 10;
		rulerGenerals[8] = 0;
		for(byte c = 1; c <= 36; c++) {
			cityNames[c] = GameStrings.cityNames[c];
			cityForce[c] = (byte) nextNumber();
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
			borders[a][b] = true;
			borders[b][a] = true;
		}
		data = null;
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
			while(dataPos < data.length && data[dataPos] <= ' ' && data[dataPos] >= 0) {
				dataPos++;
			}
			if(data[dataPos] != '#') {
				break;
			}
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
		officers[city][officerCounts[city]] = general;
		officerCounts[city]++;
		cityArmyTotal[city] += generalSoldiers[general];
	}

	private void removeOfficer(byte city, short general) {
		for(int i = 0; i < officerCounts[city]; i++) {
			if(officers[city][i] == general) {
				officerCounts[city]--;
				officers[city][i] = officers[city][officerCounts[city]];
				officers[city][officerCounts[city]] = 0;
				cityArmyTotal[city] -= generalSoldiers[general];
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
			cityArmyTotal[c] = totalSoldiers(officers[c], officerCounts[c]);
		}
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

	private void playGame(byte force) {
		playerForce = force;
		actingForce = force;
		inGame = true;
		currentCity = cityOf(rulerGenerals[force]);
		while(inGame) {
			for(byte f = 1; f <= 8 && inGame; f++) {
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
			if(inGame) {
				nextMonth();
			}
		}
	}

	private void playerTurn() {
		monthOver = false;
		if(cityForce[currentCity] != playerForce) {
			currentCity = firstCity(playerForce);
		}
		toMap();
		while(!monthOver && inGame) {
			frame();
			if(pendingCommand != 0) {
				byte command = pendingCommand;
				pendingCommand = 0;
				currentCommand = command;
				commandStep = 0;
				runCommand(command);
				if(inGame && !monthOver) {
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
					cityGold[c] = cap(cityGold[c] + cityCommerce[c], 30000);
				}
			}
			worldEvent(10);
		} else if(month == 7) {
			// the food harvest: each city collects its agriculture and population
			for(byte c = 1; c <= 36; c++) {
				if(cityForce[c] != 0) {
					cityFood[c] = cap(cityFood[c] + cityAgriculture[c] * 2 + cityPopulation[c] / 1000, 30000);
				}
			}
			worldEvent(11);
		}
		// a disaster strikes now and then; disaster prevention spares a city
		if(random.nextInt(6) == 0) {
			byte kind = (byte) (6 + random.nextInt(4));
			cityListCount = 0;
			for(byte c = 1; c <= 36; c++) {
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
				if(generalLoyalty[g] >= 40 || random.nextInt(8) != 0) {
					continue;
				}
				byte enemy = enemyNeighbor(c, playerForce);
				if(enemy == 0) {
					continue;
				}
				targetGeneral = g;
				worldEvent(16);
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
					return;
				}
			}
		}
		for(int i = 0; i < cities.length; i++) {
			byte c = cities[i];
			for(byte b = 1; b <= 36; b++) {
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
			attack += generalSoldiers[army[i]] * (50 + generalAttack[army[i]]) / 100;
		}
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
		short[] losers = cityOfficers(b);
		byte refuge = 0;
		for(byte c = 1; c <= 36; c++) {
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

	/**
	 * The end of the game: every city held, or the player's force destroyed; the ending screen
	 * then takes the keys until the last one quits.
	 */
	private boolean checkEnd() {
		if(forceCityCounts[playerForce] != 0 && forceCityCounts[playerForce] < 36) {
			return false;
		}
		show((byte) 23);
		while(true) {
			frame();
		}
	}

	public final void refreshState() {
		resultValue = (short) (forceCityCounts[playerForce] == 0 ? 1 : 0);
		level = forceCityCounts[playerForce] * 100 / 36;
		int generals = 0;
		for(short g = 1; g < 232; g++) {
			if(generalOwner[g] == playerForce) {
				generals++;
			}
		}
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
						value += generalLoyalty[officers[c][i]] / (officerCounts[c]);
					}
					max = 100;
					break;
				case 5: value += cityOrder[c]; max = 100; break;
				default: value += cityArmyTotal[c] / 10; max = 3000; break;
			}
		}
		int grade = cities == 0 ? 0 : value / cities * row.length / (max + 1);
		if(grade >= row.length) {
			grade = row.length - 1;
		}
		return row[grade];
	}

	// ---------------- the city commands (issue 4) ----------------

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
		if(cityGovernors[to] == 0 || selected[owner[to]]) {
			chooseGovernor(to);
		}
		if(officerCounts[from] == 0) {
			cityForce[from] = 0;
			owner[from] = 0;
			countCities();
			currentCity = to;
		} else if(cityGovernors[from] != governor) {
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
		byte kind = (byte) (command < 12 ? command - 10 : command - 11);
		short[][] figures = {cityAgriculture, cityCommerce, cityDisasterPrevention, cityOrder};
		short[] stats = figures[kind];
		int max = kind < 2 ? 999 : 100;
		String[] texts = GameStrings.actionResultMessages[3];
		if(stats[c] >= max) {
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
		cityGold[c] -= resultValue;
		int gain = kind < 2 ? 5 + generalIntellect[g] / 10 : 1 + (kind == 2 ? generalIntellect[g] : generalCharm[g]) / 20;
		stats[c] = cap(stats[c] + gain, max);
		if(kind == 3) {
			cityPopulation[c] += gain * 1000;
		}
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
		canvas.cityIndex2 = g;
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
		generalLoyalty[general] = (byte) (60 + random.nextInt(30));
		addOfficer(city, general);
	}

	/** Runs frames until the canvas answers on the screen already open. */
	private int waitAnswer() {
		answered = false;
		while(!answered) {
			frame();
		}
		return answer;
	}

	// ---------------- diplomacy (issue 5) ----------------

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
		if(random.nextInt(100) < generalCharm[envoy]) {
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
		boolean success = random.nextInt(100) < generalIntellect[cityGovernors[currentCity]] - generalLoyalty[g];
		String[] texts = GameStrings.actionResultMessages[5];
		if(command == 20) {
			if(success) {
				generalLoyalty[g] = (byte) (generalLoyalty[g] > 10 ? generalLoyalty[g] - 10 : 0);
			}
			report(g, texts[success ? 1 : 0]);
			return;
		}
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

	// ---------------- war, the field battle and the duel (issue 6) ----------------

	private void commandWar() {
	}

	public final void finishAmountInput(short gold, short food, int choice) {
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

	// ---------------- save and load, custom generals (issue 7) ----------------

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
		if(slot > 2) {
			return;
		}
		if(command == 22) {
			writeStore(saveStores[slot], true);
			return;
		}
		loadGame((byte) slot);
		inGame = false;
	}

	/**
	 * Plays the games the load screens choose, one after another, until one ends without a load;
	 * then the title again, with fresh world data for the next game.
	 */
	private void playLoadedGames() {
		while(loadSlot != 0) {
			readStore(saveStores[loadSlot - 1], true);
			loadSlot = 0;
			countCities();
			clearSelection();
			playGame(playerForce);
		}
		newWorld();
		loadCustomGenerals();
		loadSaveSlots();
		show((byte) 1);
	}

	public final void loadLogin() {
		playerName = null;
		playerPass = null;
		try {
			java.io.DataInputStream in = openRecord("login");
			playerName = in.readUTF();
			playerPass = in.readUTF();
		} catch(Exception e) {
			BattleCanvas.logException(e);
		}
	}

	/** Founds the custom force 8 at the empty city with the team of endSelection. */
	public final void spawnGroup(byte city) {
		for(int i = 0; i < candidateCount; i++) {
			short g = candidateGenerals[i];
			generalOwner[g] = 8;
			addOfficer(city, g);
		}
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
				java.io.DataInputStream in = openRecord(saveStores[i]);
				saveSlotLabels[i] = in.readUTF();
				saveSlotYears[i] = in.readShort();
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
		String[] label = {generalNames[rulerGenerals[playerForce]]};
		transfer(label, 0, 1);
		short[] state = {year, month, playerForce, difficulty};
		transfer(state, 0, 4);
		year = state[0];
		month = (byte) state[1];
		playerForce = (byte) state[2];
		difficulty = (byte) state[3];
		transferGenerals(1);
		transfer(customPortraits, 0, 3);
		transfer(owner, 1, 37);
		transfer(cityForce, 1, 37);
		transfer(cityGovernors, 1, 37);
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
