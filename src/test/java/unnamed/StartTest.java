package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** From the MIDlet's start through the startup load to the first menu. */
public class StartTest
{
	/** The startup load's bar (scene 5): 0 outside it, 1 filled part, 2 empty part, per pixel column x. */
	private static int bar(int x)
	{
		Image logo = Game.get("logoImage");
		SpriteFrame top = Game.<SpriteFrame[]>get("logoSprites")[0];
		int left = (360 - logo.getWidth()) / 2 + 1;
		int y = 320 + top.offsetY + top.height + 5 + 1 + logo.getHeight() - Game.<Integer>get("logoOffset") + 4;
		int rgb = Game.rgb(left + x, y);
		return rgb == 0xF7BA1D ? 1 : rgb == 0xE6E6E6 ? 2 : 0;
	}

	/** The brightest red of the prompt's text line. */
	private static int brightest()
	{
		int max = 0;
		for(int y = 290; y < 340; y++)
			for(int x = 80; x < 280; x++)
				max = Math.max(max, Game.rgb(x, y) >> 16);
		return max;
	}

	@Test
	public void loadsWithABarThenShowsTheSoundPrompt() throws Exception
	{
		Game.start();
		// startApp built the canvas, made it current and started the game's thread.
		Game.waitFor("the canvas shown", () -> Game.display().getCurrent() == Game.canvas() && Game.canvas().isShown(), 10000);
		assertTrue(GameCanvas2.thread.isAlive());
		// The startup load draws its logo and a bar that fills by loadStep / 9: seen part filled.
		Game.waitFor("the loading bar part filled", () -> Game.scene() == 5 && bar(0) == 1 && bar(155) == 2, 10000);
		int step = Game.<Integer>get("loadStep");
		assertTrue("loadStep " + step, step > 0 && step < 9);
		// Then the first menu: the sound prompt (screen 10), light text on black, Yes/No soft keys.
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		assertEquals(9, (int) Game.<Integer>get("loadStep"));
		// It fades in: half way the text shows, dimmer than after the fade (the fade blends).
		int[] dim = new int[1];
		Game.waitFor("the prompt half faded in", () -> Game.<Integer>get("fadeMode") == 1
				&& Game.<Integer>get("fadeAlpha") > 80 && Game.<Integer>get("fadeAlpha") < 180
				&& (dim[0] = brightest()) > 0x20, 10000);
		Game.waitFor("the fade's end", () -> Game.<Integer>get("fadeMode") == 2, 10000);
		assertTrue(Integer.toHexString(dim[0]), brightest() > dim[0] + 0x40);
		Game.waitFor("the sound prompt drawn", () -> Game.countOther(0, 0, 0, 360, 280) == 0
				&& Game.countOther(0, 80, 290, 200, 50) > 100 && Game.countOther(0, 0, 600, 60, 40) > 20
				&& Game.countOther(0, 300, 600, 60, 40) > 20, 10000);
		// The storage check wrote a 480-byte record 20 and deleted it again.
		assertEquals(Arrays.asList("add 20 480", "delete 20"), Game.storeEvents);
		assertNull(RecordStore.listRecordStores());
	}
}
