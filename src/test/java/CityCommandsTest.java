/*
 * Drives each city command through the menu and canvas keys on a game reached with cityScreen().
 * Each test reads the GameThread's arrays before pressing keys and asserts the changes afterwards.
 * Tests that need a particular state write it into the arrays first. Several tests put back what
 * they changed, some in finally blocks, so that later tests see the game as it was. The helpers at
 * the end find cities and officers by scanning cities 1 to 36 and officer slots up to
 * officerCounts.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The city commands, each run from the city screen's menu with the canvas's keys.
 * Where a test needs a city in a given state (gold, a wounded general) it sets that field first.
 */
public class CityCommandsTest extends TestSupport {
	/**
	 * The game under test. Each test sets it from cityScreen() before any helper runs, because
	 * seatOf, indexOf, neighbour and freeIn all read their arrays through it.
	 */
	private GameThread t;

	@Test
	public void moveTakesTheGeneralsAndTheCityGetsANewGovernor() throws Exception {
		t = cityScreen();
		short ruler = t.rulerGenerals[t.playerForce];
		int from = seatOf(ruler);
		goToCity(from);
		// neighbour returns 0 when no adjacent city belongs to the player, so the ruler's seat
		// must have a player-owned neighbour.
		int to = neighbour(from);
		int n = t.officerCounts[from];
		// Column 0, row 0 of the city menu is the move command, which shows the map first so the
		// destination can be chosen.
		menu(0, 0);
		screen(4);
		cursorTo(to);
		key(FIRE);
		screen(7);
		// Only the ruler's row is marked, so the source city loses exactly one officer.
		listPick(true, indexOf(from, ruler));
		// the ruler governed the city he left: the same screen asks for a new governor
		waitAnswer();
		assertEquals(2, t.commandStep);
		// The first candidate is recorded before row 0 is picked, so the new governor of the city
		// left behind can be checked.
		short first = t.candidateGenerals[0];
		listPick(false, 0);
		screen(10);
		assertEquals("末将即刻出发!", t.reportText);
		assertEquals(to, seatOf(ruler));
		assertEquals(ruler, t.cityGovernors[to]);
		assertEquals(first, t.cityGovernors[from]);
		assertEquals(n - 1, t.officerCounts[from]);
		key(FIRE);
		screen(6);
	}

	@Test
	public void moveThatEmptiesTheCityAsksWhetherToGiveItUp() throws Exception {
		t = cityScreen();
		int seat = seatOf(t.rulerGenerals[t.playerForce]);
		// The loop leaves from as the player's non-seat city with officers and a player-owned
		// neighbour that has the fewest officers. Because the comparison is strict, ties keep the
		// lower-numbered city.
		int from = 0;
		for(int c = 1; c <= 36; c++) {
			if(t.cityForce[c] == t.playerForce && c != seat && t.officerCounts[c] > 0 && neighbour(c) != 0
					&& (from == 0 || t.officerCounts[c] < t.officerCounts[from])) {
				from = c;
			}
		}
		goToCity(from);
		int to = neighbour(from);
		int n = t.officerCounts[from];
		// The ids are copied now because the source list is emptied by the move; they are then
		// looked up in the destination.
		short[] ids = new short[n];
		System.arraycopy(t.officers[from], 0, ids, 0, n);
		// The same move runs twice, counting down. Answer 1 keeps the city and moves nobody.
		// Answer 0 gives the city up. The refusal is checked before anything changes.
		for(int answer = 1; answer >= 0; answer--) {
			menu(0, 0);
			screen(4);
			cursorTo(to);
			key(FIRE);
			screen(7);
			// Every row is marked, which would leave the city with no officer; that is what raises
			// the give-up question.
			int[] rows = new int[n];
			for(int i = 0; i < n; i++) {
				rows[i] = i;
			}
			listPick(true, rows);
			until("是否放弃此城市？", new Check() {
				public boolean ok() throws Exception {
					return canvasFlag("cityUnguarded");
				}
			});
			keys(RIGHT, answer);
			key(FIRE);
			if(answer == 1) {
				// keep: nobody moves
				screen(6);
				assertEquals(n, t.officerCounts[from]);
				assertEquals(t.playerForce, t.cityForce[from]);
			}
		}
		screen(10);
		assertEquals("末将即刻出发!", t.reportText);
		// Giving the city up clears its force and owner to 0, and the current city follows the
		// generals to the destination.
		assertEquals(0, t.cityForce[from]);
		assertEquals(0, t.owner[from]);
		assertEquals(0, t.officerCounts[from]);
		assertEquals(to, t.currentCity);
		for(int i = 0; i < n; i++) {
			assertTrue(indexOf(to, ids[i]) >= 0);
		}
		key(FIRE);
		screen(6);
	}

	@Test
	public void recruitTakesGoldAndPeopleAndTheReserveGoesToTheGenerals() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		// 100 soldiers cost 20 gold, so a city with under 100 gold is raised to 1000 to make the
		// recruit affordable.
		if(t.cityGold[c] < 100) {
			t.cityGold[c] = 1000;
		}
		int gold = t.cityGold[c];
		int troops = t.cityTroops[c];
		int people = t.cityPopulation[c];
		int n = t.officerCounts[c];
		short g = t.officers[c][0];
		int soldiers = t.generalSoldiers[g];
		// army sums the soldiers of every officer, for the check on cityArmyTotal at the end.
		int army = 0;
		for(int i = 0; i < n; i++) {
			army += t.generalSoldiers[t.officers[c][i]];
		}
		menu(0, 2);
		screen(8);
		// 100 soldiers: the hundreds digit up
		key(LEFT);
		key(LEFT);
		key(UP);
		key(FIRE);
		key(FIRE);
		assertEquals(troops + 100, t.cityTroops[c]);
		assertEquals(gold - 20, t.cityGold[c]);
		assertEquals(people - 100, t.cityPopulation[c]);
		// the ones digit of the first general up, from the reserve
		key(FIRE);
		key(UP);
		key(FIRE);
		// For example, 347 soldiers gives ones = 7 and expected 340 + 8 = 348, while 349 wraps to
		// 340. If the expected count exceeds the reserve plus his soldiers, or 3000, the digit is
		// taken not to move and he keeps his soldiers.
		int ones = soldiers % 10;
		int expected = soldiers - ones + (ones + 1) % 10;
		if(expected > Math.min(troops + 100 + soldiers, 3000)) {
			expected = soldiers;
		}
		// DOWN is pressed once per general row to reach the confirm row below the list.
		keys(DOWN, n);
		key(FIRE);
		key(FIRE);
		screen(6);
		assertEquals(expected, t.generalSoldiers[g]);
		// Whatever the general gains comes out of the city's reserve, and the city's army total
		// moves by the same amount.
		assertEquals(troops + 100 - (expected - soldiers), t.cityTroops[c]);
		assertEquals(army + expected - soldiers, t.cityArmyTotal[c]);
	}

	@Test
	public void recruitingIsCappedByGoldAndListsOfTwentyReachTheirConfirmRow() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		int count = t.officerCounts[c];
		int gold = t.cityGold[c];
		int troops = t.cityTroops[c];
		int army = t.cityArmyTotal[c];
		// free generals join the city for this test, so that it has twenty officers
		for(short g = 1; g <= 228 && t.officerCounts[c] < 20; g++) {
			if(t.generalOwner[g] == 0 && t.generalIds[g] != 0) {
				t.generalOwner[g] = t.playerForce;
				t.officers[c][t.officerCounts[c]++] = g;
			}
		}
		try {
			// 10 gold is below the 20 that 100 soldiers cost, so the hundreds digit stays at 0, as
			// digitsValue shows.
			t.cityGold[c] = 10;
			menu(0, 2);
			screen(8);
			// 100 soldiers would cost 20 gold: the digit does not move
			key(LEFT);
			key(LEFT);
			key(UP);
			assertEquals(0, digitsValue());
			key(FIRE);
			key(FIRE);
			assertEquals(troops, t.cityTroops[c]);
			assertEquals(10, t.cityGold[c]);
			// twenty rows: the third page holds only 决定
			key(RIGHT);
			key(RIGHT);
			key(FIRE);
			key(FIRE);
			screen(6);
			// the general list of 医馆: 决定 on the third page too; back cancels
			t.cityGold[c] = 1000;
			menu(4, 3);
			screen(7);
			key(FIRE);
			key(RIGHT);
			key(RIGHT);
			key(FIRE);
			// confirming being true shows that the confirm row on the third page was reached. BACK
			// then cancels, so no gold is spent.
			assertEquals(Boolean.TRUE, get(canvas, "confirming"));
			key(BACK);
			screen(6);
			assertEquals(1000, t.cityGold[c]);
		} finally {
			// Slots from the original count up to 20 are freed and cleared, then the count, army
			// total and gold are put back.
			for(int i = count; i < 20; i++) {
				t.generalOwner[t.officers[c][i]] = 0;
				t.officers[c][i] = 0;
			}
			t.officerCounts[c] = (byte) count;
			t.cityArmyTotal[c] = army;
			t.cityGold[c] = (short) gold;
		}
	}

	@Test
	public void transportMovesTheValuesAndRefusesAllZero() throws Exception {
		t = cityScreen();
		int from = t.currentCity;
		// The loop runs only while from has no player neighbour. The first player city scanned
		// replaces it, and the loop stops once that city has a neighbour.
		for(int c = 1; c <= 36 && neighbour(from) == 0; c++) {
			if(t.cityForce[c] == t.playerForce) {
				from = c;
			}
		}
		goToCity(from);
		int to = neighbour(from);
		if(t.cityGold[from] < 1100) {
			t.cityGold[from] = 2000;
		}
		int a = t.cityGold[from];
		int b = t.cityGold[to];
		menu(0, 3);
		screen(4);
		cursorTo(to);
		key(FIRE);
		screen(9);
		// Three DOWNs reach the confirm row. Firing it while every amount is 0 shows the warning,
		// and UP clears it.
		keys(DOWN, 3);
		key(FIRE);
		assertEquals(Boolean.TRUE, get(canvas, "warningShown"));
		key(UP);
		assertEquals(Boolean.FALSE, get(canvas, "warningShown"));
		// 1100 gold; leaving the row and editing it again keeps all four digits
		key(FIRE);
		// After the gold row is opened, the cursor moves right three times, then left twice to the
		// hundreds digit and once more to the thousands digit. Raising each once gives 1100.
		keys(RIGHT, 3);
		key(LEFT);
		key(LEFT);
		key(UP);
		key(LEFT);
		key(UP);
		key(FIRE);
		// DOWN leaves the gold row and UP returns to it. The 1100 must survive being opened again.
		key(DOWN);
		key(UP);
		key(FIRE);
		key(FIRE);
		keys(DOWN, 3);
		key(FIRE);
		screen(6);
		assertEquals(a - 1100, t.cityGold[from]);
		assertEquals(b + 1100, t.cityGold[to]);
	}

	@Test
	public void searchFindsWhatTheResultScreenShows() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		int food = t.cityFood[c];
		int gold = t.cityGold[c];
		int stock = t.cityStock[c];
		int n = t.officerCounts[c];
		menu(1, 0);
		screen(7);
		listPick(true, 0);
		screen(11);
		assertEquals(t.officers[c][0], t.actingGeneral);
		// Any outcome is accepted, and the one that commandKind names is checked. 0 changes
		// nothing; 1 adds food and 2 adds gold, each capped at 30000; 3 appends a general who
		// joins the player; any other kind adds one to cityStock, capped at 99.
		switch(t.commandKind) {
			case 0:
				assertEquals(n, t.officerCounts[c]);
				assertEquals(food, t.cityFood[c]);
				assertEquals(gold, t.cityGold[c]);
				break;
			case 1:
				assertEquals(Math.min(30000, food + t.resultValue), t.cityFood[c]);
				break;
			case 2:
				assertEquals(Math.min(30000, gold + t.resultValue), t.cityGold[c]);
				break;
			case 3:
				assertEquals(n + 1, t.officerCounts[c]);
				assertEquals(t.playerForce, t.generalOwner[t.officers[c][n]]);
				break;
			default:
				assertEquals(Math.min(99, stock + 1), t.cityStock[c]);
				break;
		}
		key(FIRE);
		screen(6);
	}

	@Test
	public void employTakesAFreeGeneralOrFailsAndAnEmptyListIsLeftWithBack() throws Exception {
		t = cityScreen();
		int c = 0;
		// Picks the first player city in which freeIn finds at least one free general.
		for(int k = 1; k <= 36 && c == 0; k++) {
			if(t.cityForce[k] == t.playerForce && freeIn(k) > 0) {
				c = k;
			}
		}
		goToCity(c);
		int n = t.officerCounts[c];
		menu(1, 1);
		screen(7);
		assertEquals(freeIn(c), t.candidateCount);
		short g = t.candidateGenerals[0];
		listPick(true, 0);
		screen(10);
		// Either report is accepted. Success appends the general at slot n under the player;
		// failure leaves him with owner 0 and the count unchanged.
		if("登用成功".equals(t.reportText)) {
			assertEquals(t.playerForce, t.generalOwner[g]);
			assertEquals(n + 1, t.officerCounts[c]);
			assertEquals(g, t.officers[c][n]);
		} else {
			assertEquals("登用失败", t.reportText);
			assertEquals(0, t.generalOwner[g]);
			assertEquals(n, t.officerCounts[c]);
		}
		key(FIRE);
		screen(6);
		// no free general in the city: the list is empty
		byte[] homes = new byte[232];
		for(int k = 1; k < 232; k++) {
			homes[k] = t.generalTarget[k];
			if(t.generalOwner[k] == 0 && t.generalTarget[k] == c) {
				t.generalTarget[k] = 0;
			}
		}
		try {
			menu(1, 1);
			screen(7);
			assertEquals(0, t.candidateCount);
			// FIRE on the empty list stays in mode 7; only BACK leaves it.
			key(FIRE);
			assertEquals(7, mode());
			key(BACK);
			screen(6);
		} finally {
			System.arraycopy(homes, 0, t.generalTarget, 0, 232);
		}
	}

	@Test
	public void rewardWithGoldOrATreasureRaisesLoyalty() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		int row = 0;
		// Rows holding the ruler are skipped, so the reward goes to another general.
		while(t.officers[c][row] == t.rulerGenerals[t.playerForce]) {
			row++;
		}
		short g = t.officers[c][row];
		if(t.cityGold[c] < 100) {
			t.cityGold[c] = 1000;
		}
		if(t.cityStock[c] < 1) {
			t.cityStock[c] = 1;
		}
		int gold = t.cityGold[c];
		int stock = t.cityStock[c];
		int loyalty = t.generalLoyalty[g];
		// 5 gold
		menu(1, 2);
		screen(7);
		listPick(true, row);
		screen(12);
		assertEquals(0, digitsValue());
		// With the digits being edited, five UPs make 5 gold.
		editDigits(true);
		keys(UP, 5);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		screen(10);
		assertEquals("武将的忠诚度提高!", t.reportText);
		assertEquals(gold - 5, t.cityGold[c]);
		// Five gold adds one loyalty point, capped at 100, so 99 becomes 100 and 100 stays 100.
		assertEquals(Math.min(100, loyalty + 1), t.generalLoyalty[g]);
		loyalty = t.generalLoyalty[g];
		key(FIRE);
		screen(6);
		// a treasure
		menu(1, 2);
		screen(7);
		listPick(true, row);
		screen(12);
		// With the digits left, RIGHT and DOWN choose the treasure. It costs one stock and adds 21
		// loyalty, capped at 100.
		editDigits(false);
		key(RIGHT);
		key(DOWN);
		key(FIRE);
		screen(10);
		assertEquals(stock - 1, t.cityStock[c]);
		assertEquals(Math.min(100, loyalty + 21), t.generalLoyalty[g]);
		key(FIRE);
		screen(6);
	}

	@Test
	public void appointNamesAGovernorButNotInTheRulersSeat() throws Exception {
		t = cityScreen();
		short ruler = t.rulerGenerals[t.playerForce];
		int seat = seatOf(ruler);
		goToCity(seat);
		menu(1, 3);
		screen(10);
		assertEquals("此城乃君主治所!", t.reportText);
		key(FIRE);
		screen(6);
		int c = 0;
		// Finds another player city with at least two officers, so that it has a row other than
		// its governor.
		for(int k = 1; k <= 36 && c == 0; k++) {
			if(t.cityForce[k] == t.playerForce && k != seat && t.officerCounts[k] >= 2) {
				c = k;
			}
		}
		goToCity(c);
		// Row 0 is used unless it holds the current governor, in which case row 1 is used.
		int row = t.officers[c][0] == t.cityGovernors[c] ? 1 : 0;
		short g = t.officers[c][row];
		menu(1, 3);
		screen(7);
		listPick(true, row);
		screen(10);
		assertEquals(" 吾誓与此城同命!", t.reportText);
		assertEquals(g, t.cityGovernors[c]);
		key(FIRE);
		screen(6);
	}

	@Test
	public void developmentPaysAndRaisesEachFigureWithItsRefusals() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		short g = t.officers[c][0];
		t.cityGold[c] = 1000;
		// stats, gains and caps follow the menu rows, so row k of column 2 raises stats[k]. For
		// example, intellect 73 gives 5 + 7 = 12 for farming and commerce and 1 + 3 = 4 for
		// disaster prevention, and charm 45 gives 1 + 2 = 3 for order.
		short[][] stats = {t.cityAgriculture, t.cityCommerce, t.cityDisasterPrevention, t.cityOrder};
		int[] gains = {5 + t.generalIntellect[g] / 10, 5 + t.generalIntellect[g] / 10, 1 + t.generalIntellect[g] / 20,
				1 + t.generalCharm[g] / 20};
		int[] caps = {999, 999, 100, 100};
		// each of the four, paid
		String[] texts = {"本城农业水平提高了", "本城商业水平提高了", "本城抗灾能力提高了", "城市秩序更加稳定人口增加了"};
		for(int k = 0; k < 4; k++) {
			int before = stats[k][c];
			int gold = t.cityGold[c];
			int people = t.cityPopulation[c];
			menu(2, k);
			screen(7);
			listPick(true, 0);
			screen(13);
			key(FIRE);
			screen(10);
			assertEquals(texts[k], t.reportText);
			assertEquals(Math.min(caps[k], before + gains[k]), stats[k][c]);
			assertEquals(gold - 100, t.cityGold[c]);
			// Only order adds people: 1000 per point of the gain, so 3 points add 3000.
			assertEquals(k == 3 ? people + gains[k] * 1000 : people, t.cityPopulation[c]);
			key(FIRE);
			screen(6);
		}
		// a figure at its top
		short agriculture = t.cityAgriculture[c];
		// At 999 the command reports straight away, without opening the general list.
		t.cityAgriculture[c] = 999;
		menu(2, 0);
		screen(10);
		assertEquals("此城田土广辟", t.reportText);
		key(FIRE);
		screen(6);
		t.cityAgriculture[c] = agriculture;
		// too little gold
		t.cityGold[c] = 50;
		menu(2, 1);
		screen(10);
		assertEquals("金钱不足", t.reportText);
		key(FIRE);
		screen(6);
		t.cityGold[c] = 1000;
	}

	@Test
	public void tradeTurnsGoldIntoFoodAndRefusesNothing() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		if(t.cityGold[c] < 100) {
			t.cityGold[c] = 1000;
		}
		int gold = t.cityGold[c];
		int food = t.cityFood[c];
		menu(4, 0);
		screen(16);
		// 购买粮食: 100 gold
		key(FIRE);
		keys(RIGHT, 3);
		key(LEFT);
		key(LEFT);
		key(UP);
		key(FIRE);
		key(FIRE);
		screen(10);
		assertEquals("交易成功", t.reportText);
		assertEquals(gold - 100, t.cityGold[c]);
		// 100 gold buys 133 food.
		assertEquals(food + 133, t.cityFood[c]);
		key(FIRE);
		screen(6);
		// an amount of 0 is refused; back leaves
		menu(4, 0);
		screen(16);
		// Firing straight through leaves the amount at 0 and raises the warning. The next FIRE
		// dismisses it, and BACK leaves with nothing spent.
		key(FIRE);
		key(FIRE);
		key(FIRE);
		assertEquals(Boolean.TRUE, get(canvas, "warningShown"));
		key(FIRE);
		key(BACK);
		screen(6);
		assertEquals(gold - 100, t.cityGold[c]);
	}

	@Test
	public void weaponsShopEquipsTheBuyerOrSaysWhyNot() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		byte table = t.cityShopTable[c];
		int row = 0;
		// a buyer of attack below 90, and none of the generals the shops treat apart
		while(t.generalAttack[t.officers[c][row]] >= 90 || isNamed(t.officers[c][row])) {
			row++;
		}
		short g = t.officers[c][row];
		// table 2 sells 雌雄双股剑 (attack 90 and up) in row 3 of the first category
		t.cityShopTable[c] = 2;
		t.cityGold[c] = 2000;
		try {
			// weapon and horse are the first items of table 2's first and fourth categories, the
			// ones that buy(row, 0, 0) and buy(row, 3, 0) take.
			byte weapon = t.shopItems0[2][0];
			byte horse = t.shopItems3[2][0];
			buy(row, 0, 0);
			assertEquals("成功购得武器", t.reportText);
			assertEquals(weapon, t.firstItem[g]);
			assertEquals(2000 - t.itemPrices[weapon], t.cityGold[c]);
			closeReport();
			// The second slot is emptied, so the horse purchase starts from an empty slot.
			t.secondItem[g] = 0;
			buy(row, 3, 0);
			assertEquals("成功购得马匹", t.reportText);
			assertEquals(horse, t.secondItem[g]);
			closeReport();
			int gold = t.cityGold[c];
			buy(row, 0, 3);
			assertEquals("阁下无能力购买此兵器!", t.reportText);
			assertEquals(weapon, t.firstItem[g]);
			assertEquals(gold, t.cityGold[c]);
			closeReport();
			t.cityGold[c] = 50;
			buy(row, 0, 0);
			assertEquals("金子不足,无法购买兵器!", t.reportText);
			assertEquals(50, t.cityGold[c]);
			closeReport();
		} finally {
			t.cityShopTable[c] = table;
			t.cityGold[c] = 1000;
		}
	}

	@Test
	public void academyAndHospitalServeAGeneralForGold() throws Exception {
		t = cityScreen();
		int c = t.currentCity;
		int row = 0;
		// Generals above 97 intellect are skipped because the academy's full +3 is asserted; 97
		// goes to 100.
		while(t.generalIntellect[t.officers[c][row]] > 97) {
			row++;
		}
		short g = t.officers[c][row];
		t.cityGold[c] = 1000;
		int intellect = t.generalIntellect[g];
		menu(4, 2);
		screen(7);
		listPick(true, row);
		screen(10);
		assertEquals("武将智力得到提高", t.reportText);
		assertEquals(intellect + 3, t.generalIntellect[g]);
		// Each service costs 100 gold: 1000 goes to 900 here, and to 800 after the hospital.
		assertEquals(900, t.cityGold[c]);
		closeReport();
		t.generalHp[g] = (byte) (t.generalMaxHp[g] - 10);
		hospital(row);
		assertEquals("体力恢复了", t.reportText);
		assertEquals(t.generalMaxHp[g], t.generalHp[g]);
		assertEquals(800, t.cityGold[c]);
		closeReport();
		// At full hp the hospital refuses and charges nothing.
		hospital(row);
		assertEquals("当前武将毋需治疗!", t.reportText);
		assertEquals(800, t.cityGold[c]);
		closeReport();
		t.generalHp[g] = (byte) (t.generalMaxHp[g] - 10);
		t.cityGold[c] = 50;
		hospital(row);
		assertEquals("金子不够,无法进行治疗!", t.reportText);
		assertEquals(t.generalMaxHp[g] - 10, t.generalHp[g]);
		closeReport();
		// With 50 gold the academy reports before its list opens.
		menu(4, 2);
		screen(10);
		assertEquals("金钱不足", t.reportText);
		assertEquals(50, t.cityGold[c]);
		closeReport();
		t.generalHp[g] = t.generalMaxHp[g];
		t.cityGold[c] = 1000;
	}

	// ---------------- helpers ----------------

	/** 武器: the buyer, then item row of category kind, bought. */
	private void hospital(int row) throws Exception {
		// Column 4, row 3 is the hospital; the general in the given row is treated, ending on the
		// report screen.
		menu(4, 3);
		screen(7);
		listPick(true, row);
		screen(10);
	}

	private void closeReport() throws Exception {
		key(FIRE);
		screen(6);
	}

	/**
	 * Fire toggles the reward editor between its digits and its choice, as it shows; an earlier
	 * screen's keys may have left it on the digits (the search screen's fall into its handler).
	 */
	private void editDigits(boolean on) throws Exception {
		if(canvasFlag("editing") != on) {
			key(FIRE);
		}
	}

	private int digitsValue() throws Exception {
		// d[0] is the ones digit, so {4, 3, 2, 1} reads as 1234.
		byte[] d = (byte[]) get(canvas, "digits");
		return d[3] * 1000 + d[2] * 100 + d[1] * 10 + d[0];
	}

	/**
	 * Returns the first city, from 1 to 36, that lists the general among its officers, or 0 if
	 * none does.
	 */
	private int seatOf(short general) {
		for(int c = 1; c <= 36; c++) {
			if(indexOf(c, general) >= 0) {
				return c;
			}
		}
		return 0;
	}

	private int indexOf(int city, short general) {
		// Only the first officerCounts slots are searched, so ids left past the count are never
		// found.
		for(int i = 0; i < t.officerCounts[city]; i++) {
			if(t.officers[city][i] == general) {
				return i;
			}
		}
		return -1;
	}

	/** A neighbouring city of the player's, or 0. */
	private int neighbour(int city) {
		for(int b = 1; b <= 36; b++) {
			if(b != city && t.cityForce[b] == t.playerForce && GameThread.isNeighbor((byte) city, (byte) b)) {
				return b;
			}
		}
		return 0;
	}

	/**
	 * The weapons test skips these four ids when it picks a buyer.
	 */
	private static boolean isNamed(short general) {
		return general == 5 || general == 6 || general == 26 || general == 161;
	}

	/**
	 * Counts ids 1 to 231 with no owner, a non-zero id and generalTarget equal to the city. The
	 * employ list's size is asserted to match this count.
	 */
	private int freeIn(int city) {
		int n = 0;
		for(int g = 1; g < 232; g++) {
			if(t.generalOwner[g] == 0 && t.generalIds[g] != 0 && t.generalTarget[g] == city) {
				n++;
			}
		}
		return n;
	}
}
