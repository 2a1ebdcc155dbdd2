import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * War, played through the canvas's keys on the one shared game: a war from the menu,
 * the field battle, the duel, the war map's commands, a won war, a lost one with the successor,
 * the refusals, the defence; then the rules they rest on. The flow tests run in name order,
 * each from the state the one before leaves.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WarTest extends TestSupport {
	/**
	 * The one game shared by the flow tests; each test starts from the state the previous one
	 * left.
	 */
	static GameThread t;
	// the enemy unit captured in the field battle
	static int captured;

	/** The city screen of one of the player's cities (a new game from the title when none runs). */
	static void cityScreen(int city) throws Exception {
		t = newGame();
		goToCity(city);
	}

	/** 战争 from the city screen on the target, with the given officers' rows, the commander and the food (0 or 100). */
	static void startWar(int target, int[] rows, final short commander, boolean food) throws Exception {
		// Column 0, row 1 of the city menu is 战争.
		menu(0, 1);
		screen(4);
		cursorTo(target);
		key(FIRE);
		screen(7);
		listPick(true, rows);
		// The commander is asked for only when more than one officer marches.
		if(rows.length > 1) {
			until("the commander list", new Check() {
				public boolean ok() throws Exception {
					return t.commandStep == 5;
				}
			});
			// Row 0 is used when the commander is not in the army; if he appears twice, the last
			// match wins.
			int row = 0;
			for(int i = 0; i < t.armyGeneralCount; i++) {
				if(t.armyGenerals[i] == commander) {
					row = i;
				}
			}
			listPick(false, row);
		}
		screen(14);
		if(food) {
			key(RIGHT);
			key(FIRE);
			key(LEFT);
			key(LEFT);
			key(UP);
			key(FIRE);
		}
		// DOWN then FIRE confirms the march.
		key(DOWN);
		key(FIRE);
		screen(10);
		key(FIRE);
		// Screen 20 is the war map.
		screen(20);
	}

	static void placeUnits() throws Exception {
		// Each FIRE places one attacking unit.
		for(int i = 0; i < t.attackerCount; i++) {
			key(FIRE);
		}
		until("the commands", new Check() {
			public boolean ok() throws Exception {
				return canvas.hasPendingAction;
			}
		});
	}

	/** Moves the war map's cursor onto the cell. */
	static void warCursorTo(int x, int y) throws Exception {
		// The cell is the view cursor plus the scroll; each axis gets at most 30 presses, and the
		// assertions below catch a cursor that did not arrive.
		for(int i = 0; i < 30 && canvasInt("cursorViewX") + canvasInt("scrollX") != x; i++) {
			key(canvasInt("cursorViewX") + canvasInt("scrollX") < x ? RIGHT : LEFT);
		}
		for(int i = 0; i < 30 && canvasInt("cursorViewY") + canvasInt("scrollY") != y; i++) {
			key(canvasInt("cursorViewY") + canvasInt("scrollY") < y ? DOWN : UP);
		}
		assertEquals("the cursor's column", x, canvasInt("cursorViewX") + canvasInt("scrollX"));
		assertEquals("the cursor's row", y, canvasInt("cursorViewY") + canvasInt("scrollY"));
	}

	/** Opens the command bar on our unit and runs the command in the given column. */
	static void command(int unit, int column) throws Exception {
		warCursorTo(t.attackerX[unit], t.attackerY[unit]);
		key(FIRE);
		for(int i = 0; i < column; i++) {
			key(RIGHT);
		}
		key(FIRE);
	}

	/** Puts enemy unit e on a free cell next to our unit, by the board's rules. */
	static void enemyNextTo(int e, int unit) throws Exception {
		enemyNear(e, unit, new int[][] {{0, 1}, {0, -1}, {1, 0}, {-1, 0}});
	}

	/** Puts enemy unit e on the first free cell of the steps from our unit. */
	static void enemyNear(int e, int unit, int[][] steps) throws Exception {
		int x = t.attackerX[unit];
		int y = t.attackerY[unit];
		for(int i = 0; i < steps.length; i++) {
			int nx = x + steps[i][0];
			int ny = y + steps[i][1];
			// Skips the outer cells (one on the low side, two on the high side), occupied cells,
			// and terrain 2, the city; when no step fits, nothing moves.
			if(nx > 0 && ny > 0 && nx < t.mapWidth - 2 && ny < t.mapHeight - 2 && GameThread.classify(t.board[ny][nx]) == 0
					&& (t.board[ny][nx] & 15) != 2) {
				// The board byte keeps the terrain in its low bits, the enemy bit 0x80 and our bit
				// 0x40; & 0x3f clears the old cell before the unit moves.
				t.board[t.defenderY[e]][t.defenderX[e]] &= 0x3f;
				t.defenderX[e] = (byte) nx;
				t.defenderY[e] = (byte) ny;
				t.board[ny][nx] = (byte) (t.board[ny][nx] & 0x3f | 0x80);
				return;
			}
		}
	}

	static void waitOutcome() throws Exception {
		until("the battle's outcome", new Check() {
			public boolean ok() throws Exception {
				return t.battleOutcome != 0;
			}
		});
		Thread.sleep(300);
	}

	@Test
	public void a_warFromTheMenuReachesTheWarMapWithBothArmies() throws Exception {
		cityScreen(19);
		int enemies = t.officerCounts[20];
		// two officers march, the ruler (row 0, the governor) stays
		startWar(20, new int[] {1, 2}, t.officers[19][1], true);
		assertEquals(2, t.attackerCount);
		// At most ten defenders take the field, and every officer leaves the city to fight.
		assertEquals(Math.min(enemies, 10), t.defenderCount);
		assertEquals(0, t.officerCounts[20]);
		assertEquals(100, t.armyFood);
		assertEquals(1, t.warDay);
		assertEquals(1, GameThread.classify(t.board[t.attackerY[1]][t.attackerX[1]]));
		assertEquals(2, GameThread.classify(t.board[t.defenderY[0]][t.defenderX[0]]));
		placeUnits();
	}

	/** An enemy unit on the field whose general is not his force's ruler. */
	static int enemyUnit() {
		for(int i = 0; i < t.defenderCount; i++) {
			short g = t.defenderUnits[i];
			if(t.defenderStates[i] == 0 && t.rulerGenerals[t.generalOwner[g]] != g) {
				return i;
			}
		}
		return -1;
	}

	@Test
	public void b_anAttackEndsInAFieldBattleWithAnOutcome() throws Exception {
		final short own = t.attackerUnits[0];
		final int e = enemyUnit();
		captured = e;
		final short enemy = t.defenderUnits[e];
		enemyNextTo(e, 0);
		// A small army and low stamina, so the fight ends in his capture, outcome 3.
		t.generalSoldiers[enemy] = 40;
		t.generalHp[enemy] = 40;
		// no points for a skill: no 咒缚 holds our troops while the enemy withdraws
		t.generalIntellect[enemy] = 0;
		int mobility = t.attackerMobility[0];
		// beside the neighbour, an enemy two cells across and one back is out of reach: the
		// attack on him is refused at no cost
		int far = e == 0 ? 1 : 0;
		enemyNear(far, 0, new int[][] {{2, -1}, {-2, 1}, {1, -2}, {-1, 2}});
		// Two cells across and one back: a distance of 3.
		assertEquals(3, Math.abs(t.defenderX[far] - t.attackerX[0]) + Math.abs(t.defenderY[far] - t.attackerY[0]));
		command(0, 2);
		warCursorTo(t.defenderX[far], t.defenderY[far]);
		key(FIRE);
		assertEquals("攻击无效!", get(canvas, "message"));
		assertEquals(mobility, t.attackerMobility[0]);
		command(0, 2);
		warCursorTo(t.defenderX[e], t.defenderY[e]);
		key(FIRE);
		screen(21);
		// An attack that is carried out costs 2 mobility.
		assertEquals(mobility - 2, t.attackerMobility[0]);
		// the formation, then the fight runs to the enemy's capture
		key(FIRE);
		waitOutcome();
		assertEquals(3, t.battleOutcome);
		key(FIRE);
		screen(20);
		assertEquals(0, t.generalSoldiers[enemy]);
		assertEquals(2, t.defenderStates[e]);
		assertEquals(0, GameThread.classify(t.board[t.defenderY[e]][t.defenderX[e]]));
		assertTrue(t.generalSoldiers[own] > 0);
	}

	@Test
	public void c_aChallengeLeadsToADuelWonWithATreasure() throws Exception {
		final short own = t.attackerUnits[1];
		final int e = enemyUnit();
		final short enemy = t.defenderUnits[e];
		enemyNextTo(e, 1);
		t.generalAttack[enemy] = 100;
		t.firstItem[enemy] = 26;
		// the enemy's intellect makes his first affordable skill, 咒缚, succeed; ours pays 挑战
		t.generalIntellect[enemy] = 110;
		t.generalIntellect[own] = 10;
		command(1, 2);
		warCursorTo(t.defenderX[e], t.defenderY[e]);
		key(FIRE);
		screen(21);
		key(FIRE);
		until("the fight", new Check() {
			public boolean ok() throws Exception {
				return t.stage == 1;
			}
		});
		until("the enemy's skill", new Check() {
			public boolean ok() throws Exception {
				// The high nibble of enemySkillState is the skill's phase.
				return t.enemySkillState >> 4 == 1;
			}
		});
		// the orders: row 0 to 计策, the skill dialog to 挑战, accepted
		key(FIRE);
		assertEquals(2, t.stage);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		// Three RIGHT presses move row 0's order to 4, 计策.
		assertEquals(4, t.rowOrders[0]);
		key(FIRE);
		key(RIGHT);
		int points = t.strategyPoints;
		key(FIRE);
		// 挑战 costs 2 points
		assertEquals(points - 2, t.strategyPoints);
		key(FIRE);
		screen(22);
		// At 1 stamina a single blow takes him.
		t.generalHp[enemy] = 1;
		// 攻击: the enemy at 1 stamina falls; his treasure comes with its message
		key(FIRE);
		until("the enemy falls", new Check() {
			public boolean ok() throws Exception {
				return t.generalHp[enemy] == 0;
			}
		});
		Thread.sleep(300);
		key(FIRE);
		until("the treasure", new Check() {
			public boolean ok() throws Exception {
				return t.firstItem[own] == 26;
			}
		});
		// The treasure moves from the enemy to us.
		assertEquals(0, t.firstItem[enemy]);
		key(FIRE);
		screen(21);
		assertEquals(1, t.battleOutcome);
		Thread.sleep(300);
		key(FIRE);
		screen(20);
		assertEquals(1, t.defenderStates[e]);
		assertEquals(0, t.generalOwner[enemy]);
	}

	@Test
	public void d_tacticsVillagesAndRetreatOnTheWarMap() throws Exception {
		// 计策: 火计 on an enemy next to our unit on plain ground costs 6 mobility either way; when
		// it works it burns 3 soldiers a point of the caster's power, 50 + intellect
		int e = enemyUnit();
		enemyNextTo(e, 0);
		// Plain terrain 0 with only the enemy bit, whatever the cell held before.
		t.board[t.defenderY[e]][t.defenderX[e]] = (byte) 0x80;
		// 12 - 6 = 6 whether 火计 works or fails.
		t.attackerMobility[0] = 12;
		short enemy = t.defenderUnits[e];
		t.generalSoldiers[enemy] = 1000;
		// Example: intellect 70 gives 3 × (50 + 70) = 360 soldiers.
		int loss = 3 * (50 + t.generalIntellect[t.attackerUnits[0]]);
		command(0, 1);
		assertTrue(canvasFlag("tacticListOpen"));
		// Up to 16 LEFT presses reach tactic 0, 火计.
		for(int i = 0; i < 16 && canvasInt("strategyIndex") > 0; i++) {
			key(LEFT);
		}
		key(FIRE);
		warCursorTo(t.defenderX[e], t.defenderY[e]);
		key(FIRE);
		assertEquals(6, t.attackerMobility[0]);
		if("计策实施失败!".equals(t.lastMessage)) {
			assertEquals(1000, t.generalSoldiers[enemy]);
		} else {
			assertEquals(t.generalNames[enemy] + " 损兵" + loss, t.lastMessage);
			assertEquals(1000 - loss, t.generalSoldiers[enemy]);
		}
		key(FIRE);
		key(BACK);
		// a village of kind 1 opens the weapon shop, paid by the army
		int x = t.attackerX[1];
		int y = t.attackerY[1];
		t.board[y][x + 1] = 1;
		// Clearing the moved flag lets unit 1 move again.
		t.attackerMoved[1] = 0;
		t.attackerMobility[1] = 10;
		command(1, 0);
		// The village lies one cell to the east.
		key(RIGHT);
		// a step onto a village costs 平军 1 mobility, the other troop types 2
		assertEquals(t.generalTypes[t.attackerUnits[1]] == 1 ? 9 : 8, t.attackerMobility[1]);
		key(FIRE);
		assertTrue(canvasFlag("villageDialogOpen"));
		key(FIRE);
		screen(17);
		assertTrue(canvas.fromVillage);
		key(BACK);
		screen(20);
		assertEquals(10, canvas.warMessage);
		key(BACK);
		// 撤退: unit 1 goes back to a city of ours next to the war city
		command(1, 4);
		assertTrue(canvasFlag("retreatListShown"));
		// The first city in the retreat list is taken; the general joins the end of its officer
		// list.
		byte city = t.cityList[0];
		int officers = t.officerCounts[city];
		short general = t.attackerUnits[1];
		key(FIRE);
		assertEquals(3, t.attackerStates[1]);
		assertEquals(officers + 1, t.officerCounts[city]);
		assertEquals(general, t.officers[city][officers]);
	}

	@Test
	public void e_aWonWarGivesTheCityAndAGovernor() throws Exception {
		// Every enemy still standing is set to 1 and taken off the board, so ending the day wins
		// the war.
		for(int i = 0; i < t.defenderCount; i++) {
			if(t.defenderStates[i] == 0) {
				t.defenderStates[i] = 1;
				t.board[t.defenderY[i]][t.defenderX[i]] &= 0x3f;
			}
		}
		int day = t.warDay;
		command(0, 5);
		until("message 5", new Check() {
			public boolean ok() throws Exception {
				return canvas.warMessage == 5;
			}
		});
		assertEquals(day + 1, t.warDay);
		key(FIRE);
		// Reports are confirmed, and where a list asks (the new governor), row 0 is taken.
		for(int i = 0; i < 20 && mode() != 6; i++) {
			if(mode() == 7) {
				listPick(false, 0);
			} else {
				key(FIRE);
			}
		}
		assertEquals(6, mode());
		assertEquals(t.playerForce, t.cityForce[20]);
		assertEquals(20, t.currentCity);
		assertEquals(20, cityOfGeneral(t.attackerUnits[0]));
		// the captured general serves the player
		assertEquals(t.playerForce, t.generalOwner[t.defenderUnits[captured]]);
	}

	@Test
	public void f_whenTheRulerFallsTheWarIsLostAndASuccessorRules() throws Exception {
		final short ruler = t.rulerGenerals[t.playerForce];
		// the ruler comes to city 20 to march from there
		moveOfficer(ruler, 19, 20);
		key(BACK);
		goToCity(20);
		startWar(22, new int[] {rowOf(20, ruler)}, ruler, false);
		placeUnits();
		int unit = 0;
		// No soldiers and 1 stamina, so the ruler loses the fight, outcome 4.
		t.generalSoldiers[ruler] = 0;
		t.generalHp[ruler] = 1;
		int e = enemyUnit();
		enemyNextTo(e, unit);
		command(unit, 2);
		warCursorTo(t.defenderX[e], t.defenderY[e]);
		key(FIRE);
		screen(21);
		key(FIRE);
		Thread.sleep(500);
		waitOutcome();
		assertEquals(4, t.battleOutcome);
		key(FIRE);
		until("君主战亡", new Check() {
			public boolean ok() throws Exception {
				return canvas.warMessage == 8;
			}
		});
		key(FIRE);
		until("the withdrawal", new Check() {
			public boolean ok() throws Exception {
				return canvas.warMessage == 20;
			}
		});
		key(FIRE);
		// the successor: a city on the map, then one of its generals
		screen(4);
		// Command 22 is the choice of the successor's city.
		assertEquals(22, t.currentCommand);
		key(FIRE);
		screen(7);
		final short heir = t.officers[t.currentCity][0];
		listPick(false, 0);
		screen(19);
		key(FIRE);
		screen(6);
		assertEquals(heir, t.rulerGenerals[t.playerForce]);
		assertEquals(100, t.generalLoyalty[heir]);
		assertEquals(heir, t.owner[20]);
		assertEquals(0, t.generalOwner[ruler]);
		assertEquals(0, cityOfGeneral(ruler));
	}

	@Test
	public void h_anAttackOnThePlayersCityIsDefendedOnTheWarMap() throws Exception {
		// the player's armies are spent, so a neighbour attacks; the month ends on the map
		key(BACK);
		screen(4);
		// Each round the player's soldiers and city armies are zeroed again; the player's turns
		// are ended with BACK until a war map shows.
		for(int i = 0; i < 200 && mode() != 20; i++) {
			for(short g = 1; g < 232; g++) {
				if(t.generalOwner[g] == t.playerForce) {
					t.generalSoldiers[g] = 0;
				}
			}
			for(int city = 1; city <= 36; city++) {
				if(t.cityForce[city] == t.playerForce) {
					t.cityArmyTotal[city] = 0;
				}
			}
			if(mode() == 19 || mode() == 4 && t.actingForce == t.playerForce) {
				key(mode() == 19 ? FIRE : BACK);
			} else {
				Thread.sleep(100);
			}
		}
		assertEquals("a defence", 20, mode());
		assertEquals(Boolean.TRUE, get(t, "playerDefends"));
		final byte city = ((Byte) get(t, "warCity")).byteValue();
		byte attacker = t.generalOwner[t.defenderUnits[0]];
		assertTrue(t.attackerCount > 0 && t.defenderCount > 0);
		screen(20);
		placeUnits();
		// the enemy is held; our food runs out at the day's end: the army withdraws, the city falls
		for(int i = 0; i < t.defenderCount; i++) {
			// State 13 holds every enemy unit, so only the food decides the day.
			t.defenderStates[i] = 13;
		}
		t.armyFood = 0;
		command(0, 5);
		until("粮草耗竭", new Check() {
			public boolean ok() throws Exception {
				return canvas.warMessage == 7;
			}
		});
		key(FIRE);
		for(int i = 0; i < 12 && mode() == 20; i++) {
			key(FIRE);
		}
		screen(19);
		// Result 4: the city fell and the army withdrew.
		assertEquals(4, t.resultValue);
		assertEquals(attacker, t.cityForce[city]);
		for(int i = 0; i < t.attackerCount; i++) {
			assertTrue(t.attackerStates[i] == 2 || t.attackerStates[i] == 3);
		}
	}

	/** A 9x9 plain board with our unit 0 at 4,4 and the enemy's units where the test puts them. */
	static GameThread board() {
		GameThread g = new GameThread();
		g.mapWidth = 9;
		g.mapHeight = 9;
		g.board = new byte[9][9];
		g.attackerCount = 1;
		g.attackerX[0] = 4;
		g.attackerY[0] = 4;
		g.defenderCount = 3;
		for(int i = 0; i < 3; i++) {
			g.defenderX[i] = (byte) (i * 2);
			g.defenderY[i] = 0;
			g.defenderUnits[i] = (short) (10 + i);
			g.generalSoldiers[10 + i] = 1000;
		}
		g.attackerUnits[0] = 1;
		g.generalIntellect[1] = 50;
		// Every general gets a name, since a tactic's message carries the target's name.
		for(int i = 0; i < 232; i++) {
			g.generalNames[i] = "";
		}
		return g;
	}

	static void enemyAt(GameThread g, int unit, int x, int y, int terrain) {
		g.defenderX[unit] = (byte) x;
		g.defenderY[unit] = (byte) y;
		// The cell is overwritten with the terrain and the enemy bit; the unit's old cell is left
		// as it was.
		g.board[y][x] = (byte) (terrain | 0x80);
	}

	static boolean can(GameThread g, int unit, int tactic) {
		return g.canUseTactic((byte) 0, (byte) unit, (byte) tactic, true);
	}

	@Test
	public void j_eachTacticHasItsGroundRangeAndNeighbours() {
		GameThread g = board();
		// next to us: 火计 on plain or forest; 陷阱, 虚兵, 要击 on forest or hills; 乱水 and 连环 on water
		enemyAt(g, 1, 5, 4, 0);
		assertTrue(can(g, 1, 0));
		assertFalse(can(g, 1, 1) || can(g, 1, 4));
		enemyAt(g, 1, 5, 4, 5);
		assertTrue(can(g, 1, 0) && can(g, 1, 1) && can(g, 1, 2) && can(g, 1, 3));
		enemyAt(g, 1, 5, 4, 6);
		assertTrue(can(g, 1, 4) && can(g, 1, 10));
		assertFalse(can(g, 1, 0));
		// two cells away: no adjacent tactic; 劫粮 and 烧粮 only on the main general (unit 0)
		enemyAt(g, 1, 6, 4, 5);
		enemyAt(g, 0, 4, 6, 5);
		assertFalse(can(g, 1, 0) || can(g, 1, 5) || can(g, 1, 8));
		assertTrue(can(g, 0, 5) && can(g, 0, 8));
		// 共杀 on hills with another enemy beside the target; 劫火 in a forest with two
		enemyAt(g, 0, 4, 6, 9);
		assertFalse(can(g, 0, 6));
		enemyAt(g, 2, 5, 6, 0);
		assertTrue(can(g, 0, 6));
		enemyAt(g, 0, 4, 6, 5);
		assertFalse(can(g, 0, 14));
		enemyAt(g, 1, 3, 6, 0);
		assertTrue(can(g, 0, 14));
		// 水攻 three cells away on water with a neighbour
		enemyAt(g, 0, 4, 7, 6);
		enemyAt(g, 2, 5, 7, 0);
		enemyAt(g, 1, 0, 0, 0);
		assertTrue(can(g, 0, 12));
		// 落石 and 连弩 from hills, 伏兵 from forest or hills, not on an enemy in the city
		enemyAt(g, 0, 4, 6, 0);
		assertFalse(can(g, 0, 9) || can(g, 0, 11) || can(g, 0, 13));
		// Our unit on hills (9) with our bit 0x40.
		g.board[4][4] = (byte) (9 | 0x40);
		assertTrue(can(g, 0, 9) && can(g, 0, 11) && can(g, 0, 13));
		g.board[6][3] = 2;
		assertFalse(can(g, 0, 9) || can(g, 0, 11) || can(g, 0, 13));
		// 伪击转杀: both next to the city
		assertFalse(can(g, 0, 7));
		// A city cell at 4,5 lies between us at 4,4 and the target at 4,6, so both are next to it.
		g.board[5][4] = 2;
		assertTrue(can(g, 0, 7));
	}

	@Test
	public void k_tacticsCostSoldiersFoodOrMovement() {
		GameThread g = board();
		enemyAt(g, 1, 5, 4, 5);
		// 火计: 300 soldiers at intellect 50
		assertEquals(300, g.applyTacticEffect((short) 1, (short) 11, (byte) 0, (byte) 1, true));
		assertEquals(700, g.generalSoldiers[11]);
		// 虚兵 holds the unit a day
		g.applyTacticEffect((short) 1, (short) 11, (byte) 2, (byte) 1, true);
		assertEquals(4, g.defenderStates[1]);
		// 劫粮 takes the enemy's food
		g.enemyFood = 1000;
		g.armyFood = 0;
		int food = g.applyTacticEffect((short) 1, (short) 10, (byte) 5, (byte) 0, true);
		assertEquals(1000 - food, g.enemyFood);
		assertEquals(food, g.armyFood);
		// a unit without soldiers leaves the field
		g.generalSoldiers[11] = 100;
		g.applyTacticEffect((short) 1, (short) 11, (byte) 3, (byte) 1, true);
		assertEquals(3, g.defenderStates[1]);
		assertEquals(0, GameThread.classify(g.board[4][5]));
	}

	@Test
	public void g_aWarIsRefusedWithoutTargetAndLeftWhenTheCityIsKept() throws Exception {
		int city = 0;
		// Counts down, so the lowest-numbered city of the player with officers wins.
		for(int k = 36; k >= 1; k--) {
			if(t.cityForce[k] == t.playerForce && t.officerCounts[k] > 0) {
				city = k;
			}
		}
		goToCity(city);
		// every neighbour the player's: 无目标城池!
		byte[] forces = t.cityForce.clone();
		for(int k = 1; k <= 36; k++) {
			if(GameThread.isNeighbor((byte) city, (byte) k)) {
				t.cityForce[k] = t.playerForce;
			}
		}
		menu(0, 1);
		screen(10);
		assertEquals(GameStrings.actionResultMessages[0][1], t.reportText);
		System.arraycopy(forces, 0, t.cityForce, 0, forces.length);
		key(FIRE);
		screen(6);
		// all the officers march: "是否放弃此城市？", kept: nothing changes
		int target = 0;
		for(int k = 1; k <= 36; k++) {
			// The last neighbour that is neither the player's nor allied is taken.
			if(GameThread.isNeighbor((byte) city, (byte) k) && t.cityForce[k] != t.playerForce && !t.isAllied(t.cityForce[k])) {
				target = k;
			}
		}
		int officers = t.officerCounts[city];
		menu(0, 1);
		screen(4);
		cursorTo(target);
		key(FIRE);
		screen(7);
		int[] rows = new int[officers];
		for(int i = 0; i < officers; i++) {
			rows[i] = i;
		}
		listPick(true, rows);
		assertEquals(Boolean.TRUE, get(canvas, "cityUnguarded"));
		// RIGHT then FIRE answers no: the city is kept.
		key(RIGHT);
		key(FIRE);
		screen(6);
		assertEquals(officers, t.officerCounts[city]);
		assertEquals(t.playerForce, t.cityForce[city]);
	}

	/** The rows of the officers of a city in the list. */
	static int rowOf(int city, short g) {
		for(int i = 0; i < t.officerCounts[city]; i++) {
			if(t.officers[city][i] == g) {
				return i;
			}
		}
		return -1;
	}

	static void moveOfficer(short g, int from, int to) {
		// g must be in from; the last officer fills his row, and a governor who leaves is replaced
		// by the new first officer.
		int i = rowOf(from, g);
		t.officerCounts[from]--;
		t.officers[from][i] = t.officers[from][t.officerCounts[from]];
		t.officers[from][t.officerCounts[from]] = 0;
		if(t.cityGovernors[from] == g) {
			t.cityGovernors[from] = t.officers[from][0];
		}
		t.officers[to][t.officerCounts[to]++] = g;
	}

	/**
	 * Returns 0 when the general is in no city.
	 */
	static int cityOfGeneral(short g) {
		for(int city = 1; city <= 36; city++) {
			for(int i = 0; i < t.officerCounts[city]; i++) {
				if(t.officers[city][i] == g) {
					return city;
				}
			}
		}
		return 0;
	}
}
