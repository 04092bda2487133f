package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

/** A device whose record store cannot be written shows the save error screen, whose key ends the MIDlet. */
public class SaveErrorTest
{
	/** The host's part: a full device, no room left in its record stores (addRecord throws RecordStoreFullException). */
	static class FullStoreManager extends MemoryRecordStoreManager
	{
		@Override
		public int getSizeAvailable(RecordStoreImpl store)
		{
			return 0;
		}
	}

	@Test
	public void aFullStoreStopsTheStartOnTheSaveErrorScreen() throws Exception
	{
		Game.start();
		// Put in place right after startApp, before the startup load's storage check (its last step).
		((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(new FullStoreManager());
		Game.waitFor("the save error screen", () -> Game.scene() == 11, 10000);
		assertEquals(Game.canvas().readString(76).replace(" ", ""),
				String.join("", Game.<ScrollableText>get("hintBox").lines).replace(" ", ""));
		// Its text box on black with the OK soft key; no menu comes.
		Game.waitFor("the text box drawn", () -> Game.countOther(0, 0, 0, 360, 200) == 0
				&& Game.countOther(MenuTest.BOX, 24, 236, 30, 120) == 0 && Game.countOther(MenuTest.BOX, 40, 236, 280, 300) > 100
				&& Game.countOther(0, 300, 600, 60, 40) > 20, 5000);
		Thread.sleep(500);
		assertEquals(11, Game.scene());
		// The right soft key (OK) ends the MIDlet.
		Game.key(-7);
		Game.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof LocoRocoMIDlet), 5000);
		assertTrue(Game.canvas().stopRequested);
	}
}
