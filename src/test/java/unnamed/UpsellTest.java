package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** WAP type 2 upsell (demo.jad): the Glu-Wap-Menu entry asks, then opens Glu-Upsell-URL and ends the MIDlet. */
public class UpsellTest
{
	@Test
	public void theUpsellEntryOpensItsUrlAndExits() throws Exception
	{
		DemoTest.startDemo("src/test/resources/demo.jad");
		Game.key(-2);
		Game.key(-2);
		assertEquals("More Games", Game.canvas().menu.menuList.getItems()[Game.canvas().menu.menuList.cursor]);
		// Its confirm (string 44): No goes back, Yes opens the URL and exits.
		Game.key(-5);
		MenuTest.waitScreen(16);
		assertEquals(Game.canvas().readString(44), MenuTest.boxText());
		Game.key(-7);
		MenuTest.waitScreen(2);
		Game.key(-5);
		MenuTest.waitScreen(16);
		assertFalse(DemoTest.requests.toString().contains("upsell"));
		Game.key(-6);
		Game.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof LocoRocoMIDlet), 5000);
		Game.waitFor("the upsell URL asked for", () -> DemoTest.requests.toString().contains("http://upsell.example/more"), 5000);
		assertFalse(DemoTest.requests.toString().contains("demo.example"));
		assertTrue(Game.canvas().stopRequested);
	}
}
