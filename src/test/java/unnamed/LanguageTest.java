package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first menus with Glu-Locale "multi" (multi.jad): the language list comes first and the choice loads
 * its own string table; and without Glu-Cheats-Enable the left soft key in play does not clear the level.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LanguageTest
{
	@BeforeClass
	public static void start() throws Exception
	{
		Game.start("src/test/resources/multi.jad");
	}

	@Test
	public void a_theLanguageListLoadsTheChosenStrings() throws Exception
	{
		Game.waitFor("the language list", () -> Game.scene() == 1 && Game.menuScreen() == 17, 10000);
		MenuTest.waitScreen(17);
		MenuScreen menu = Game.canvas().menu;
		assertEquals(5, menu.menuList.getGroupId());
		assertEquals(6, menu.menuList.getItems().length);
		// English strings (1046) until a choice; the list is drawn as six bars with the OK soft key.
		assertEquals(1046, (int) Game.<Integer>get("stringResource"));
		Game.waitFor("the list drawn", () -> Game.countOther(MenuTest.BAR, 100, 161, 40, 3) == 0
				&& Game.countOther(MenuTest.BAR, 100, 485, 40, 3) == 0, 5000);
		// The third entry is Italiano: table 1048, then the sound prompt.
		Game.key(-2);
		Game.key(-2);
		assertEquals(Game.canvas().readString(3), menu.menuList.getItems()[menu.menuList.cursor]);
		Game.key(-5);
		Game.waitFor("the sound prompt", () -> Game.menuScreen() == 10, 5000);
		assertEquals(1048, (int) Game.<Integer>get("stringResource"));
		assertEquals("it", Game.get("locale"));
	}

	@Test
	public void b_noCheatKeyWithoutGluCheatsEnable() throws Exception
	{
		Game.key(-6);
		for(int screen : new int[] {8, 9, 18, 2})
		{
			Game.waitFor("screen " + screen, () -> Game.menuScreen() == screen, 5000);
			Game.key(-5);
		}
		Game.waitFor("the intro", () -> Game.scene() == 3, 5000);
		Game.key(-7);
		Game.waitFor("level 0 in play", () -> Game.scene() == 2, 40000);
		Thread.sleep(300);
		Game.key(-6);
		Thread.sleep(1000);
		assertEquals(2, Game.scene());
		assertEquals(0, (int) Game.<Integer>get("goalState"));
	}
}
