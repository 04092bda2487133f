package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.device.DeviceFactory;

/**
 * On a screen of another width (here landscape, 640x360) the game shows /dual.png alone,
 * centred on white, and runs no scene, whatever the keys.
 */
public class DualTest
{
	@Test
	public void landscapeShowsTheDualImageAlone() throws Exception
	{
		Game.start(640, 360);
		Game.waitFor("the dual image", () -> DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage() != null
				&& Game.rgb(320, 180) == 0x808080, 10000);
		Game.key(-5);
		Game.key(-6);
		Thread.sleep(500);
		assertTrue(Game.<Boolean>get("useDualImage"));
		assertEquals(-1, Game.scene());
		// /dual.png is 240x135: grey from (200, 113) to (439, 247), white around it.
		assertEquals(0, Game.countOther(0x808080, 200, 113, 240, 135));
		assertEquals(0, Game.countOther(0xFFFFFF, 0, 0, 640, 112));
		assertEquals(0, Game.countOther(0xFFFFFF, 0, 249, 640, 111));
		assertEquals(0, Game.countOther(0xFFFFFF, 0, 113, 199, 135));
	}
}
