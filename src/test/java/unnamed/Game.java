package unnamed;

import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.util.ExtendedRecordListener;

/**
 * The host's part for the game's tests: MicroEmulator's Headless, started once per JVM with a
 * 360x640 device and the MIDlet on the system class loader, keys and taps sent through the
 * display, and the screen image, the game's fields and the record store events read back.
 */
final class Game
{
	/** Record store events since the start, as "add NAME SIZE", "delete NAME" (open/close left out). */
	static final List<String> storeEvents = new Vector<>();

	private static boolean started;

	/** Starts the MIDlet on a 360x640 screen with the tests' plain JAD properties. */
	static void start()
	{
		start(360, 640, "src/test/resources/game.jad");
	}

	/** Starts the MIDlet on a 360x640 screen with another JAD file. */
	static void start(String jad)
	{
		start(360, 640, jad);
	}

	/** Starts the MIDlet on another screen size with the tests' plain JAD properties. */
	static void start(int width, int height)
	{
		start(width, height, "src/test/resources/game.jad");
	}

	/** Starts the MIDlet once per JVM; later calls return at once. */
	static synchronized void start(int width, int height, String jad)
	{
		if(started) return;
		started = true;
		// Headless.main returns after startApp, which starts the game thread; the store listener
		// is in place long before the game's first store access (its storage check ends the
		// startup load, several frames later).
		Headless.main(new String[] {"--resizableDevice", String.valueOf(width), String.valueOf(height),
				"--appclassloader", "system", "--propertiesjad", jad, "unnamed.LocoRocoMIDlet"});
		MIDletBridge.getRecordStoreManager().setRecordListener(new ExtendedRecordListener()
		{
			public void recordEvent(int type, long time, RecordStore store, int id)
			{
				try
				{
					if(type == RECORD_ADD) storeEvents.add("add " + store.getName() + " " + store.getRecordSize(id));
				}
				catch(Exception e)
				{
					storeEvents.add("add " + e);
				}
			}

			public void recordStoreEvent(int type, long time, String name)
			{
				if(type == RECORDSTORE_DELETE) storeEvents.add("delete " + name);
			}

			public void recordAdded(RecordStore store, int id) {}

			public void recordChanged(RecordStore store, int id) {}

			public void recordDeleted(RecordStore store, int id) {}
		});
	}

	static GameCanvas2 canvas()
	{
		return GameCanvas2.getInstance();
	}

	/** A field of the game canvas, private ones included (scene, loadStep, ...). */
	static <T> T get(String name)
	{
		return get(canvas(), name);
	}

	/** A field of any object of the game, private ones included. */
	@SuppressWarnings("unchecked")
	static <T> T get(Object target, String name)
	{
		try
		{
			Field field = target.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(target);
		}
		catch(ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static int scene()
	{
		return Game.<Integer>get("scene");
	}

	/** The menu screen shown (scene 1), or -1 without a menu. */
	static int menuScreen()
	{
		MenuScreen menu = canvas().menu;
		return menu == null ? -1 : menu.getScreen();
	}

	static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases a key (codes: UP -1, DOWN -2, LEFT -3, RIGHT -4, SELECT -5, soft keys -6/-7, '0'..'9', '*', '#'). */
	static void key(int code) throws InterruptedException
	{
		display().keyPressed(code);
		Thread.sleep(120);
		display().keyReleased(code);
		Thread.sleep(120);
	}

	static void tap(int x, int y) throws InterruptedException
	{
		display().pointerPressed(x, y);
		Thread.sleep(120);
		display().pointerReleased(x, y);
		Thread.sleep(120);
	}

	static BufferedImage screen()
	{
		return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
	}

	/** The screen's colour at x, y as 0xRRGGBB. */
	static int rgb(int x, int y)
	{
		return screen().getRGB(x, y) & 0xFFFFFF;
	}

	/** How many pixels of the rectangle differ from the colour. */
	static int countOther(int rgb, int x, int y, int w, int h)
	{
		BufferedImage image = screen();
		int count = 0;
		for(int j = y; j < y + h; j++)
			for(int i = x; i < x + w; i++)
				if((image.getRGB(i, j) & 0xFFFFFF) != rgb) count++;
		return count;
	}

	static void waitFor(String what, BooleanSupplier condition, long millis) throws InterruptedException
	{
		long end = System.currentTimeMillis() + millis;
		while(!condition.getAsBoolean())
		{
			if(System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
