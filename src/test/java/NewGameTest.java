import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the tests play one game in turn: a new game, a city picked on the map, then the month ended
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
	/** From the title: 新游戏, 初级难度, the first ruler (曹操, force 1) confirmed. */
	static GameThread newGame() throws Exception {
		TestSupport.start();
		GameThread game = TestSupport.thread;
		if(game.playerForce == 0) {
			assertTrue("title, not " + TestSupport.mode(), TestSupport.waitMode(1));
			TestSupport.press(-5);
			TestSupport.press(-5);
			TestSupport.press(-5);
			assertTrue(TestSupport.waitMode(4));
		}
		return game;
	}

	@Test
	public void aNewGameStartsOnTheMapAtTheRulersCapital() throws Exception {
		GameThread game = newGame();
		assertEquals(1, game.playerForce);
		assertEquals(1, game.difficulty);
		byte capital = game.currentCity;
		assertEquals(1, game.cityForce[capital]);
		assertEquals(game.rulerGenerals[1], game.owner[capital]);
		assertEquals(game.rulerGenerals[1], game.cityGovernors[capital]);
		byte[][] grid = (byte[][]) TestSupport.get(TestSupport.canvas, "terrainGrid");
		byte row = ((Byte) TestSupport.get(TestSupport.canvas, "count")).byteValue();
		byte col = ((Byte) TestSupport.get(TestSupport.canvas, "cursorIndex")).byteValue();
		assertEquals(capital, grid[row][col]);
		int held = 0;
		for(int c = 1; c <= 36; c++) {
			if(game.cityForce[c] == 1) {
				held++;
			}
		}
		assertEquals(held, game.forceCityCounts[1]);
	}

	@Test
	public void bTheMapOpensOnlyThePlayersOwnCities() throws Exception {
		GameThread game = newGame();
		byte foreign = 0;
		byte own = 0;
		for(byte c = 1; c <= 36; c++) {
			if(game.cityForce[c] != 1 && foreign == 0) {
				foreign = c;
			}
			if(game.cityForce[c] == 1 && c != game.currentCity) {
				own = c;
			}
		}
		TestSupport.cursorTo(foreign);
		TestSupport.press(-5);
		assertEquals(4, TestSupport.mode());
		TestSupport.cursorTo(own);
		TestSupport.press(-5);
		assertTrue(TestSupport.waitMode(6));
		assertEquals(own, game.currentCity);
	}

	@Test
	public void cEndingTheMonthLetsTheOtherForcesActAndAdvancesTheDate() throws Exception {
		GameThread game = newGame();
		int before = game.year * 12 + game.month;
		int armies = 0;
		for(int c = 1; c <= 36; c++) {
			if(game.cityForce[c] == 2) {
				armies += game.cityArmyTotal[c];
			}
		}
		TestSupport.press(-7);
		TestSupport.press(-7);
		boolean othersActed = false;
		for(int i = 0; i < 400 && !(game.actingForce == 1 && TestSupport.mode() == 4 && game.year * 12 + game.month > before); i++) {
			othersActed |= game.actingForce != 1;
			if(TestSupport.mode() == 19) {
				TestSupport.press(-5);
			}
			Thread.sleep(50);
		}
		assertTrue(othersActed);
		assertEquals(before + 1, game.year * 12 + game.month);
		int after = 0;
		for(int c = 1; c <= 36; c++) {
			if(game.cityForce[c] == 2) {
				after += game.cityArmyTotal[c];
			}
		}
		assertTrue("force 2 recruited", after != armies);
	}
}
