package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/**
 * WAP type 2 demo (demo.jad: game limit 1, upsell on, cheats on). The trial stays in force:
 * the main menu is the demo's, level select holds the limit, and a cleared last demo level leads
 * to the buy screen, and so does quitting a level; its OK opens the demo URL through
 * platformRequest and ends the MIDlet.
 */
public class DemoTest
{
	/** What the host was asked to open: MicroEmulator's headless platformRequest reports the URL as a message. */
	static final List<String> requests = new Vector<>();

	static void startDemo(String jad) throws Exception
	{
		Message.addListener((level, title, text, e) -> requests.add(text));
		Game.start(jad);
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
		Game.key(-6);
		Game.waitFor("splash 8", () -> Game.menuScreen() == 8, 5000);
		for(int screen : new int[] {9, 18, 2})
		{
			Game.key(-5);
			Game.waitFor("screen " + screen, () -> Game.menuScreen() == screen, 5000);
		}
		MenuTest.waitScreen(2);
	}

	@Test
	public void theDemoLimitHoldsAndEndsOnTheBuyScreen() throws Exception
	{
		startDemo("src/test/resources/demo.jad");
		MenuScreen menu = Game.canvas().menu;
		// Demo menu: buy (93), play the demo (97), the upsell entry named by Glu-Wap-Menu; no Play/Continue.
		assertEquals(Game.canvas().readString(93), menu.menuList.getItems()[0]);
		assertEquals(Game.canvas().readString(97), menu.menuList.getItems()[1]);
		assertEquals("More Games", menu.menuList.getItems()[2]);
		// The demo warning (string 95) at the top right.
		assertTrue(Game.countOther(MenuTest.GREEN, 300, 0, 60, 14) > 10);
		// The demo item first shows the limit (string 91, %U = 1), then level select.
		Game.key(-2);
		Game.key(-5);
		MenuTest.waitScreen(20);
		assertEquals(Game.canvas().readString(91).replace("%U", "1"), MenuTest.boxText());
		Game.key(-6);
		MenuTest.waitScreen(11);
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		// Sound is on: the level's track plays.
		Game.waitFor("level 0 in play", () -> Game.scene() == 2, 40000);
		Game.waitFor("the level's music", () -> MenuTest.music() == Game.<Integer>get("musicTrack") && MenuTest.music() > 0, 5000);
		// Clearing the last demo level leads to the buy screen (21).
		SaveTest.clearLevel(0, 21);
		// Back to the menu and into level select: level 1 has its record now, but the limit holds at level 0.
		Game.key(-7);
		MenuTest.waitScreen(2);
		Game.key(-2);
		Game.key(-5);
		MenuTest.waitScreen(20);
		Game.key(-6);
		MenuTest.waitScreen(11);
		Game.key(-4);
		Thread.sleep(300);
		assertEquals(0, Game.canvas().menu.selectedIndex);
		Game.key(-5);
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		// Quitting the level from the pause menu counts as the demo's end too.
		Game.waitFor("level 0 in play", () -> Game.scene() == 2, 40000);
		Game.key(-7);
		Game.waitFor("the pause menu", () -> Game.<Boolean>get("paused"), 5000);
		for(int i = 0; i < 5; i++)
			Game.key(-2);
		Game.waitFor("Quit", () -> Game.canvas().menu.menuList.getSelectedId() == 5, 5000);
		Game.key(-5);
		Game.waitFor("the quit confirm", () -> Game.<Boolean>get("showingConfirm") && MenuScreen.dialogState == 1, 5000);
		Game.key(-6);
		Game.waitFor("the buy screen", () -> Game.scene() == 1 && Game.menuScreen() == 21, 10000);
		MenuTest.waitScreen(21);
		// The buy screen (strings 94, 90): OK opens the demo URL and ends the MIDlet.
		assertEquals(Game.canvas().readString(94) + "! " + Game.canvas().readString(90), MenuTest.boxText().replace("\n", " "));
		Game.key(-6);
		Game.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof LocoRocoMIDlet), 5000);
		Game.waitFor("the demo URL asked for", () -> requests.toString().contains("http://demo.example/buy"), 5000);
		assertTrue(Game.canvas().stopRequested);
	}
}
