package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Cutscenes in one game: the intro before level 0 and the ending after level 20, each skipped with
 * the right soft key. The last level is reached with the saved progress the results of level 19
 * write (record levelCodes[19] + 1, byte 0 = 19), and cleared with the cheat key (cheats.jad).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CutsceneTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start("src/test/resources/cheats.jad");
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		PlayTest.toMainMenu();
	}

	@Test
	public void a_introBeforeLevelZero() throws Exception
	{
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Thread.sleep(1500);
		TitleScene intro = Game.get("cutscene");
		assertTrue(Game.<Integer>get(intro, "elapsed") > 0 || Game.<Integer>get(intro, "stage") > 0);
		Game.key(-7);
		Game.waitFor("level 0", () -> Game.scene() == 2, 10000);
		assertEquals(GameCanvas2.levelCodes[0], Game.<Level>get("level").getLevelId());
	}

	@Test
	public void b_endingAfterLevelTwenty() throws Exception
	{
		// Progress as the results of level 19 save it; quitting level 0 reloads the menu with it.
		RecordStore store = RecordStore.openRecordStore(String.valueOf(GameCanvas2.levelCodes[19] + 1), true);
		store.addRecord(new byte[] {19, 0}, 0, 2);
		store.closeRecordStore();
		PauseTest.quit();
		// Continue opens level select on the 20th level; it loads without a cutscene.
		Game.key(-5);
		Game.waitFor("level select", () -> Game.menuScreen() == 11, 5000);
		PlayTest.waitMenu();
		assertEquals(19, Game.canvas().menu.getSelectedLevel());
		Game.key(-5);
		Game.waitFor("level 20", () -> Game.scene() == 2, 10000);
		assertEquals(GameCanvas2.levelCodes[19], Game.<Level>get("level").getLevelId());
		// The cheat key clears it; its release skips to the results; continue plays the ending.
		Game.key(-6);
		Game.waitFor("the results", () -> Game.scene() == 9, 5000);
		Game.key(-6);
		Game.waitFor("the ending", () -> Game.scene() == 4, 10000);
		Thread.sleep(1500);
		assertTrue(Game.<Integer>get(Game.get("cutscene"), "elapsed") > 0);
		assertEquals(1, GameCanvas2.readRecord(GameCanvas2.levelCodes[19] + 1)[1]);
		Game.key(-7);
		Game.waitFor("the menu", () -> Game.scene() == 1, 10000);
	}
}
