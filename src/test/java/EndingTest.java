import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EndingTest {
	@Test
	public void holdingEveryCityWinsAndLosingTheLastOneLoses() throws Exception {
		GameThread game = NewGameTest.newGame();
		for(int c = 1; c <= 36; c++) {
			game.cityForce[c] = 1;
			game.owner[c] = game.rulerGenerals[1];
		}
		for(int f = 2; f <= 8; f++) {
			game.forceCityCounts[f] = 0;
		}
		game.forceCityCounts[1] = 36;
		TestSupport.press(-7);
		assertTrue(TestSupport.waitMode(23));
		assertEquals(0, game.resultValue);
		assertEquals(100, game.level);
		assertTrue(game.score > 0);
		// the national texts are graded within their rows
		for(int i = 0; i < 7; i++) {
			assertTrue(game.getText(i).length() > 0);
		}
		game.forceCityCounts[1] = 0;
		game.refreshState();
		assertEquals(1, game.resultValue);
		assertEquals(0, game.level);
	}
}
