import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The name order runs the in-game ending before the test that ends the MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndingTest extends TestSupport {
	@Test
	public void a_holdingEveryCityWinsAndLosingTheLastOneLoses() throws Exception {
		GameThread game = newGame();
		for(int c = 1; c <= 36; c++) {
			game.cityForce[c] = 1;
			game.owner[c] = game.rulerGenerals[1];
			// farming at its top in every city, commerce at its bottom
			game.cityAgriculture[c] = 999;
			game.cityCommerce[c] = 0;
		}
		for(int f = 2; f <= 8; f++) {
			// The counts are set by hand because nothing recounts the cities here.
			game.forceCityCounts[f] = 0;
		}
		game.forceCityCounts[1] = 36;
		int generals = 0;
		for(int g = 1; g < 232; g++) {
			if(game.generalOwner[g] == 1) {
				generals++;
			}
		}
		// 100 a point of unification, 10 a general, and each month left of the 1200 from 190 at difficulty 1
		int score = 100 * 100 + generals * 10 + 1200 - ((game.year - 190) * 12 + game.month);
		// the ending comes in the player's turn, without the month ended on the map
		screen(23);
		assertEquals(0, game.resultValue);
		assertEquals(100, game.level);
		assertEquals(score, game.score);
		// each key shows the next national text, graded within its row
		String[] farming = GameStrings.nationalStatusDescriptions[0];
		key(FIRE);
		// Agriculture 999 selects the last text of its row.
		assertEquals(farming[farming.length - 1], get(canvas, "message"));
		key(FIRE);
		assertEquals(GameStrings.nationalStatusDescriptions[1][0], get(canvas, "message"));
		game.forceCityCounts[1] = 0;
		// With no city left, refreshState reports a loss: result 1 and level 0.
		game.refreshState();
		assertEquals(1, game.resultValue);
		assertEquals(0, game.level);
	}

	/**
	 * Another force takes the player's last city in its turn: the ending takes the keys there, and
	 * the score page's key ends the MIDlet and the game thread.
	 */
	@Test
	public void b_aDefeatInAnotherForcesTurnTakesTheKeysAndEndsTheMidlet() throws Exception {
		startOwnTitle();
		final GameThread game = newGame();
		byte city = game.currentCity;
		for(int c = 1; c <= 36; c++) {
			if(c != city) {
				game.cityForce[c] = 2;
				game.owner[c] = game.rulerGenerals[2];
			}
		}
		// the last city has no officer and no free general joins it: it falls without a battle
		game.officerCounts[city] = 0;
		for(int g = 1; g < 232; g++) {
			if(game.generalOwner[g] == 0 && game.generalTarget[g] == city) {
				game.generalTarget[g] = 0;
			}
		}
		// countCities is private. It is called so that the force counts match the owners set
		// above.
		java.lang.reflect.Method count = GameThread.class.getDeclaredMethod("countCities");
		count.setAccessible(true);
		count.invoke(game);
		// the player ends his months on the map until force 2 attacks
		for(int i = 0; i < 1200 && mode() != 23; i++) {
			if(mode() == 19) {
				key(FIRE);
			} else if(mode() == 4 && game.actingForce == game.playerForce) {
				key(BACK);
			} else {
				Thread.sleep(20);
			}
		}
		screen(23);
		assertEquals(2, game.actingForce);
		assertEquals(2, game.cityForce[city]);
		assertEquals(1, game.resultValue);
		key(FIRE);
		until("the MIDlet is destroyed", new Check() {
			public boolean ok() throws Exception {
				return destroyed();
			}
		});
		// The thread gets up to 5 seconds to finish.
		game.join(5000);
		assertFalse(game.isAlive());
	}
}
