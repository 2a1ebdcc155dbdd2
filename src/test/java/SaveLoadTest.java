import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 7: save and load, custom generals, settings and music, about, exit. The city-menu jobs run
 * in the shared game; the title jobs run on a fresh canvas and GameThread of their own (the
 * shared game may have left the title), which share the record store with the shared game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest {
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	static int canvasInt(BattleCanvas canvas, String name) throws Exception {
		return ((Number) TestSupport.get(canvas, name)).intValue();
	}

	static boolean canvasFlag(BattleCanvas canvas, String name) throws Exception {
		return ((Boolean) TestSupport.get(canvas, name)).booleanValue();
	}

	static boolean inGame(GameThread t) throws Exception {
		return ((Boolean) TestSupport.get(t, "inGame")).booleanValue();
	}

	/** Starts a new game on the title (新游戏, the first difficulty and ruler) and goes to the city screen of the player's city. */
	static void toCity(BattleCanvas canvas) throws Exception {
		GameThread t = game(canvas);
		titleEntry(canvas, 0);
		press(canvas, FIRE);
		press(canvas, FIRE);
		for(int i = 0; i < 300; i++) {
			int mode = canvasInt(canvas, "mode");
			if(mode == 6 && ((Byte) TestSupport.get(t, "screen")).byteValue() == 6 && t.currentCommand == 0) {
				Thread.sleep(100);
				return;
			} else if(mode == 4 && t.actingForce == t.playerForce && t.currentCommand == 0) {
				press(canvas, FIRE);
			} else if(mode == 19) {
				press(canvas, FIRE);
			} else {
				Thread.sleep(50);
			}
		}
		throw new AssertionError("the city screen was not reached");
	}

	/** Runs the entry of the city menu (6x4: column, then row). */
	static void menu(BattleCanvas canvas, int column, int row) throws Exception {
		for(int i = 0; i < column; i++) {
			press(canvas, RIGHT);
		}
		press(canvas, FIRE);
		for(int i = 0; i < row; i++) {
			press(canvas, RIGHT);
		}
		press(canvas, FIRE);
	}

	static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch(Exception e) {
		}
	}

	// ---- a title of its own for each test: a new canvas and a new GameThread, started; the
	// MIDlet's own game (shared with the other test classes) stays on its title

	static BattleCanvas startTitle() throws Exception {
		TestSupport.start();
		BattleCanvas canvas = new BattleCanvas(TestSupport.midlet);
		GameThread thread = new GameThread();
		thread.setListener(canvas);
		canvas.loadData(thread);
		canvas.setScreen((byte) 0);
		thread.setDaemon(true);
		thread.start();
		assertTrue("the title is reached", waitMode(canvas, 1));
		// setScreen clears the key state last: a key pressed while it runs would be lost
		Thread.sleep(300);
		return canvas;
	}

	/** A new GameThread, not started, that has loaded the custom generals as run() does first. */
	static GameThread loadedThread() throws Exception {
		GameThread thread = new GameThread();
		java.lang.reflect.Method load = GameThread.class.getDeclaredMethod("loadCustomGenerals");
		load.setAccessible(true);
		load.invoke(thread);
		return thread;
	}

	static GameThread game(BattleCanvas canvas) throws Exception {
		return (GameThread) TestSupport.get(canvas, "gameState");
	}

	static boolean waitMode(BattleCanvas canvas, int wanted) throws Exception {
		for(int i = 0; i < 100; i++) {
			if(canvasInt(canvas, "mode") == wanted) {
				// setScreen sets the mode before it loads the images, and clears the key state last
				Thread.sleep(100);
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	static void press(BattleCanvas canvas, int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		for(int i = 0; i < 100 && canvas.getKeyState() != 0; i++) {
			Thread.sleep(10);
		}
		Thread.sleep(60);
	}

	/** Opens the entry of the title's main menu (0 新游戏, 1 读取, 2 自建武将, 3 关于). */
	static void titleEntry(BattleCanvas canvas, int entry) throws Exception {
		while(canvasInt(canvas, "selectedIndex") != entry) {
			press(canvas, RIGHT);
		}
		press(canvas, FIRE);
	}

	/** Types a name into the name form and presses its OK, as the platform does. */
	static void typeName(BattleCanvas canvas, String name) throws Exception {
		press(canvas, FIRE);
		((TextField) TestSupport.get(canvas, "nameField")).setString(name);
		canvas.commandAction((Command) TestSupport.get(canvas, "okCommand"), (Displayable) TestSupport.get(canvas, "form"));
		Display.getDisplay(TestSupport.midlet).setCurrent(TestSupport.canvas);
	}

	/** 自建武将, 创建武将: the name, one point more attack, OK. */
	static void createGeneral(BattleCanvas canvas, String name) throws Exception {
		titleEntry(canvas, 2);
		press(canvas, FIRE);
		assertTrue("the creation screen opens", waitMode(canvas, 27));
		press(canvas, DOWN);
		press(canvas, RIGHT);
		typeName(canvas, name);
		press(canvas, RIGHT);
		press(canvas, FIRE);
		press(canvas, UP);
		press(canvas, FIRE);
		press(canvas, DOWN);
		press(canvas, FIRE);
		assertTrue(waitMode(canvas, 1));
		assertEquals("创建成功!", TestSupport.get(canvas, "messageText"));
		press(canvas, BACK);
	}

	/** 自建武将, 删除武将: marks the given rows of the list, then confirms. */
	static void deleteGenerals(BattleCanvas canvas, int[] rows) throws Exception {
		titleEntry(canvas, 2);
		press(canvas, DOWN);
		press(canvas, FIRE);
		assertTrue("the list of custom generals opens", waitMode(canvas, 7));
		int row = 0;
		for(int i = 0; i < rows.length; i++) {
			for(; row < rows[i]; row++) {
				press(canvas, DOWN);
			}
			press(canvas, FIRE);
		}
		for(; row < canvasInt(canvas, "itemTotal"); row++) {
			press(canvas, DOWN);
		}
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue(waitMode(canvas, 1));
	}

	// ---- the jobs

	// the city whose gold the first test saved as 4321
	static byte savedCity;

	@Test
	public void a_saveInTheCityThenLoadRestoresTheGame() throws Exception {
		deleteStore("save1");
		deleteStore("save2");
		deleteStore("save3");
		BattleCanvas canvas = startTitle();
		GameThread t = game(canvas);
		toCity(canvas);
		// 读取 with no save at all: the first fire leaves the slots
		menu(canvas, 5, 1);
		assertTrue(waitMode(canvas, 18));
		press(canvas, FIRE);
		assertTrue("no save: back to the city", waitMode(canvas, 6));

		byte city = t.currentCity;
		savedCity = city;
		t.cityGold[city] = 4321;
		byte[] truceMonths = (byte[]) TestSupport.get(t, "truceMonths");
		byte truce = truceMonths[2];
		short year = t.year;
		byte month = t.month;
		short general = t.cityGovernors[city];
		byte owner = t.generalOwner[general];
		menu(canvas, 5, 0);
		assertTrue(waitMode(canvas, 18));
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue("saved: back to the city", waitMode(canvas, 6));

		t.cityGold[city] = 7;
		t.year = 250;
		t.generalOwner[general] = 0;
		truceMonths[2] = 9;
		menu(canvas, 5, 1);
		assertTrue(waitMode(canvas, 18));
		assertEquals(1, t.saveSlotUsed[0]);
		assertEquals(0, t.saveSlotUsed[1]);
		assertEquals(t.generalNames[t.rulerGenerals[t.playerForce]], t.saveSlotLabels[0]);
		assertEquals(year, t.saveSlotYears[0]);
		assertEquals(month, t.saveSlotMonths[0]);
		// an empty slot cannot be loaded
		press(canvas, DOWN);
		press(canvas, FIRE);
		assertFalse(canvasFlag(canvas, "confirming"));
		assertEquals(18, canvasInt(canvas, "mode"));
		press(canvas, UP);
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue("play resumes on the map", waitMode(canvas, 4));
		assertTrue(inGame(t));
		assertEquals(year, t.year);
		assertEquals(month, t.month);
		assertEquals(4321, t.cityGold[city]);
		assertEquals(owner, t.generalOwner[general]);
		assertEquals(truce, ((byte[]) TestSupport.get(t, "truceMonths"))[2]);
	}

	@Test
	public void b_theTitleLoadsASave() throws Exception {
		BattleCanvas canvas = startTitle();
		GameThread t = game(canvas);
		assertEquals("the save of the first test is there", 1, t.saveSlotUsed[0]);
		// 读取: the load list is drawn, the slot chosen and confirmed
		titleEntry(canvas, 1);
		Image image = Image.createImage(240, 320);
		canvas.paint(image.getGraphics());
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, 2, 2, 1, 1);
		assertTrue("the list's background covers the title", (rgb[0] & 0xffffff) != 0x602020);
		press(canvas, UP);
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue("the loaded game runs on the map", waitMode(canvas, 4));
		assertTrue(inGame(t));
		assertEquals(t.saveSlotYears[0], t.year);
		assertEquals(4321, t.cityGold[savedCity]);
	}

	@Test
	public void c_customGeneralsAreCreatedKeptAndDeleted() throws Exception {
		deleteStore("custom");
		BattleCanvas canvas = startTitle();
		GameThread t = game(canvas);
		byte[][] savedRows = (byte[][]) TestSupport.get(canvas, "savedRows");
		createGeneral(canvas, "甲将");
		assertEquals(229, t.generalIds[229]);
		assertEquals(savedRows[0][0] + 1, t.generalAttack[229]);

		// a new GameThread finds it in the record store
		GameThread fresh = loadedThread();
		assertEquals(229, fresh.generalIds[229]);
		assertEquals("甲将", fresh.generalNames[229]);
		assertEquals(savedRows[0][0] + 1, fresh.generalAttack[229]);
		assertEquals(t.customPortraits[0], fresh.customPortraits[0]);

		// a taken name is refused
		titleEntry(canvas, 2);
		press(canvas, FIRE);
		assertTrue(waitMode(canvas, 27));
		press(canvas, DOWN);
		press(canvas, RIGHT);
		typeName(canvas, "甲将");
		assertEquals("武将名重复!", TestSupport.get(canvas, "messageText"));
		assertEquals("", TestSupport.get(canvas, "generalName"));
		press(canvas, BACK);
		press(canvas, BACK);
		assertTrue(waitMode(canvas, 1));

		// three at most
		t.generalIds[230] = 230;
		t.generalNames[230] = "乙将";
		t.generalIds[231] = 231;
		t.generalNames[231] = "丙将";
		titleEntry(canvas, 2);
		press(canvas, FIRE);
		assertEquals("自建武将数量已满!", TestSupport.get(canvas, "messageText"));
		assertEquals(1, canvasInt(canvas, "mode"));
		press(canvas, BACK);

		// 删除武将 removes the marked ones, in memory and in the record store
		deleteGenerals(canvas, new int[] {0, 2});
		assertEquals("删除成功!", TestSupport.get(canvas, "messageText"));
		press(canvas, BACK);
		fresh = loadedThread();
		assertEquals(0, fresh.generalIds[229]);
		assertEquals(230, fresh.generalIds[230]);
		assertEquals(0, fresh.generalIds[231]);

		deleteGenerals(canvas, new int[] {0});
		press(canvas, BACK);
		titleEntry(canvas, 2);
		press(canvas, DOWN);
		press(canvas, FIRE);
		assertEquals("尚无自建武将!", TestSupport.get(canvas, "messageText"));
	}

	@Test
	public void d_aNewGameWithTheCustomForce() throws Exception {
		deleteStore("custom");
		BattleCanvas canvas = startTitle();
		GameThread t = game(canvas);
		createGeneral(canvas, "丁将");
		// 新游戏, difficulty, ruler row 8 自建
		titleEntry(canvas, 0);
		press(canvas, FIRE);
		for(int i = 0; i < 7; i++) {
			press(canvas, DOWN);
		}
		press(canvas, FIRE);
		assertTrue("选择自建武将", waitMode(canvas, 7));
		assertEquals(112, t.currentCommand);
		press(canvas, FIRE);
		press(canvas, DOWN);
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertEquals("任命自建君主", 111, t.currentCommand);
		assertEquals(1, t.candidateCount);
		press(canvas, FIRE);
		press(canvas, DOWN);
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue("选城建都", waitMode(canvas, 4));
		assertEquals(229, t.rulerGenerals[8]);

		// a taken city is refused, an empty one becomes the capital
		byte[][] grid = (byte[][]) TestSupport.get(canvas, "terrainGrid");
		moveTo(canvas, grid, true);
		press(canvas, FIRE);
		assertEquals("请选择空城!", TestSupport.get(canvas, "messageText"));
		assertTrue(canvasFlag(canvas, "eventPending"));
		press(canvas, BACK);
		byte city = moveTo(canvas, grid, false);
		press(canvas, FIRE);
		for(int i = 0; i < 100 && t.playerForce != 8; i++) {
			Thread.sleep(50);
		}
		assertEquals(8, t.playerForce);
		assertEquals(8, t.cityForce[city]);
		assertEquals(229, t.owner[city]);
		assertEquals(229, t.cityGovernors[city]);
		assertEquals(1, t.forceCityCounts[8]);
		assertEquals(8, t.generalOwner[229]);
		assertEquals(100, t.generalLoyalty[229]);
		assertEquals(city, t.currentCity);
	}

	/** Moves the map cursor to the nearest city that is taken (or empty); returns the city. */
	static byte moveTo(BattleCanvas canvas, byte[][] grid, boolean taken) throws Exception {
		GameThread t = game(canvas);
		int row = canvasInt(canvas, "count");
		int column = canvasInt(canvas, "cursorIndex");
		int bestRow = 0, bestColumn = 0, best = 1000;
		for(int r = 2; r <= 33; r++) {
			for(int c = 0; c <= 28; c++) {
				int city = grid[r][c];
				int distance = Math.abs(r - row) + Math.abs(c - column);
				if(city > 0 && (t.owner[city] != 0) == taken && distance < best) {
					best = distance;
					bestRow = r;
					bestColumn = c;
				}
			}
		}
		for(; row < bestRow; row++) {
			press(canvas, DOWN);
		}
		for(; row > bestRow; row--) {
			press(canvas, UP);
		}
		for(; column < bestColumn; column++) {
			press(canvas, RIGHT);
		}
		for(; column > bestColumn; column--) {
			press(canvas, LEFT);
		}
		return grid[bestRow][bestColumn];
	}

	@Test
	public void e_settingsSwitchTheMusicAndVolume() throws Exception {
		BattleCanvas canvas = startTitle();
		toCity(canvas);
		menu(canvas, 5, 2);
		assertTrue("环境", waitMode(canvas, 24));
		// music on, volume 3
		press(canvas, LEFT);
		press(canvas, DOWN);
		press(canvas, DOWN);
		for(int i = 0; i < 5; i++) {
			press(canvas, RIGHT);
		}
		press(canvas, LEFT);
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue("back to the city", waitMode(canvas, 6));
		assertTrue(canvasFlag(canvas, "hasAccount"));
		assertEquals(3, canvasInt(canvas, "commandState"));
		assertEquals("the map and city music plays", 2, canvasInt(canvas, "accessLevel"));
		assertTrue(TestSupport.get(canvas, "musicPlayer") != null);

		// music off again
		menu(canvas, 5, 2);
		assertTrue(waitMode(canvas, 24));
		press(canvas, UP);
		press(canvas, UP);
		press(canvas, RIGHT);
		press(canvas, FIRE);
		press(canvas, FIRE);
		assertTrue(waitMode(canvas, 6));
		assertFalse(canvasFlag(canvas, "hasAccount"));
		assertEquals(0, canvasInt(canvas, "accessLevel"));
		assertEquals(null, TestSupport.get(canvas, "musicPlayer"));
	}

	@Test
	public void f_aboutScrollsAndGoesBack() throws Exception {
		BattleCanvas canvas = startTitle();
		titleEntry(canvas, 3);
		assertTrue("关于", waitMode(canvas, 25));
		press(canvas, DOWN);
		press(canvas, UP);
		assertEquals(25, canvasInt(canvas, "mode"));
		assertEquals(0, canvasInt(canvas, "scrollLine"));
		press(canvas, BACK);
		assertTrue(waitMode(canvas, 1));
	}

	/**
	 * 退出 ends the MIDlet. It runs in a JVM of its own, so the MIDlet that the other tests share
	 * lives on.
	 */
	@Test
	public void g_exitEndsTheMidlet() throws Exception {
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", classPath, "SaveLoadTest$ExitProbe");
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File("target", "exit-probe.log"));
		Process process = builder.start();
		assertTrue("the probe finishes", process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals("the MIDlet was destroyed", 0, process.exitValue());
	}

	/** Starts the MIDlet, chooses 退出 on the title and exits 0 once the MIDlet is destroyed. */
	public static final class ExitProbe {
		public static void main(String[] args) throws Exception {
			TestSupport.start();
			TestSupport.waitMode(1);
			Thread.sleep(500);
			// the main menu wraps from 新游戏 to its last entry, 退出
			TestSupport.press(LEFT);
			TestSupport.press(FIRE);
			Field destroyed = MIDlet.class.getDeclaredField("destroyed");
			destroyed.setAccessible(true);
			for(int i = 0; i < 100; i++) {
				if(destroyed.getBoolean(TestSupport.midlet)) {
					System.exit(0);
				}
				Thread.sleep(50);
			}
			System.exit(1);
		}
	}
}
