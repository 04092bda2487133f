package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/**
 * The rule results saving rests on: a later, slower run of the same level keeps the saved
 * bests, and its badges show only where it ties them. Level 0 is cleared with the cheat key
 * (cheats.jad), reached both times through the menus. Then a results save that fails shows the
 * save error screen.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResultsTest
{
	/** Level 0 through the intro (skipped), cleared by the cheat key after the given play time. */
	static void clearLevelZero(long playMillis) throws InterruptedException
	{
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		Game.waitFor("level 0", () -> Game.scene() == 2, 10000);
		Thread.sleep(playMillis);
		Game.key(-6);
		Game.waitFor("the results", () -> Game.scene() == 9, 5000);
	}

	static boolean best(String name)
	{
		return Game.<Boolean>get(name);
	}

	static int[] saved()
	{
		GameCanvas2.dataBuf = GameCanvas2.readRecord(GameCanvas2.levelCodes[0]);
		GameCanvas2.dataPos = 0;
		int[] values = new int[6];
		for(int i = 0; i < 6; i++) values[i] = GameCanvas2.readInt();
		return values;
	}

	@Test
	public void a_slowerRunKeepsTheBests() throws Exception
	{
		Game.start("src/test/resources/cheats.jad");
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		PlayTest.toMainMenu();
		Game.key(-5);
		clearLevelZero(0);
		int time = Game.<Integer>get("resultTime"), score = Game.<Integer>get("resultScore");
		assertTrue(best("bestTime") && best("bestScore"));
		assertEquals(time, saved()[0]);
		assertEquals(score, saved()[5]);
		// Again from level select (left from level 1 to level 0), 2.5 s slower.
		Game.key(-6);
		Game.waitFor("level select", () -> Game.scene() == 1 && Game.menuScreen() == 11, 10000);
		PlayTest.waitMenu();
		Game.key(-3);
		Game.waitFor("level 0", () -> Game.canvas().menu.getSelectedLevel() == 0, 3000);
		Game.key(-5);
		clearLevelZero(2500);
		assertTrue(Game.<Integer>get("resultTime") > time + 2000);
		assertTrue(Game.<Integer>get("resultScore") < score);
		assertFalse(best("bestTime"));
		assertFalse(best("bestScore"));
		assertTrue(best("bestFruit") && best("bestMedals") && best("bestCount"));
		int[] bests = saved();
		assertEquals(time, bests[0]);
		assertEquals(score, bests[5]);
		assertEquals(1, GameCanvas2.readRecord(GameCanvas2.levelCodes[19] + 1)[0]);
	}

	@Test
	public void b_aFailedSaveAtTheResultsShowsTheSaveErrorScreen() throws Exception
	{
		// Level 1 from level select, cleared with the store failing (as in SaveErrorTest) from
		// its start: the save error screen instead of the results, and its OK ends the MIDlet.
		Game.key(-6);
		Game.waitFor("level select", () -> Game.scene() == 1 && Game.menuScreen() == 11, 10000);
		PlayTest.waitMenu();
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new SaveErrorTest.FullStoreManager());
		Game.key(-5);
		Game.waitFor("level 1", () -> Game.scene() == 2, 40000);
		Game.key(-6);
		Game.waitFor("the save error screen", () -> Game.scene() == 11, 5000);
		Game.key(-7);
		Game.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof LocoRocoMIDlet), 5000);
	}
}
