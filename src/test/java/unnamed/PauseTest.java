package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The pause menu in play (resume, help, sound, hints, restart and
 * quit with their confirms), the system pause, then game over twice (the main blob too small
 * after the spike, no blob left after the enemy), with the system pause, retry and back to a
 * main menu from which the next level starts in play.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		PlayTest.toMainMenu();
		toLevelZero();
	}

	/** Play (a fresh game: level 0 through the intro, skipped). */
	static void toLevelZero() throws InterruptedException
	{
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		Game.waitFor("level 0", () -> Game.scene() == 2 && PlayTest.blobs().size() == 1, 10000);
	}

	static boolean paused()
	{
		return Game.get("paused");
	}

	/** Opens the pause menu with its key and selects the item at the row. */
	static void select(int row) throws InterruptedException
	{
		Game.key(-7);
		Game.waitFor("the pause menu", PauseTest::paused, 3000);
		for(int i = 0; i < row; i++) Game.key(-2);
		Game.key(-5);
	}

	@Test
	public void a_resumeHelpSoundHints() throws Exception
	{
		select(0);
		Game.waitFor("resume", () -> !paused(), 3000);
		// Help shows the touch controls' text (the controls in use); back returns to the pause
		// menu, and back again resumes.
		select(1);
		Game.waitFor("help", () -> Game.<Boolean>get("showingHelp"), 3000);
		ScrollableText help = Game.get("dialogBox");
		assertEquals(String.join(" ", help.lines).replace(" ", ""), Game.canvas().readString(18).replace(" ", ""));
		// A word wider than the box is cut where it overflows, losing no character.
		String text = "Tilt to www.an-address-much-far-too-long-to-stand-on-any-one-line-of-the-box.example and jump";
		ScrollableText wrapped = new ScrollableText(Game.canvas(), GameCanvas2.textFont, text, 0, 0, help.width, 400, 3);
		assertEquals(text.replace(" ", ""), String.join("", wrapped.lines).replace(" ", ""));
		Game.key(-7);
		Game.waitFor("the pause menu", PauseTest::paused, 3000);
		Game.key(-7);
		Game.waitFor("resume", () -> !paused(), 3000);
		// Sound and hints are options: select flips them, and the hint setting is saved.
		boolean sound = Game.canvas().soundEnabled;
		select(3);
		Game.waitFor("sound flipped", () -> Game.canvas().soundEnabled != sound, 3000);
		Game.key(-2);
		Game.key(-5);
		Game.waitFor("hints off", () -> !GameCanvas2.hintsEnabled, 3000);
		assertEquals(0, GameCanvas2.readRecord(20)[0]);
		Game.key(-7);
		Game.waitFor("resume", () -> !paused(), 3000);
	}

	@Test
	public void b_restartWithConfirmAndSystemPause() throws Exception
	{
		PlayTest.rollRight("the fruit", () -> Game.<Integer>get("fruitCollected") == 1);
		// Restart asks first: back keeps the level, OK reloads it.
		select(2);
		Game.waitFor("the restart confirm", () -> Game.<Boolean>get("showingConfirm"), 3000);
		Game.key(-7);
		Game.waitFor("the pause menu", PauseTest::paused, 3000);
		assertEquals(1, (int) Game.<Integer>get("fruitCollected"));
		Game.key(-5);
		Game.waitFor("the restart confirm", () -> Game.<Boolean>get("showingConfirm"), 3000);
		Game.key(-6);
		Game.waitFor("the reload", () -> Game.scene() == 6, 3000);
		Game.waitFor("level 0 again", () -> Game.scene() == 2 && PlayTest.blobs().size() == 1, 10000);
		assertEquals(0, (int) Game.<Integer>get("fruitCollected"));
		assertEquals(80, PlayTest.x());
		// The system pause (the host pauses the MIDlet) opens the pause menu; the host's resume
		// leaves it open until the player resumes.
		MIDletBridge.getMIDletAccess().pauseApp();
		Game.waitFor("the system pause", PauseTest::paused, 3000);
		MIDletBridge.getMIDletAccess().startApp();
		Game.waitFor("the host's resume", () -> Game.<Integer>get("runState") == 2, 5000);
		assertTrue(paused());
		Game.key(-7);
		Game.waitFor("resume", () -> !paused(), 3000);
	}

	@Test
	public void c_quitWithConfirm() throws Exception
	{
		quit();
	}

	/** Quits the level through the pause menu's Main menu and its confirm. */
	static void quit() throws InterruptedException
	{
		select(5);
		Game.waitFor("the quit confirm", () -> Game.<Boolean>get("showingConfirm"), 3000);
		Game.key(-6);
		Game.waitFor("the main menu", () -> Game.scene() == 1 && Game.menuScreen() == 2, 10000);
		PlayTest.waitMenu();
	}

	@Test
	public void d_gameOverRetryAndBack() throws Exception
	{
		// Rolling on (hints are off): the enemy and the spike take the members until the main
		// blob is too small (a loose part of radius 8 is left) or none is left.
		toLevelZero();
		PlayTest.rollRight("game over", () -> Game.scene() == 10);
		assertTrue(PlayTest.blobs().isEmpty() || PlayTest.blob().radius < 10 << 12);
		assertTrue(Game.<Boolean>get("gameOver"));
		// The system pause opens the pause menu here too; back resumes the game-over screen.
		MIDletBridge.getMIDletAccess().pauseApp();
		Game.waitFor("the system pause", PauseTest::paused, 3000);
		MIDletBridge.getMIDletAccess().startApp();
		Game.waitFor("the host's resume", () -> Game.<Integer>get("runState") == 2, 5000);
		Game.key(-7);
		Game.waitFor("game over again", () -> !paused() && Game.scene() == 10, 3000);
		// Retry reloads the level. Waiting by the enemy, the blob is caught and eaten: no blob left.
		Game.key(-6);
		Game.waitFor("the retry", () -> Game.scene() == 2 && PlayTest.blobs().size() == 1, 10000);
		PlayTest.rollRight("the enemy's side", () -> PlayTest.x() > 760);
		Game.waitFor("game over", () -> Game.scene() == 10, 30000);
		assertTrue(PlayTest.blobs().isEmpty());
		// Back goes to the main menu.
		Game.key(-7);
		Game.waitFor("the main menu", () -> Game.scene() == 1 && Game.menuScreen() == 2, 10000);
	}

	@Test
	public void e_noPauseLeftAfterGameOver() throws Exception
	{
		// From there, Play runs the intro and its skip starts level 0 in play.
		PlayTest.waitMenu();
		toLevelZero();
		assertFalse(paused());
	}
}
