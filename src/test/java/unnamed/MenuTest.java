package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The menus in one game (the steps follow each other): first menus, main menu with
 * options, help, about and the typed cheat, menu music on and off, exit with its confirm.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest
{
	static final int GREEN = 0x2E6B2E, BAR = 0x2850A0, BOX = 0xFFF4D0;

	@BeforeClass
	public static void start() throws Exception
	{
		Game.start();
		Game.waitFor("the sound prompt", () -> Game.scene() == 1 && Game.menuScreen() == 10, 10000);
	}

	static MenuScreen menu()
	{
		return Game.canvas().menu;
	}

	/** Waits for the menu screen and its fade-in / dialog opening to end. */
	static void waitScreen(int screen) throws InterruptedException
	{
		Game.waitFor("menu screen " + screen, () -> Game.menuScreen() == screen && Game.canvas().getFadeMode() != 1
				&& Game.canvas().getFadeMode() != 3 && MenuScreen.dialogState != 0 && MenuScreen.dialogState != 2, 10000);
		Thread.sleep(150);
	}

	/** The music slot playing (-1 none) once MusicPlayer has run. */
	static int music()
	{
		Player player = Game.get(Game.canvas().soundTask, "player");
		int slot = Game.<Integer>get(Game.canvas().soundTask, "playingSlot");
		return player == null ? -1 : slot;
	}

	/** The text of the dialog box on the menu screen. */
	static String boxText()
	{
		return String.join("\n", Game.<ScrollableText>get(menu(), "messageBox").lines);
	}

	static Object item(int row)
	{
		return menu().menuList.getItems()[row];
	}

	@Test
	public void a_firstMenusThenMainMenuWithMusic() throws Exception
	{
		// Yes turns sound on; then three splash screens: left by a key, by a tap, and by 5 s.
		Game.key(-6);
		Game.waitFor("splash 8", () -> Game.menuScreen() == 8, 5000);
		assertTrue(Game.canvas().soundEnabled);
		Game.key(-5);
		Game.waitFor("splash 9", () -> Game.menuScreen() == 9, 5000);
		Game.tap(100, 300);
		Game.waitFor("splash 18", () -> Game.menuScreen() == 18, 5000);
		long shown = System.currentTimeMillis();
		Game.waitFor("the main menu", () -> Game.menuScreen() == 2, 9000);
		assertTrue(System.currentTimeMillis() - shown > 4000);
		waitScreen(2);
		// Main menu: a fresh game offers Play (41), then Options, Help, About, Exit, drawn as bars.
		assertEquals(1, menu().menuList.getGroupId());
		assertEquals(Game.canvas().readString(41), item(0));
		assertEquals(Game.canvas().readString(8), item(4));
		Game.waitFor("the menu bars", () -> Game.countOther(BAR, 100, 200, 40, 8) == 0 && Game.countOther(BAR, 100, 462, 40, 8) == 0, 5000);
		// The menu track (0) plays through MusicPlayer.
		Game.waitFor("menu music", () -> music() == 0, 5000);
	}

	/** Taps the middle of a visible menu row. */
	static void tapRow(int row) throws InterruptedException
	{
		int y = Game.<Integer>get(menu(), "viewY"), h = Game.<Integer>get(menu(), "viewH"), rows = Game.<Integer>get(menu(), "visibleCount");
		Game.tap(180, y + h * (2 * row + 1) / (2 * rows));
	}

	@Test
	public void b_optionsSoundAndHints() throws Exception
	{
		// A tap on Options moves the cursor there, a second tap opens it.
		tapRow(1);
		Game.waitFor("the cursor on Options", () -> menu().menuList.cursor == 1, 5000);
		assertEquals(1, menu().menuList.getGroupId());
		tapRow(1);
		Game.waitFor("the options", () -> menu().menuList.getGroupId() == 3, 5000);
		assertEquals(Game.canvas().readString(36), ((Object[]) item(0))[menu().menuList.getState(0)]);
		// Sound off stops the music, sound on starts the menu track again.
		Game.key(-5);
		Game.waitFor("sound off", () -> !Game.canvas().soundEnabled && music() == -1, 5000);
		assertEquals(Game.canvas().readString(37), ((Object[]) item(0))[menu().menuList.getState(0)]);
		Game.key(-5);
		Game.waitFor("sound on again", () -> Game.canvas().soundEnabled && music() == 0, 5000);
		// Hints off is saved as one byte 0 in record 20.
		Game.key(-2);
		Game.key(-2);
		Game.key(-5);
		Game.waitFor("hints off", () -> !GameCanvas2.hintsEnabled, 5000);
		assertEquals(0, GameCanvas2.readRecord(20)[0]);
		assertEquals(1, GameCanvas2.readRecord(20).length);
		assertEquals(Game.canvas().readString(71), ((Object[]) item(2))[menu().menuList.getState(2)]);
		Game.key(-7);
		Game.waitFor("the main group", () -> menu().menuList.getGroupId() == 1, 5000);
	}

	@Test
	public void c_helpShowsThreeTexts() throws Exception
	{
		Game.key(-2);
		Game.key(-5);
		Game.waitFor("the help list", () -> menu().menuList.getGroupId() == 2, 5000);
		int[] texts = {19, 21, 22};
		for(int i = 0; i < 3; i++)
		{
			if(i > 0) Game.key(-2);
			Game.key(-5);
			waitScreen(4);
			assertEquals(Game.canvas().readString(texts[i]).replaceAll("\\s", ""), boxText().replaceAll("\\s", ""));
			// The cream box with dark text in it.
			assertEquals(0, Game.countOther(BOX, 21, 236, 6, 120));
			assertTrue(Game.countOther(BOX, 40, 236, 280, 300) > 200);
			if(i == 2) scrollsByKeysAndDrag();
			Game.key(-7);
			waitScreen(2);
			assertEquals(2, menu().menuList.getGroupId());
		}
		Game.key(-7);
		Game.waitFor("the main group", () -> menu().menuList.getGroupId() == 1, 5000);
	}

	/** The long help text (22) scrolls a line a key (down, up) and a line per 15 px dragged (up moves the text on). */
	static void scrollsByKeysAndDrag() throws Exception
	{
		ScrollableText box = Game.get(menu(), "messageBox");
		assertTrue(box.lines.length > box.visibleCount);
		int[] before = Game.screen().getRGB(40, 240, 280, 300, null, 0, 280);
		Game.key(-2);
		Game.key(-2);
		Game.waitFor("two lines down", () -> box.scrollOffset == 2, 5000);
		Game.key(-1);
		Game.waitFor("one line up", () -> box.scrollOffset == 1, 5000);
		Game.display().pointerPressed(180, 400);
		for(int y = 380; y >= 320; y -= 20)
		{
			Thread.sleep(150);
			Game.display().pointerDragged(180, y);
		}
		Thread.sleep(150);
		Game.display().pointerReleased(180, 320);
		Game.waitFor("dragged three lines down", () -> box.scrollOffset == 4, 5000);
		Game.display().pointerPressed(180, 300);
		Thread.sleep(150);
		Game.display().pointerDragged(180, 320);
		Thread.sleep(150);
		Game.display().pointerDragged(180, 340);
		Thread.sleep(150);
		Game.display().pointerReleased(180, 340);
		Game.waitFor("dragged a line back", () -> box.scrollOffset == 3, 5000);
		// The box on screen shows other lines now.
		Thread.sleep(200);
		assertFalse(java.util.Arrays.equals(before, Game.screen().getRGB(40, 240, 280, 300, null, 0, 280)));
	}

	@Test
	public void d_aboutShowsTheVersionAndOnceTheCheat() throws Exception
	{
		Game.key(-2);
		Game.key(-5);
		waitScreen(3);
		assertTrue(boxText(), boxText().startsWith(Game.canvas().readString(84) + "1.0.29"));
		Game.key(-7);
		waitScreen(2);
		// The typed cheat * * 1 7 9 3 * turns the About text into string 101, once.
		for(int code : new int[] {'*', '*', '1', '7', '9', '3', '*'})
			Game.key(code);
		Game.waitFor("the cheat", () -> GameCanvas2.cheatUnlocked, 5000);
		assertEquals(3, menu().menuList.cursor);
		Game.key(-5);
		waitScreen(3);
		assertEquals(Game.canvas().readString(101), boxText());
		Game.key(-7);
		waitScreen(2);
		Game.key(-5);
		waitScreen(3);
		assertTrue(boxText().startsWith(Game.canvas().readString(84)));
		Game.key(-7);
		waitScreen(2);
	}

	@Test
	public void e_exitAsksThenEndsTheMidlet() throws Exception
	{
		// Exit asks (screen 14); No (right soft key) goes back.
		Game.key(-2);
		Game.key(-5);
		waitScreen(14);
		assertEquals(Game.canvas().readString(45), boxText());
		Game.key(-7);
		waitScreen(2);
		// Back on the main group asks too; Yes ends the MIDlet: notifyDestroyed, then the host's destroyApp.
		Game.key(-7);
		waitScreen(14);
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof LocoRocoMIDlet);
		Game.key(-6);
		Game.waitFor("the MIDlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof LocoRocoMIDlet), 5000);
		assertTrue(Game.canvas().stopRequested);
		assertNull(Game.get(Game.canvas().soundTask, "player"));
		assertNotNull(MIDletBridge.getCurrentMIDlet());
	}

	@Test
	public void f_aNewMenuTakesItemsWithoutAReset()
	{
		// The menu lists start with the menu, so items can be added right after it is made.
		Menu list = new Menu();
		list.add("first", 1, 15, 0);
		list.add("second", 1, 16, 0);
		list.build();
		list.select(1, 1);
		assertEquals(16, list.getSelectedId());
	}
}
