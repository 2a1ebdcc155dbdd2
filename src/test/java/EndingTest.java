import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EndingTest extends TestSupport {
	@Test
	public void holdingEveryCityWinsAndLosingTheLastOneLoses() throws Exception {
		GameThread game = newGame();
		for(int c = 1; c <= 36; c++) {
			game.cityForce[c] = 1;
			game.owner[c] = game.rulerGenerals[1];
			// farming at its top in every city, commerce at its bottom
			game.cityAgriculture[c] = 999;
			game.cityCommerce[c] = 0;
		}
		for(int f = 2; f <= 8; f++) {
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
		// the player ends the month on the map
		key(BACK);
		screen(23);
		assertEquals(0, game.resultValue);
		assertEquals(100, game.level);
		assertEquals(score, game.score);
		// each key shows the next national text, graded within its row
		String[] farming = GameStrings.nationalStatusDescriptions[0];
		key(FIRE);
		assertEquals(farming[farming.length - 1], get(canvas, "message"));
		key(FIRE);
		assertEquals(GameStrings.nationalStatusDescriptions[1][0], get(canvas, "message"));
		game.forceCityCounts[1] = 0;
		game.refreshState();
		assertEquals(1, game.resultValue);
		assertEquals(0, game.level);
	}
}
