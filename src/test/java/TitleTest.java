import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest extends TestSupport {
	@Test
	public void startReachesTheTitleAndItsMenuAnswersKeys() throws Exception {
		start();
		screen(1);
		// the main menu moves with left and right, and wraps
		key(LEFT);
		assertEquals(4, canvasInt("selectedIndex"));
		key(RIGHT);
		assertEquals(0, canvasInt("selectedIndex"));
		// fire on 新游戏 opens the difficulty list, back closes it
		key(FIRE);
		assertTrue(canvasFlag("choosingDifficulty"));
		key(BACK);
		assertEquals(0, canvasInt("titlePage"));
		// then 读取 opens the load list, not the difficulty list left from before
		key(RIGHT);
		key(FIRE);
		assertFalse(canvasFlag("choosingDifficulty"));
		assertTrue(canvasFlag("choosingSave"));
	}
}
