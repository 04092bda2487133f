package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level select and the saves it rests on (cheats.jad: the left soft key clears a level in play):
 * level 0 through the intro, level select with only unlocked levels and their saved bests, music
 * off in play, reset progress, and the hints setting read back from record 20 when the menu is built.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start("src/test/resources/cheats.jad");
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		// Sound is on from the start (cheats.jad ignores the host's notify events, so no early
		// pause turns it off): the menu track plays. No turns sound off and stops the track; the
		// splash screens go by keys.
		Game.waitFor("the menu track", () -> MenuTest.music() == 0, 5000);
		Game.key(-7);
		Game.waitFor("splash 8", () -> Game.menuScreen() == 8, 5000);
		assertFalse(Game.canvas().soundEnabled);
		assertEquals(-1, MenuTest.music());
		for(int screen : new int[] {9, 18, 2})
		{
			Game.key(-5);
			Game.waitFor("screen " + screen, () -> Game.menuScreen() == screen, 5000);
		}
		MenuTest.waitScreen(2);
	}

	static MenuScreen menu()
	{
		return Game.canvas().menu;
	}

	/** Clears the level being played with the cheat key and continues from the results to the menu screen that follows. */
	static void clearLevel(int level, int screen) throws Exception
	{
		Game.waitFor("level " + level + " in play", () -> Game.scene() == 2 && Game.<Integer>get("selectedLevel") == level, 40000);
		Game.key(-6);
		Game.waitFor("the results", () -> Game.scene() == 9, 5000);
		Game.key(-6);
		Game.waitFor("menu screen " + screen, () -> Game.scene() == 1 && Game.menuScreen() == screen, 10000);
		MenuTest.waitScreen(screen);
	}

	@Test
	public void a_playStartsLevel0ThroughTheIntroThenLevelSelectShowsTheBest() throws Exception
	{
		// A fresh game: Play (41) starts level 0 at once, through the intro cutscene (scene 3).
		assertEquals(Game.canvas().readString(41), menu().menuList.getItems()[0]);
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		Game.waitFor("level 0 loading", () -> Game.scene() == 6, 5000);
		// Sound is off: the level's track is chosen but no Player plays it.
		Game.waitFor("level 0 in play", () -> Game.scene() == 2, 40000);
		assertTrue(Game.<Integer>get("musicTrack") > 0);
		assertEquals(-1, MenuTest.music());
		clearLevel(0, 11);
		// Level select opens on the next level, 1 (shown as "Level 2"), seeded with zeros.
		assertEquals(1, menu().selectedIndex);
		assertEquals(0, (int) Game.<Integer>get(menu(), "bonus"));
		// Left shows level 0 with the bests saved in its record: time, fruit, fruit total, medals, count, score.
		Game.key(-3);
		Game.waitFor("level 0 chosen", () -> menu().selectedIndex == 0, 5000);
		GameCanvas2.dataBuf = GameCanvas2.readRecord(GameCanvas2.levelCodes[0]);
		GameCanvas2.dataPos = 0;
		int time = GameCanvas2.readInt();
		int[] best = {GameCanvas2.readInt(), GameCanvas2.readInt(), GameCanvas2.readInt(), GameCanvas2.readInt(), GameCanvas2.readInt()};
		assertTrue(time > 0);
		assertEquals(GameCanvas2.formatTime(time), Game.canvas().timeText);
		assertArrayEquals(best, new int[] {Game.<Integer>get(menu(), "coins"), Game.<Integer>get(menu(), "maxCoins"),
				Game.<Integer>get(menu(), "medals"), Game.<Integer>get(menu(), "rocos"), Game.<Integer>get(menu(), "bonus")});
		assertTrue(best[4] > 0);
	}

	@Test
	public void b_onlyUnlockedLevelsCanBeChosen() throws Exception
	{
		// Right from level 1 wraps to 0: level 2 is locked.
		Game.key(-4);
		Game.waitFor("level 1 chosen", () -> menu().selectedIndex == 1, 5000);
		Game.key(-4);
		Game.waitFor("wrapped to level 0", () -> menu().selectedIndex == 0, 5000);
		Game.key(-3);
		Game.waitFor("wrapped to level 1", () -> menu().selectedIndex == 1, 5000);
		// Select starts level 1 directly (no intro); clearing it unlocks level 2.
		Game.key(-5);
		Game.waitFor("level 1 loading", () -> Game.scene() == 6, 5000);
		clearLevel(1, 11);
		assertEquals(2, menu().selectedIndex);
		Game.key(-4);
		Game.waitFor("wrapped to level 0", () -> menu().selectedIndex == 0, 5000);
		// Back to the main menu, which now offers Continue (40).
		Game.key(-7);
		MenuTest.waitScreen(2);
		assertEquals(Game.canvas().readString(40), menu().menuList.getItems()[0]);
	}

	@Test
	public void c_resetProgressClearsTheRecordsAndHintsStayAsSaved() throws Exception
	{
		// Options: hints off (record 20), then Reset progress with its confirm; No first keeps everything.
		Game.key(-2);
		Game.key(-5);
		Game.waitFor("the options", () -> menu().menuList.getGroupId() == 3, 5000);
		Game.key(-2);
		Game.key(-2);
		Game.key(-5);
		Game.waitFor("hints off", () -> !GameCanvas2.hintsEnabled, 5000);
		Game.key(-1);
		Game.key(-5);
		MenuTest.waitScreen(13);
		assertEquals(Game.canvas().readString(43), MenuTest.boxText());
		Game.key(-7);
		MenuTest.waitScreen(2);
		assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("" + GameCanvas2.levelCodes[1]));
		Game.key(-5);
		MenuTest.waitScreen(13);
		// A fresh start has hints on until the menu reads record 20; the reset rebuilds the menu.
		GameCanvas2.hintsEnabled = true;
		Game.key(-6);
		Game.waitFor("the menu built again", () -> Game.scene() == 1 && Game.menuScreen() == 2, 10000);
		MenuTest.waitScreen(2);
		assertEquals(Arrays.asList("20"), Arrays.asList(RecordStore.listRecordStores()));
		assertEquals(Game.canvas().readString(41), menu().menuList.getItems()[0]);
		assertFalse(GameCanvas2.hintsEnabled);
		// Play now starts level 0 again.
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
	}
}
