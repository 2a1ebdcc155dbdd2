import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * 同盟, 离间, 招揽 and 情报 from the city screen's menu (column 3), through the canvas's keys.
 */
public class DiplomacyTest extends TestSupport {
	/**
	 * This is static because the static helpers read it. Each test assigns it first.
	 */
	private static GameThread game;

	/** A city of another force with at least two officers. */
	private static byte enemyCity() {
		// Two officers let officerIndex find one below loyalty 100. Returns 0 if there is no such
		// city.
		for(byte c = 1; c <= 36; c++) {
			if(game.cityForce[c] != 0 && game.cityForce[c] != game.playerForce && game.officerCounts[c] >= 2) {
				return c;
			}
		}
		return 0;
	}

	/** Index in the city's officers of one who is not the ruler. */
	private static int officerIndex(byte city) {
		for(int i = 0; i < game.officerCounts[city]; i++) {
			// Loyalty 100 marks a ruler, so any loyalty below 100 marks an officer who is not one.
			if(game.generalLoyalty[game.officers[city][i]] < 100) {
				return i;
			}
		}
		return -1;
	}

	/** 离间 or 招揽 (menu row 1 or 2) on the officer at the index of the city; returns the report. */
	private static String lure(int row, byte city, int index) throws Exception {
		menu(3, row);
		screen(4);
		cursorTo(city);
		key(FIRE);
		screen(7);
		// listFromCity holds while the list shows another city's officers, and is cleared by the
		// report.
		assertTrue(game.listFromCity);
		assertEquals(city, game.listCity);
		listPick(true, index);
		screen(10);
		assertFalse(game.listFromCity);
		String text = game.reportText;
		key(FIRE);
		screen(6);
		return text;
	}

	@Test
	public void aTruceMakesTheForceAnAllyThatTheWarPickPasses() throws Exception {
		game = cityScreen();
		byte city = game.currentCity;
		byte neighbour = 0;
		for(byte c = 1; c <= 36 && neighbour == 0; c++) {
			if(GameThread.isNeighbor(city, c) && game.cityForce[c] != 0 && game.cityForce[c] != game.playerForce) {
				neighbour = c;
			}
		}
		assertTrue("the city borders another force", neighbour != 0);
		byte force = game.cityForce[neighbour];
		short envoy = game.cityGovernors[city];
		byte charm = game.generalCharm[envoy];
		// Charm 100 makes the truce succeed. The gifts cost 500 of the 1000 gold.
		game.generalCharm[envoy] = 100;
		game.cityGold[city] = 1000;
		menu(3, 0);
		screen(15);
		// the list holds the other living forces
		int living = 0;
		for(byte f = 1; f <= 8; f++) {
			if(f != game.playerForce && game.forceCityCounts[f] > 0) {
				living++;
			}
		}
		assertEquals(living, game.listSize);
		int index = 0;
		// This assumes the neighbouring force is in the list.
		while(game.listEntries[index] != force) {
			index++;
		}
		keys(DOWN, index);
		key(FIRE);
		key(FIRE);
		screen(10);
		assertEquals("成功停战", game.reportText);
		assertEquals(500, game.cityGold[city]);
		assertTrue(game.isAllied(force));
		// A truce lasts 12 months.
		assertEquals(12, ((byte[]) get(game, "truceMonths"))[force]);
		key(FIRE);
		screen(6);
		game.generalCharm[envoy] = charm;

		// 战争: the map names the ally's city "(盟)" and refuses it while the truce lasts
		menu(0, 1);
		screen(4);
		cursorTo(neighbour);
		assertTrue(((String) get(canvas, "message")).endsWith("(盟)"));
		// FIRE on an ally's city stays on the map. Once its truce months are 0, the same key opens
		// the general list.
		key(FIRE);
		assertEquals(4, mode());
		((byte[]) get(game, "truceMonths"))[force] = 0;
		key(FIRE);
		screen(7);
		key(BACK);
		screen(6);
	}

	@Test
	public void aTruceIsRefusedWithoutGoldOrWhenTheForceDeclines() throws Exception {
		game = cityScreen();
		byte city = game.currentCity;
		short envoy = game.cityGovernors[city];
		byte charm = game.generalCharm[envoy];
		// no gold: nothing is paid
		game.cityGold[city] = 499;
		menu(3, 0);
		screen(15);
		byte force = game.listEntries[0];
		key(FIRE);
		key(FIRE);
		screen(10);
		assertEquals("金钱不足", game.reportText);
		assertEquals(499, game.cityGold[city]);
		key(FIRE);
		screen(6);
		// an envoy without charm always fails, and the gifts are paid
		game.cityGold[city] = 1000;
		game.generalCharm[envoy] = 0;
		menu(3, 0);
		screen(15);
		key(FIRE);
		key(FIRE);
		screen(10);
		assertEquals("停战失败", game.reportText);
		// The gifts are paid even when the truce fails.
		assertEquals(500, game.cityGold[city]);
		assertFalse(game.isAllied(force));
		key(FIRE);
		screen(6);
		game.generalCharm[envoy] = charm;
		// back cancels
		menu(3, 0);
		screen(15);
		key(BACK);
		screen(6);
		assertEquals(500, game.cityGold[city]);
	}

	@Test
	public void sowingDiscordLowersTheLoyaltyOfTheGeneral() throws Exception {
		game = cityScreen();
		short agent = game.cityGovernors[game.currentCity];
		byte intellect = game.generalIntellect[agent];
		byte city = enemyCity();
		int index = officerIndex(city);
		short general = game.officers[city][index];
		// intellect 127 against loyalty 27 always succeeds
		game.generalIntellect[agent] = 127;
		game.generalLoyalty[general] = 27;
		assertEquals("离间成功", lure(1, city, index));
		// A success lowers loyalty by 10: 27 becomes 17.
		assertEquals(17, game.generalLoyalty[general]);
		// intellect 0 always fails
		game.generalIntellect[agent] = 0;
		assertEquals("离间失败", lure(1, city, index));
		assertEquals(17, game.generalLoyalty[general]);
		game.generalIntellect[agent] = intellect;
	}

	@Test
	public void luringBringsTheGeneralToTheCityButNeverARuler() throws Exception {
		game = cityScreen();
		byte home = game.currentCity;
		short agent = game.cityGovernors[home];
		byte intellect = game.generalIntellect[agent];
		byte city = enemyCity();
		byte force = game.cityForce[city];
		int count = game.officerCounts[city];
		int index = officerIndex(city);
		short general = game.officers[city][index];
		game.generalIntellect[agent] = 127;
		// a ruler's loyalty, 100, never comes, even against intellect 127
		game.generalLoyalty[general] = 100;
		assertEquals("招揽失败", lure(2, city, index));
		assertEquals(force, game.generalOwner[general]);
		assertEquals(count, game.officerCounts[city]);
		// loyalty 27 always comes
		game.generalLoyalty[general] = 27;
		int homeCount = game.officerCounts[home];
		assertEquals("招揽成功", lure(2, city, index));
		assertEquals(game.playerForce, game.generalOwner[general]);
		assertEquals(count - 1, game.officerCounts[city]);
		assertEquals(homeCount + 1, game.officerCounts[home]);
		// The lured general is appended after the home city's last officer.
		assertEquals(general, game.officers[home][homeCount]);
		game.generalIntellect[agent] = intellect;
	}

	@Test
	public void scoutingShowsEachPickedCityUntilTheMapIsLeft() throws Exception {
		game = cityScreen();
		menu(3, 3);
		screen(4);
		byte city = enemyCity();
		cursorTo(city);
		key(FIRE);
		screen(5);
		assertEquals(city, game.targetCity);
		// the detail view pages through the city's generals
		key(FIRE);
		key(DOWN);
		assertEquals(1, canvasInt("selectedIndex"));
		key(BACK);
		// back on the map with the cursor kept
		screen(4);
		// currentCommand stays 4 while scouting and drops to 0 once the map is left.
		assertEquals(4, game.currentCommand);
		assertEquals(city, ((byte[][]) get(canvas, "cityGrid"))[canvasInt("mapCursorY")][canvasInt("mapCursorX")]);
		// a city without generals shows its basic information only
		byte empty = 1;
		while(game.officerCounts[empty] != 0) {
			empty++;
		}
		cursorTo(empty);
		key(FIRE);
		screen(5);
		assertEquals("城市基本信息", get(canvas, "message"));
		key(FIRE);
		screen(4);
		key(BACK);
		screen(6);
		assertEquals(0, game.currentCommand);
	}
}
