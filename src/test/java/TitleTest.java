import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TitleTest {
	@Test
	public void startReachesTheTitleAndItsMenuAnswersKeys() throws Exception {
		TestSupport.start();
		assertTrue("the title screen is reached", TestSupport.waitMode(1));
		// the title draws its background (the blank lib106 placeholder) over the whole screen
		assertEquals(0x602020, TestSupport.pixel(2, 2));
		// the main menu moves with left and right, and wraps
		TestSupport.press(-3);
		assertEquals(4, ((Byte) TestSupport.get(TestSupport.canvas, "selectedIndex")).byteValue());
		TestSupport.press(-4);
		assertEquals(0, ((Byte) TestSupport.get(TestSupport.canvas, "selectedIndex")).byteValue());
		// fire on 新游戏 opens the difficulty list, back closes it
		TestSupport.press(-5);
		assertEquals(Boolean.TRUE, TestSupport.get(TestSupport.canvas, "choosingMode"));
		TestSupport.press(-7);
		assertEquals(0, ((Byte) TestSupport.get(TestSupport.canvas, "cityIndex")).byteValue());
		// then 读取 opens the load list, not the difficulty list left from before
		TestSupport.press(-4);
		TestSupport.press(-5);
		assertEquals(Boolean.FALSE, TestSupport.get(TestSupport.canvas, "choosingMode"));
		assertEquals(Boolean.TRUE, TestSupport.get(TestSupport.canvas, "choosingSave"));
	}
}
