package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play and results in one game (the steps follow each other): level 0 from the main menu, its
 * loading bar, tutorial and hints, tilt by keys and touch, jump, the carried item, fruit, bumper
 * and berry, split and gather, the enemy, the spike, the goal with flag and fireworks, then the
 * results saved in RMS and the next level offered in level select.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest
{
	static final int BOX = 0xFFF4D0;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		toMainMenu();
	}

	/** Sound prompt (No), the three splash screens, then the main menu, as a player goes. */
	static void toMainMenu() throws InterruptedException
	{
		for(int screen : new int[] {8, 9, 18, 2})
		{
			waitMenu();
			Game.key(screen == 8 ? -7 : -5);
			Game.waitFor("menu screen " + screen, () -> Game.menuScreen() == screen, 9000);
		}
		waitMenu();
	}

	static void waitMenu() throws InterruptedException
	{
		Game.waitFor("the menu to settle", () -> Game.canvas().getFadeMode() != 1 && Game.canvas().getFadeMode() != 3
				&& MenuScreen.dialogState != 0 && MenuScreen.dialogState != 2, 10000);
		Thread.sleep(150);
	}

	static Vector<?> blobs()
	{
		return Game.get("blobs");
	}

	static Vehicle blob()
	{
		return (Vehicle) blobs().elementAt(0);
	}

	static int x()
	{
		return blob().posX >> 12;
	}

	static int count(String field)
	{
		return Game.<Integer>get(field);
	}

	static void press(int code)
	{
		Game.display().keyPressed(code);
	}

	static void release(int code)
	{
		Game.display().keyReleased(code);
	}

	/** Holds the right key until done, closing each hint on the way with a key press. */
	static void rollRight(String what, BooleanSupplier done) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		// A frame first, so a resume's clearKeys (setupControls) in this pass cannot drop the press.
		int frame = Game.get("frameCounter");
		Game.waitFor("a frame", () -> Game.<Integer>get("frameCounter") != frame, 3000);
		// An open hint takes a press as its close, which clears the keys: a hint that opened
		// before (seen in CI after the pause menu) is waited for and closed first.
		while(!done.getAsBoolean() && Game.get("hint") != null && count("hintState") < 3)
		{
			assertTrue("timed out waiting for the hint to open", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		if(done.getAsBoolean()) return;
		if(Game.get("hint") != null && count("hintState") == 3) closeHint();
		else press(-4);
		while(!done.getAsBoolean())
		{
			assertTrue("timed out rolling to " + what + " at " + x() + "," + (blob().posY >> 12) + " blobs " + blobs().size()
					+ " state " + blob().getState(), System.currentTimeMillis() < end);
			if(Game.get("hint") != null && count("hintState") == 3) closeHint();
			Thread.sleep(20);
		}
		release(-4);
	}

	/**
	 * Closes the hint shown, with a key pressed again if the game let a press go by (seen once in
	 * CI); another hint may open at once where zones overlap.
	 */
	static void closeHint() throws InterruptedException
	{
		Object hint = Game.get("hint");
		release(-4);
		for(int presses = 0; Game.get("hint") == hint; presses++)
		{
			assertTrue("the hint to close", presses < 3);
			Game.key(48);
			long end = System.currentTimeMillis() + 1500;
			while(Game.get("hint") == hint && System.currentTimeMillis() < end) Thread.sleep(20);
		}
		press(-4);
	}

	/** The level's enemy. */
	static Chaser enemy()
	{
		for(StageLayer cell : Game.<StageLayer[]>get(Game.get("level"), "cells"))
			if(cell != null && cell.chasers != null && cell.chasers.size() > 0) return (Chaser) cell.chasers.elementAt(0);
		return null;
	}

	/** The centre of the touch area for a key (areas are key, x, y, width, height). */
	static int[] area(int key)
	{
		int[] areas = Game.get("touchAreas");
		for(int i = 0; ; i += 5)
			if(areas[i] == key) return new int[] {areas[i + 1] + areas[i + 3] / 2, areas[i + 2] + areas[i + 4] / 2};
	}

	/** A charged jump from rest: up held 600 ms. Returns how high the blob rose. */
	static int jump() throws InterruptedException
	{
		Game.waitFor("a blob at rest", () -> blob().onTrack && Math.abs(blob().velX) < 100, 5000);
		int floor = blob().posY >> 12, top = floor;
		press(-1);
		Thread.sleep(600);
		release(-1);
		Game.waitFor("a jump", () -> (blob().posY >> 12) < floor - 4, 2000);
		long end = System.currentTimeMillis() + 5000;
		while(!blob().onTrack || Math.abs((blob().posY >> 12) - floor) > 2)
		{
			assertTrue("a landing", System.currentTimeMillis() < end);
			top = Math.min(top, blob().posY >> 12);
			Thread.sleep(10);
		}
		return floor - top;
	}

	@Test
	public void a_levelLoadsWithBarAndTutorial() throws Exception
	{
		// Play on a fresh game goes to level 0 through the intro, skipped here.
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		Game.waitFor("the level load", () -> Game.scene() == 6, 5000);
		boolean barSeen = false;
		while(Game.scene() == 6)
		{
			int step = count("loadStep");
			barSeen |= step > 5 && step < 45;
			Thread.sleep(10);
		}
		assertTrue(barSeen);
		Game.waitFor("play", () -> Game.scene() == 2, 5000);
		assertEquals(GameCanvas2.levelCodes[0], Game.<Level>get("level").getLevelId());
		// The start lies in the first hint zone: the tutorial's first hint opens in its box.
		Game.waitFor("the first hint", () -> count("hintState") == 3, 5000);
		assertTrue(GameCanvas2.tutorialActive);
		assertEquals(Game.canvas().readString(48), String.join(" ", Game.<ScrollableText>get("hintBox").lines));
		Thread.sleep(100);
		assertTrue(Game.countOther(BOX, 40, 60, 280, 20) < 100);
		assertEquals(1, blobs().size());
		assertEquals(390, blob().posY >> 12);
	}

	@Test
	public void b_tiltJumpAndPickups() throws Exception
	{
		closeHint();
		release(-4);
		// A charged jump from the start: the blob rises and lands on the floor again.
		assertTrue(jump() > 100);
		// The left touch button tilts the world left: the blob rolls back to the left wall.
		int[] left = area(20);
		Game.display().pointerPressed(left[0], left[1]);
		Game.waitFor("a left tilt", () -> GameCanvas2.rotation < -10 && x() < 70, 5000);
		Game.display().pointerReleased(left[0], left[1]);
		Game.waitFor("the wall", () -> blob().onTrack && x() < 40, 5000);
		assertTrue(x() >= 30);
		// The right key tilts right; the carried item sticks to the blob and cuts the kick of a
		// jump to a third.
		rollRight("the carried item", () -> blob().getAttachments().size() == 1);
		rollRight("the fruit", () -> count("fruitCollected") == 1);
		rollRight("hint 2", () -> Game.get("hint") != null && count("hintState") == 3);
		closeHint();
		release(-4);
		assertTrue(jump() < 50);
		// The bumper counts a medal once its ring ends.
		rollRight("the bumper", () -> count("medalsCollected") == 1);
	}

	@Test
	public void c_enemyAndSpikeHintsOpenWhereTheBlobIsSafe() throws Exception
	{
		// The enemy's and the spike's hints (6, 7) open after the berry's, in the dip past the
		// ramp, out of the enemy's reach. Each read for 8 s with no key: the blob is not caught
		// and loses no part.
		for(int type = 6; type <= 7; type++)
		{
			int t = type;
			rollRight("hint " + t, () -> Game.get("hint") != null && Game.<Hotspot>get("hint").getHotspotId() == t && count("hintState") == 3);
			for(long end = System.currentTimeMillis() + 8000; System.currentTimeMillis() < end; Thread.sleep(100))
				assertTrue(Game.scene() == 2 && blobs().size() == 1 && blob().getState() != 9);
			closeHint();
			release(-4);
		}
		// The berry adds a member (radius 10 -> 12).
		rollRight("the berry", () -> count("rescued") == 1);
		assertEquals(2, blob().linkCount);
		assertEquals(12 << 12, blob().radius);
	}

	@Test
	public void d_splitAndGather() throws Exception
	{
		// Hint 5 ended the tutorial, so a tap of fire splits the blob into its two members.
		assertFalse(GameCanvas2.tutorialActive);
		Game.waitFor("a slow blob", () -> Math.abs(blob().velX) < 200, 5000);
		// Carrying five items, the blob keeps one and the new part takes the other four.
		Object item = blob().getAttachments().elementAt(0);
		for(int i = 0; i < 4; i++) blob().attach((Seeker) item);
		Game.key(-5);
		Game.waitFor("the split", () -> blobs().size() == 2, 3000);
		assertEquals(1, blob().linkCount);
		assertEquals(10 << 12, blob().radius);
		Game.waitFor("the items shared", () -> ((Vehicle) blobs().elementAt(1)).getAttachments().size() == 4, 1000);
		assertEquals(1, blob().getAttachments().size());
		// Holding the left soft key gathers: the parts merge again into one of two members.
		press(-6);
		Game.waitFor("the merge", () -> blobs().size() == 1, 5000);
		release(-6);
		assertEquals(2, blob().linkCount);
		assertEquals(12 << 12, blob().radius);
		blob().getAttachments().setSize(1);
	}

	@Test
	public void e_enemyHoldsAndEatsThenJumpOverSpikeToGoal() throws Exception
	{
		// An enemy knocked off (mode 5) falls with a trail of the points it has left, three
		// updates' six here, drawn about it (at the screen's centre) and none at the world's origin.
		Chaser knocked = new Chaser(100, 100, Game.get(enemy(), "frames"));
		knocked.setState(5);
		for(int i = 0; i < 3; i++) knocked.update(60);
		Image image = Image.createImage(GameCanvasView.canvasWidth, GameCanvasView.canvasHeight);
		knocked.draw(image.getGraphics(), 100, 100, 0);
		int[] origin = new int[40 * 40];
		image.getRGB(origin, 0, 40, GameCanvasView.canvasWidth / 2 - 120, GameCanvasView.canvasHeight / 2 - 120, 40, 40);
		for(int rgb : origin) assertEquals(0xFFFFFF, rgb & 0xFFFFFF);
		// Past the mound, short of the spike, the enemy catches the blob, holds it (state 9) for
		// 3 s, then eats a member.
		rollRight("the enemy's side", () -> x() > 700);
		Game.waitFor("the enemy", () -> blob().getState() == 9, 15000);
		Game.waitFor("a member eaten", () -> blob().linkCount == 1 && blob().getState() == 0, 5000);
		assertEquals(10 << 12, blob().radius);
		// Hints off in the pause menu (5th item), so none stops the blob before the goal.
		Game.key(-7);
		Game.waitFor("the pause menu", () -> Game.<Boolean>get("paused"), 3000);
		for(int i = 0; i < 4; i++) Game.key(-2);
		Game.key(-5);
		assertFalse(GameCanvas2.hintsEnabled);
		Game.key(-7);
		Game.waitFor("play again", () -> !Game.<Boolean>get("paused"), 3000);
		// The carried item cuts a jump to a third, so the jump (up held, then released) starts
		// close to the spike; it clears it, and the blob lands in the goal box.
		rollRight("a run-up", () -> x() > 880);
		press(-4);
		press(-1);
		Game.waitFor("the spike close", () -> x() > 940, 3000);
		release(-1);
		Game.waitFor("a jump", () -> (blob().posY >> 12) < 370, 2000);
		rollRight("the goal", () -> Game.<Boolean>get("goalReached"));
		assertEquals(1, blobs().size());
		// The flag rises (goal state 2), fireworks follow (state 3), then the results.
		Game.waitFor("the flag", () -> count("goalState") == 2, 5000);
		Game.waitFor("the fireworks", () -> count("goalState") == 3 && Game.get("fireworks") != null, 5000);
		Game.waitFor("the results", () -> Game.scene() == 9, 15000);
	}

	@Test
	public void f_resultsSavedAndNextLevelOffered() throws Exception
	{
		// Score = 600 - seconds + 300 a member + 10 a fruit + 100 a secret + 300 a berry; a first
		// run is best in every column.
		int time = count("resultTime"), score = count("resultScore");
		assertEquals(600 - time / 1000 + count("resultCount") * 300 + count("resultFruit") * 10 + count("rescued") * 300
				+ count("secretCount") * 100, score);
		assertEquals(1, count("resultCount"));
		for(String best : new String[] {"bestTime", "bestFruit", "bestMedals", "bestCount", "bestScore"})
			assertTrue(best, Game.<Boolean>get(best));
		// Saved: the level's bests (6 ints), the unlock of level 1, and level 1's record seeded.
		int[] codes = GameCanvas2.levelCodes;
		assertTrue(Game.storeEvents.contains("add " + codes[0] + " 24"));
		assertTrue(Game.storeEvents.contains("add " + codes[1] + " 24"));
		assertEquals(1, GameCanvas2.readRecord(codes[19] + 1)[0]);
		GameCanvas2.dataBuf = GameCanvas2.readRecord(codes[0]);
		GameCanvas2.dataPos = 0;
		assertEquals(time, GameCanvas2.readInt());
		GameCanvas2.dataPos = 20;
		assertEquals(score, GameCanvas2.readInt());
		// The pause key opens the pause menu here too; back resumes.
		Game.key(-7);
		Game.waitFor("the pause menu", () -> Game.<Boolean>get("paused"), 3000);
		Game.key(-7);
		Game.waitFor("the results again", () -> !Game.<Boolean>get("paused"), 3000);
		// The five "best" badges stand beside the rows.
		for(int y = 72; y <= 232; y += 40) assertEquals(Game.rgb(220, 72), Game.rgb(220, y));
		assertTrue(Game.rgb(220, 72) != 0xFFFFFF);
		// Continue: level select offers level 1; level 0 shows its bests (time, fruit, score)
		// where level 1 shows none.
		Game.key(-6);
		Game.waitFor("level select", () -> Game.scene() == 1 && Game.menuScreen() == 11, 10000);
		waitMenu();
		assertEquals(1, Game.canvas().menu.getSelectedLevel());
		java.awt.image.BufferedImage next = new java.awt.image.BufferedImage(360, 130, java.awt.image.BufferedImage.TYPE_INT_RGB);
		next.getGraphics().drawImage(Game.screen().getSubimage(0, 140, 360, 130), 0, 0, null);
		Game.key(-3);
		Game.waitFor("level 0", () -> Game.canvas().menu.getSelectedLevel() == 0, 3000);
		waitMenu();
		int differ = 0;
		for(int y = 0; y < 130; y++)
			for(int x = 0; x < 360; x++)
				if((next.getRGB(x, y) & 0xFFFFFF) != Game.rgb(x, 140 + y)) differ++;
		assertTrue(differ > 100);
	}
}
