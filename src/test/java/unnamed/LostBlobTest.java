package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Lost blobs, in level 0 from the MIDlet's start: a split part jumps back over the
 * ramp's cliff (the main blob, slowed by the carried item, stays below it), and once the main
 * blob rolls on past x 480 the part is beyond the loaded cells: it is marked lost, an arrow at
 * the screen's left edge points left, and gathering brings it back into view and into the blob.
 */
public class LostBlobTest
{
	static final int HAZARD = 0xE01010;

	@BeforeClass
	public static void start() throws Exception
	{
		PauseTest.start();
	}

	static Vehicle part()
	{
		return (Vehicle) PlayTest.blobs().elementAt(1);
	}

	/** Arrow-coloured pixels in the columns x to x + 5 of the screen's left edge. */
	static int countHazard(int x)
	{
		int count = 0;
		for(int j = 0; j < 640; j++)
			for(int i = x; i < x + 6; i++)
				if(Game.rgb(i, j) == HAZARD) count++;
		return count;
	}

	@Test
	public void splitPartLostWithArrowThenGathered() throws Exception
	{
		// Hints off (pause menu, 5th item), then right to the berry: two members.
		Game.waitFor("the first hint", () -> PlayTest.count("hintState") == 3, 5000);
		Game.key(48);
		Game.waitFor("the hint to close", () -> Game.get("hint") == null, 5000);
		PauseTest.select(4);
		Game.waitFor("hints off", () -> !GameCanvas2.hintsEnabled, 3000);
		Game.key(-7);
		Game.waitFor("play again", () -> !PauseTest.paused(), 3000);
		PlayTest.rollRight("the berry", () -> PlayTest.count("rescued") == 1);
		// Back left against the ramp's cliff (x 460), split there; both parts rest at its foot.
		PlayTest.press(-3);
		Game.waitFor("the cliff", () -> PlayTest.x() < 480 && Math.abs(PlayTest.blob().velX) < 200, 8000);
		Game.key(-5);
		Game.waitFor("the split", () -> PlayTest.blobs().size() == 2, 3000);
		Game.waitFor("both at the cliff", () -> (part().posX >> 12) < 480 && Math.abs(part().velX) < 200, 5000);
		// A charged jump, still tilted left: the part clears the cliff and rolls down the ramp;
		// the main blob keeps the carried item, jumps a third as high and stays at the foot.
		PlayTest.press(-1);
		Thread.sleep(600);
		PlayTest.release(-1);
		Game.waitFor("the part past the ramp", () -> (part().posX >> 12) < 200, 5000);
		assertTrue(PlayTest.x() > 460);
		assertEquals(0, part().getState());
		// Right: the main blob passes x 480 (loaded cells from x 240), so the part is lost, its
		// direction left (6), and the arrow at the left edge points left (tip at x 0, base at 17).
		PlayTest.release(-3);
		PlayTest.press(-4);
		Game.waitFor("the part lost", () -> part().getState() == 8, 3000);
		assertTrue(PlayTest.x() >= 480 && (part().posX >> 12) < 240);
		assertEquals(6, Game.<Integer>get("offscreenArrow").intValue());
		Game.waitFor("the arrow", () -> countHazard(10) > 40, 3000);
		assertTrue(countHazard(0) * 2 < countHazard(10));
		PlayTest.release(-4);
		// Gather (left soft key held): the part hops back toward the main blob, is in view
		// again (state 0) and merges.
		PlayTest.press(-6);
		Game.waitFor("the part back in view", () -> PlayTest.blobs().size() == 2 && part().getState() == 0, 15000);
		Game.waitFor("the merge", () -> PlayTest.blobs().size() == 1, 15000);
		PlayTest.release(-6);
		assertEquals(2, PlayTest.blob().linkCount);
		// Split again, a part put beyond the loaded cells' right edge (short of the grid's last
		// column) is lost too, its arrow to the right (1 to 3).
		Game.waitFor("a slow blob", () -> Math.abs(PlayTest.blob().velX) < 200, 5000);
		Game.key(-5);
		Game.waitFor("the split", () -> PlayTest.blobs().size() == 2, 3000);
		Level level = Game.get("level");
		int right = level.originX + level.maxCol * 240 + 240;
		assertTrue(level.maxCol < level.cols - 1);
		for(long end = System.currentTimeMillis() + 3000; part().getState() != 8; Thread.sleep(20))
		{
			assertTrue("the part lost", System.currentTimeMillis() < end);
			part().posX = part().lastX = right + 60 << 12;
			part().posY = part().lastY = 200 << 12;
		}
		int arrow = Game.<Integer>get("offscreenArrow");
		assertTrue(arrow >= 1 && arrow <= 3);
	}
}
