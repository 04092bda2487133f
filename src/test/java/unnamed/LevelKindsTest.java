package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Play with every kind of object a level can hold, in levels 1 to 3 opened through level select
 * (the saved progress that level 3's unlock writes): zones 2, 3 and 4, the wall and the pipe; the
 * wheel, the spring pad and the air column; the breakable and the passable terrain, the block, and
 * the drawn-only light beams, dome and halo.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelKindsTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		PauseTest.start();
		RecordStore store = RecordStore.openRecordStore(String.valueOf(GameCanvas2.levelCodes[19] + 1), true);
		store.addRecord(new byte[] {3, 0}, 0, 2);
		store.closeRecordStore();
	}

	/** Quits the level played to the main menu, then opens the level through Continue and level select. */
	static void open(int level) throws InterruptedException
	{
		PauseTest.quit();
		Game.key(-5);
		Game.waitFor("level select", () -> Game.menuScreen() == 11, 5000);
		PlayTest.waitMenu();
		while(Game.canvas().menu.getSelectedLevel() > level)
		{
			int selected = Game.canvas().menu.getSelectedLevel();
			Game.key(-3);
			Game.waitFor("the level before", () -> Game.canvas().menu.getSelectedLevel() < selected, 3000);
			PlayTest.waitMenu();
		}
		Game.key(-5);
		Game.waitFor("level " + level, () -> Game.scene() == 2 && PlayTest.blobs().size() == 1, 10000);
		assertEquals(GameCanvas2.levelCodes[level], Game.<Level>get("level").getLevelId());
	}

	static Vehicle blob()
	{
		return PlayTest.blob();
	}

	static int y()
	{
		return blob().posY >> 12;
	}

	static Unit unit(int kind)
	{
		for(Unit unit : Game.<Unit[]>get(Game.get("level"), "units"))
			if(unit.kind == kind) return unit;
		return null;
	}

	/** How many pixels of the screen have the colour. */
	static int seen(int rgb)
	{
		return 360 * 640 - Game.countOther(rgb, 0, 0, 360, 640);
	}

	@Test
	public void a_noStickZoneWallPipeBrakeAndSplitZone() throws Exception
	{
		open(1);
		// Zone 2 holds the start: the blob comes to rest there but does not stick to the floor.
		Game.waitFor("a blob at rest", () -> blob().onTrack && Math.abs(blob().velX) < 100, 5000);
		Thread.sleep(500);
		assertTrue(blob().listener != null);
		assertFalse(Game.<Boolean>get(blob(), "detached"));
		// The carried item and a berry, then the wall: it pushes the blob up over it and drops the item.
		PlayTest.rollRight("the berry", () -> blob().linkCount == 2);
		assertEquals(1, blob().getAttachments().size());
		int[] top = {999};
		PlayTest.rollRight("the wall", () -> {
			if(PlayTest.x() > 190) top[0] = Math.min(top[0], y());
			return PlayTest.x() > 245;
		});
		assertEquals(0, blob().getAttachments().size());
		assertTrue(top[0] < 384);
		// The pipe splits the blob into its two members, carries them along its curve one after the
		// other and lets them go at its end.
		PlayTest.rollRight("the pipe", () -> PlayTest.blobs().size() == 2);
		Game.waitFor("a member high in the pipe", () -> blob().getState() == 4 && y() < 300, 5000);
		Vehicle second = (Vehicle) PlayTest.blobs().elementAt(1);
		Game.waitFor("both out of the pipe", () -> blob().getState() == 0 && second.getState() == 0, 8000);
		assertTrue(PlayTest.x() > 480 && (second.posX >> 12) > 480);
		// Zone 4 (x 480 to 560) brakes every blob inside it.
		Game.waitFor("braking in zone 4", () -> Game.<Boolean>get(second, "braking"), 3000);
		// Gathered again, the blob takes the second berry, and zone 3 splits it into its members.
		PlayTest.press(-6);
		Game.waitFor("the merge", () -> PlayTest.blobs().size() == 1, 8000);
		PlayTest.release(-6);
		PlayTest.rollRight("zone 3", () -> PlayTest.blobs().size() > 1);
		assertTrue(PlayTest.x() > 570 && PlayTest.x() < 610);
	}

	@Test
	public void b_wheelSpringPadAndAirColumn() throws Exception
	{
		open(2);
		// The wheel (centre 200, 380, radius 40) takes the blob up its side and over its top.
		int[] top = {999};
		PlayTest.rollRight("past the wheel", () -> {
			if(PlayTest.x() > 150 && PlayTest.x() < 250) top[0] = Math.min(top[0], y());
			return PlayTest.x() > 260;
		});
		assertTrue(top[0] < 340);
		// The spring pad (x 540) throws the blob up; it holds it (mode 2) until the blob leaves.
		PlayTest.rollRight("the spring pad", () -> blob().getMode() == 2);
		assertTrue(PlayTest.x() > 520 && PlayTest.x() < 560);
		PlayTest.press(-4);
		Game.waitFor("a throw", () -> y() < 250, 2000);
		// The air column (x 670, up from the mound) holds the blob (mode 1) and lifts it as it falls.
		Game.waitFor("the air column", () -> blob().getMode() == 1 && blob().velY < 0, 5000);
		PlayTest.release(-4);
		assertTrue(Math.abs(PlayTest.x() - 670) < 20);
	}

	@Test
	public void c_breakableAndPassableTerrainBlockAndDrawnKinds() throws Exception
	{
		open(3);
		// The kind-2 slab over the start breaks at the third hit from below, and is no longer drawn.
		Unit slab = unit(2);
		assertTrue(seen(0xB05050) > 100);
		for(int hit = 1; hit <= 3; hit++)
		{
			PlayTest.jump();
			assertEquals(hit, slab.hits);
			Thread.sleep(250);
		}
		assertTrue(slab.claimed);
		Thread.sleep(200);
		assertEquals(0, seen(0xB05050));
		// The block (x 238 to 262) stops the blob; a jump takes it over.
		PlayTest.rollRight("the block", () -> PlayTest.x() > 200 && Math.abs(blob().velX) < 200);
		Thread.sleep(500);
		assertTrue(PlayTest.x() < 230);
		PlayTest.press(-4);
		PlayTest.press(-1);
		Thread.sleep(600);
		PlayTest.release(-1);
		Game.waitFor("over the block", () -> PlayTest.x() > 270, 5000);
		// The light beam over the ramp and the halo stand where drawn.
		PlayTest.rollRight("the ramp", () -> PlayTest.x() > 330);
		assertTrue(seen(0xFFF0A0) > 50);
		assertTrue(seen(0x80C0FF) > 100);
		// The kind-1 plank (x 470 to 590, y 336 to 344): the blob lands on it from the ramp's top,
		// which claims it, and falls through it to the floor; it is solid again once the blob is away.
		Unit plank = unit(1);
		PlayTest.rollRight("the plank", () -> plank.claimed);
		Game.waitFor("the blob below the plank", () -> y() > 350, 3000);
		assertTrue(PlayTest.x() > 470 && PlayTest.x() < 590);
		PlayTest.rollRight("past the plank", () -> !plank.claimed);
		// The dome past the mound, and the second beam over it.
		PlayTest.rollRight("the mound", () -> PlayTest.x() > 640);
		assertTrue(seen(0xE8C070) > 100);
		assertTrue(seen(0xFFF0A0) > 50);
		// The dome's collision box is its own (x 741 to 857), and its last edge record is marked.
		for(StageLayer cell : Game.<StageLayer[]>get(Game.get("level"), "cells"))
			if(cell != null && cell.wireframes != null && cell.wireframes.length > 0)
			{
				short[] edges = cell.wireframes[0].getEdgeData();
				assertTrue(edges[1] > 730 && edges[2] < 870 && edges[3] > 370);
				assertEquals(5, edges[edges.length - 1]);
			}
	}

	@Test
	public void d_aShortPipePieceHasItsSideCurves()
	{
		// A pipe piece 16 units long: its sampled points lie 2 units apart, and the side curves
		// stand 12 units to either side.
		java.nio.ByteBuffer data = java.nio.ByteBuffer.allocate(19).put((byte) 1);
		for(int value : new int[] {0, 100, 100, 105, 100, 111, 100, 116, 100}) data.putShort((short) value);
		GameCanvas2.dataBuf = data.array();
		GameCanvas2.dataPos = 0;
		PathFollower pipe = new PathFollower(null, null);
		pipe.buildCurves();
		int[][] curves = Game.get(pipe, "curves");
		assertEquals(88, curves[1][1]);
		assertEquals(112, curves[2][1]);
	}
}
