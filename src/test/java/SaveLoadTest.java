import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save and load, custom generals, settings and music, about, exit. The city-menu jobs run
 * in the shared game; the title jobs run on a fresh canvas and GameThread of their own (the
 * shared game may have left the title), which share the record store with the shared game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveLoadTest extends TestSupport {
	static void deleteStore(String name) {
		try {
			// A missing store throws. The exception is ignored, so each caller simply starts
			// without the store.
			RecordStore.deleteRecordStore(name);
		} catch(Exception e) {
		}
	}

	/** A new GameThread, not started, that has loaded the custom generals as run() does first. */
	static GameThread loadedThread() throws Exception {
		// The thread is not started, so it only reads the store and runs no game loop.
		GameThread thread = new GameThread();
		java.lang.reflect.Method load = GameThread.class.getDeclaredMethod("loadCustomGenerals");
		load.setAccessible(true);
		load.invoke(thread);
		return thread;
	}

	/** Types a name into the name form and presses its OK, as the platform does. */
	static void typeName(String name) throws Exception {
		key(FIRE);
		((TextField) get(canvas, "nameField")).setString(name);
		// The form's OK is sent straight to commandAction, and the canvas is then shown again.
		canvas.commandAction((Command) get(canvas, "okCommand"), (Displayable) get(canvas, "form"));
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	/** 自建武将, 创建武将: the name, one point more attack, OK. */
	static void createGeneral(String name) throws Exception {
		titleEntry(2);
		key(FIRE);
		screen(27);
		key(DOWN);
		key(RIGHT);
		typeName(name);
		key(RIGHT);
		key(FIRE);
		key(UP);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		screen(1);
		assertEquals("创建成功!", get(canvas, "messageText"));
		key(BACK);
	}

	/** 自建武将, 删除武将: marks the given rows of the list, then confirms. */
	static void deleteGenerals(int[] rows) throws Exception {
		titleEntry(2);
		key(DOWN);
		key(FIRE);
		screen(7);
		int row = 0;
		// Rows must be ascending. Each is marked with FIRE, then DOWN goes past the last general
		// to the confirm row.
		for(int i = 0; i < rows.length; i++) {
			for(; row < rows[i]; row++) {
				key(DOWN);
			}
			key(FIRE);
		}
		for(; row < canvasInt("listCount"); row++) {
			key(DOWN);
		}
		key(FIRE);
		key(FIRE);
		screen(1);
	}

	// ---- the jobs

	// the city whose gold the first test saved as 4321
	static byte savedCity;

	@Test
	public void a_saveInTheCityThenLoadRestoresTheGame() throws Exception {
		// All three slots are cleared so that the first load finds no save.
		deleteStore("save1");
		deleteStore("save2");
		deleteStore("save3");
		startOwnTitle();
		GameThread t = thread;
		cityScreen();
		// 读取 with no save at all: the first fire leaves the slots
		menu(5, 1);
		screen(18);
		key(FIRE);
		screen(6);

		byte city = t.currentCity;
		savedCity = city;
		t.cityGold[city] = 4321;
		byte[] truceMonths = (byte[]) get(t, "truceMonths");
		// The truce months are read before the save so that the load can be compared with them.
		byte truce = truceMonths[2];
		short year = t.year;
		byte month = t.month;
		short general = t.cityGovernors[city];
		byte owner = t.generalOwner[general];
		menu(5, 0);
		screen(18);
		key(FIRE);
		key(FIRE);
		screen(6);

		// These change after the save, so the asserts after the load show the saved values came
		// back.
		t.cityGold[city] = 7;
		t.year = 250;
		t.generalOwner[general] = 0;
		truceMonths[2] = 9;
		menu(5, 1);
		screen(18);
		assertEquals(1, t.saveSlotUsed[0]);
		assertEquals(0, t.saveSlotUsed[1]);
		assertEquals(t.generalNames[t.rulerGenerals[t.playerForce]], t.saveSlotLabels[0]);
		assertEquals(year, t.saveSlotYears[0]);
		assertEquals(month, t.saveSlotMonths[0]);
		// an empty slot cannot be loaded
		key(DOWN);
		key(FIRE);
		assertFalse(canvasFlag("confirming"));
		assertEquals(18, canvasInt("mode"));
		key(UP);
		key(FIRE);
		key(FIRE);
		screen(4);
		assertEquals(Boolean.TRUE, get(t, "inGame"));
		assertEquals(year, t.year);
		assertEquals(month, t.month);
		assertEquals(4321, t.cityGold[city]);
		assertEquals(owner, t.generalOwner[general]);
		assertEquals(truce, ((byte[]) get(t, "truceMonths"))[2]);
	}

	@Test
	public void b_theTitleLoadsASave() throws Exception {
		startOwnTitle();
		GameThread t = thread;
		assertEquals("the save of the first test is there", 1, t.saveSlotUsed[0]);
		// 读取: the load list is drawn, the slot chosen and confirmed
		titleEntry(1);
		assertTrue("the list's background covers the title", pixel(2, 2) != 0x602020);
		key(UP);
		key(FIRE);
		key(FIRE);
		screen(4);
		assertEquals(Boolean.TRUE, get(t, "inGame"));
		assertEquals(t.saveSlotYears[0], t.year);
		assertEquals(4321, t.cityGold[savedCity]);
	}

	@Test
	public void c_customGeneralsAreCreatedKeptAndDeleted() throws Exception {
		deleteStore("custom");
		startOwnTitle();
		GameThread t = thread;
		byte[][] baseStats = (byte[][]) get(canvas, "baseStats");
		createGeneral("甲将");
		// The first custom general takes id 229.
		assertEquals(229, t.generalIds[229]);
		assertEquals(baseStats[0][0] + 1, t.generalAttack[229]);

		// a new GameThread finds it in the record store
		GameThread fresh = loadedThread();
		assertEquals(229, fresh.generalIds[229]);
		assertEquals("甲将", fresh.generalNames[229]);
		assertEquals(baseStats[0][0] + 1, fresh.generalAttack[229]);
		assertEquals(t.customPortraits[0], fresh.customPortraits[0]);

		// a taken name is refused
		titleEntry(2);
		key(FIRE);
		screen(27);
		key(DOWN);
		key(RIGHT);
		typeName("甲将");
		assertEquals("武将名重复!", get(canvas, "messageText"));
		// A refused name is cleared.
		assertEquals("", get(canvas, "generalName"));
		key(BACK);
		key(BACK);
		screen(1);

		// three at most
		t.generalIds[230] = 230;
		t.generalNames[230] = "乙将";
		t.generalIds[231] = 231;
		t.generalNames[231] = "丙将";
		titleEntry(2);
		key(FIRE);
		assertEquals("自建武将数量已满!", get(canvas, "messageText"));
		assertEquals(1, canvasInt("mode"));
		key(BACK);

		// 删除武将 removes the marked ones, in memory and in the record store
		deleteGenerals(new int[] {0, 2});
		assertEquals("删除成功!", get(canvas, "messageText"));
		key(BACK);
		fresh = loadedThread();
		assertEquals(0, fresh.generalIds[229]);
		// 230 was set only in memory, yet a fresh thread finds it, so the deletion writes the
		// remaining generals to the store.
		assertEquals(230, fresh.generalIds[230]);
		assertEquals(0, fresh.generalIds[231]);

		deleteGenerals(new int[] {0});
		key(BACK);
		titleEntry(2);
		key(DOWN);
		key(FIRE);
		assertEquals("尚无自建武将!", get(canvas, "messageText"));
	}

	@Test
	public void d_aNewGameWithTheCustomForce() throws Exception {
		// The store is cleared so that the new general takes id 229.
		deleteStore("custom");
		startOwnTitle();
		GameThread t = thread;
		createGeneral("丁将");
		// 新游戏, difficulty, ruler row 8 自建
		titleEntry(0);
		key(FIRE);
		// Seven DOWNs move from the first ruler row to row 8.
		for(int i = 0; i < 7; i++) {
			key(DOWN);
		}
		key(FIRE);
		screen(7);
		assertEquals(112, t.currentCommand);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		assertEquals("任命自建君主", 111, t.currentCommand);
		assertEquals(1, t.candidateCount);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		screen(4);
		assertEquals(229, t.rulerGenerals[8]);

		// a taken city is refused, an empty one becomes the capital
		byte[][] grid = (byte[][]) get(canvas, "cityGrid");
		moveTo(grid, true);
		key(FIRE);
		assertEquals("请选择空城!", get(canvas, "messageText"));
		assertTrue(canvasFlag("eventPending"));
		key(BACK);
		byte city = moveTo(grid, false);
		key(FIRE);
		// Waits up to 100 × 50 ms for the game thread to take over force 8.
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
	static byte moveTo(byte[][] grid, boolean taken) throws Exception {
		int row = canvasInt("mapCursorY");
		int column = canvasInt("mapCursorX");
		byte city = 0;
		int best = 1000;
		// Searches rows 2 to 33 and columns 0 to 28 of the grid, by distance in rows plus columns.
		for(int r = 2; r <= 33; r++) {
			for(int c = 0; c <= 28; c++) {
				int distance = Math.abs(r - row) + Math.abs(c - column);
				// A grid value above 0 is a city, and owner 0 marks an empty city.
				if(grid[r][c] > 0 && (thread.owner[grid[r][c]] != 0) == taken && distance < best) {
					best = distance;
					city = grid[r][c];
				}
			}
		}
		cursorTo(city);
		return city;
	}

	@Test
	public void e_settingsSwitchTheMusicAndVolume() throws Exception {
		startOwnTitle();
		cityScreen();
		menu(5, 2);
		screen(24);
		// music on, volume 3
		key(LEFT);
		key(DOWN);
		key(DOWN);
		for(int i = 0; i < 5; i++) {
			key(RIGHT);
		}
		key(LEFT);
		key(FIRE);
		key(FIRE);
		screen(6);
		assertTrue(canvasFlag("musicOn"));
		assertEquals(3, canvasInt("musicVolume"));
		assertEquals("the map and city music plays", 2, canvasInt("musicTrack"));
		assertTrue(get(canvas, "musicPlayer") != null);

		// music off again
		menu(5, 2);
		screen(24);
		key(UP);
		key(UP);
		key(RIGHT);
		key(FIRE);
		key(FIRE);
		screen(6);
		assertFalse(canvasFlag("musicOn"));
		assertEquals(0, canvasInt("musicTrack"));
		assertEquals(null, get(canvas, "musicPlayer"));
	}

	@Test
	public void f_aboutScrollsAndGoesBack() throws Exception {
		startOwnTitle();
		// the shipped text is one blank: an about text of 1000 characters, some screens long
		StringBuffer text = new StringBuffer();
		for(int i = 0; i < 1000; i++) {
			text.append('关');
		}
		set(canvas, "aboutBytes", text.toString().getBytes("utf-8"));
		titleEntry(3);
		screen(25);
		key(DOWN);
		key(DOWN);
		key(UP);
		// DOWN, DOWN, UP leaves the text scrolled by one line.
		assertEquals(1, canvasInt("scrollLine"));
		// back leaves for the title; the text opens at its top again
		key(BACK);
		screen(1);
		assertEquals(0, canvasInt("scrollLine"));
	}

	/**
	 * 退出 ends the MIDlet. It runs in a JVM of its own, so the MIDlet that the other tests share
	 * lives on.
	 */
	@Test
	public void g_exitEndsTheMidlet() throws Exception {
		// Surefire's test class path is used if set, otherwise the JVM's own.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin"
				+ File.separator + "java", "-cp", classPath, "SaveLoadTest$ExitProbe");
		builder.redirectErrorStream(true);
		builder.redirectOutput(new File("target", "exit-probe.log"));
		Process process = builder.start();
		// The probe gets 30 seconds, and exits 0 only once the MIDlet is destroyed.
		assertTrue("the probe finishes", process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS));
		assertEquals("the MIDlet was destroyed", 0, process.exitValue());
	}

	/**
	 * A load goes on at the player's turn with the owners as saved (the forces before his do not
	 * act again), and the shops come back as saved: an item bought after the save is for sale
	 * again, one bought before it stays bought.
	 */
	@Test
	public void h_aLoadGoesOnAtThePlayersTurnWithTheSavedShops() throws Exception {
		startOwnTitle();
		final GameThread t = thread;
		// 新游戏, 初级难度, the second ruler: force 2 plays after force 1
		titleEntry(0);
		key(FIRE);
		key(DOWN);
		key(FIRE);
		until("the game runs", new Check() {
			public boolean ok() throws Exception {
				return get(t, "inGame") == Boolean.TRUE;
			}
		});
		cityScreen();
		assertEquals(2, t.playerForce);
		byte city = t.currentCity;
		// table 2 sells 雌雄双股剑 (attack 90 and up) in row 3 of the first category
		t.cityShopTable[city] = 2;
		t.cityGold[city] = 2000;
		// Attack 95 lets the first officer buy the sword in row 3.
		t.generalAttack[t.officers[city][0]] = 95;
		// The owners are copied so they can be compared after the load.
		byte[] owners = t.cityForce.clone();
		// Slot 0 holds table 2 before the purchase. Slot 1 holds table 1 after it.
		saveOrLoad(0, 0);
		buy(0, 0, 3);
		assertEquals(1, t.cityShopTable[city]);
		key(FIRE);
		screen(6);
		saveOrLoad(0, 1);
		saveOrLoad(1, 0);
		// A load resumes at the player's own turn.
		assertEquals(t.playerForce, t.actingForce);
		assertArrayEquals(owners, t.cityForce);
		assertEquals(2, t.cityShopTable[city]);
		// A load lands on the map, so the city is opened again before the next menu.
		goToCity(city);
		saveOrLoad(1, 1);
		assertEquals(1, t.cityShopTable[city]);
	}

	/** 存储 (0) or 读取 (1) of the slot from the city screen; back on the city screen, or on the loaded game's map. */
	static void saveOrLoad(int row, int slot) throws Exception {
		menu(5, row);
		screen(18);
		keys(DOWN, slot);
		key(FIRE);
		key(FIRE);
		screen(row == 0 ? 6 : 4);
	}

	/** Starts the MIDlet, chooses 退出 on the title and exits 0 once the MIDlet is destroyed. */
	public static final class ExitProbe {
		public static void main(String[] args) throws Exception {
			start();
			screen(1);
			// the main menu wraps from 新游戏 to its last entry, 退出
			key(LEFT);
			key(FIRE);
			// Polls for up to 100 × 50 ms, then exits 1.
			for(int i = 0; i < 100; i++) {
				if(destroyed()) {
					System.exit(0);
				}
				Thread.sleep(50);
			}
			System.exit(1);
		}
	}
}
