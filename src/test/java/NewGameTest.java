/*
 * Plays a new game as force 1 at difficulty 1. The tests check the opening map at the ruler's
 * capital, the map refusing another force's city, and ending the month so that the other forces
 * act.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the tests play one game in turn: a new game, a city picked on the map, then the month ended
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends TestSupport {
	@Test
	public void aNewGameStartsOnTheMapAtTheRulersCapital() throws Exception {
		GameThread game = newGame();
		assertEquals(1, game.playerForce);
		assertEquals(1, game.difficulty);
		byte capital = game.currentCity;
		assertEquals(1, game.cityForce[capital]);
		assertEquals(game.rulerGenerals[1], game.owner[capital]);
		assertEquals(game.rulerGenerals[1], game.cityGovernors[capital]);
		byte[][] grid = (byte[][]) get(canvas, "cityGrid");
		// The grid cell under the map cursor must hold the capital.
		assertEquals(capital, grid[canvasInt("mapCursorY")][canvasInt("mapCursorX")]);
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
		// FIRE on another force's city leaves the canvas in mode 4.
		cursorTo(foreign);
		key(FIRE);
		assertEquals(4, mode());
		goToCity(own);
	}

	@Test
	public void cEndingTheMonthLetsTheOtherForcesActAndAdvancesTheDate() throws Exception {
		final GameThread game = newGame();
		final int before = game.year * 12 + game.month;
		key(BACK);
		key(BACK);
		final boolean[] othersActed = new boolean[1];
		until("the player's next month", new Check() {
			public boolean ok() throws Exception {
				// othersActed latches to true once any other force acts, and mode 19 is answered
				// with FIRE so the turns keep going.
				othersActed[0] |= game.actingForce != 1;
				if(mode() == 19) {
					key(FIRE);
				}
				return game.actingForce == 1 && mode() == 4 && game.year * 12 + game.month > before;
			}
		});
		assertTrue(othersActed[0]);
		// Exactly one month has passed.
		assertEquals(before + 1, game.year * 12 + game.month);
	}
}
