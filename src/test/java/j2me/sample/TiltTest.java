/*
 * Tests tilt-to-key input: orientation events with a large enough roll make the activity press
 * DPAD keys, one press per 100 ms poll, driven by CHECKSENSOR messages on its handler. setUp swaps
 * Robolectric's input binder for InputService so that injected keys reach the window, and adds an
 * orientation sensor. start wraps the window callback so every key the window dispatches is
 * recorded. roll feeds sensor values to the registered listeners, and tick advances one poll and
 * waits for the next one to be queued. tearDown puts the saved input binder back.
 */
package j2me.sample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.IInputManager;
import android.os.Handler;
import android.os.Looper;
import android.view.InputEvent;
import android.view.KeyEvent;
import android.view.Window;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowInputManagerGlobal;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowUiAutomation;
import org.robolectric.util.ReflectionHelpers;

/** Tilting the device presses DPAD keys in the activity's window every 100 ms while it is resumed. */
@RunWith(RobolectricTestRunner.class)
public class TiltTest
{
	/**
	 * The host's part: the system input service hands injected keys to the focused window on the
	 * main thread and waits until they are handled. Robolectric's stand-in for it drops them.
	 */
	static class InputService extends IInputManager.Default
	{
		/**
		 * The caller blocks in get() until the main looper runs the posted task; with
		 * Robolectric's paused looper that happens only when the test thread idles it, as tick
		 * does, so injection must come from a thread other than the test's.
		 */
		@Override
		public boolean injectInputEventToTarget(InputEvent event, int mode, int targetUid)
		{
			FutureTask<Boolean> dispatch = new FutureTask<Boolean>(() -> ShadowUiAutomation.injectInputEvent(event));
			new Handler(Looper.getMainLooper()).post(dispatch);
			try
			{
				return dispatch.get();
			}
			catch(Exception e)
			{
				// An interruption, or an exception from the dispatch, reports the key as not
				// injected.
				return false;
			}
		}
	}

	/**
	 * Robolectric's static binder map, read reflectively so tearDown can restore the original
	 * input service.
	 */
	Map<String, Object> services;
	Object inputService;
	Sensor sensor;
	J2MESampleActivity activity;
	final List<String> keys = new ArrayList<String>();

	@Before
	public void setUp()
	{
		new File("/sdcard/loco").mkdirs();
		services = ReflectionHelpers.getStaticField(ShadowServiceManager.class, "binderServices");
		inputService = services.get(Context.INPUT_SERVICE);
		ShadowServiceManager.addBinderService(Context.INPUT_SERVICE, IInputManager.class, new InputService());
		// Reset after the swap so that the input manager is fetched again and goes through
		// InputService.
		ShadowInputManagerGlobal.reset();
		// The shadow sensor manager offers this orientation sensor, so the activity can register a
		// listener for it.
		sensor = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE)).addSensor(sensor);
	}

	@After
	public void tearDown()
	{
		services.put(Context.INPUT_SERVICE, inputService);
		ShadowInputManagerGlobal.reset();
	}

	void roll(float roll)
	{
		// For orientation events, values[2] is the roll; the event goes to every listener
		// registered with the activity's sensor manager.
		shadowOf((SensorManager)activity.getSystemService(Context.SENSOR_SERVICE)).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 0, 0, roll }).build());
	}

	/** One 100 ms poll; waits until its task thread has sent its keys and queued the next poll. */
	void tick() throws InterruptedException
	{
		// The 100 ms step fires the pending poll. The loop then keeps idling the looper, so
		// InputService's dispatch tasks can run, until a CHECKSENSOR message is queued again or 5
		// s of real time pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		for(long end = System.currentTimeMillis() + 5000; !activity.mHandler.hasMessages(activity.CHECKSENSOR) && System.currentTimeMillis() < end; Thread.sleep(1))
			shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the activity as the system does; the keys its window gets are recorded in keys. */
	ActivityController<J2MESampleActivity> start()
	{
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class).setup();
		activity = controller.get();
		final Window window = activity.getWindow();
		final Window.Callback callback = window.getCallback();
		// The dynamic proxy records each dispatchKeyEvent as "down N" or "up N", then forwards
		// every call to the original callback so the activity still handles it.
		window.setCallback((Window.Callback)Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Window.Callback.class }, (proxy, method, args) -> {
			if(method.getName().equals("dispatchKeyEvent"))
			{
				KeyEvent e = (KeyEvent)args[0];
				keys.add((e.getAction() == KeyEvent.ACTION_DOWN ? "down " : "up ") + e.getKeyCode());
			}
			return method.invoke(callback, args);
		}));
		return controller;
	}

	@Test
	public void rollPastTenPressesDpadKeysWhileResumed() throws Exception
	{
		ActivityController<J2MESampleActivity> controller = start();

		tick();
		// With no sensor event yet, a poll sends nothing.
		assertEquals(new ArrayList<String>(), keys);

		// 22 is KEYCODE_DPAD_RIGHT, 21 KEYCODE_DPAD_LEFT.
		roll(-20);
		// Two ticks at the same roll give two full presses of the same key.
		tick();
		tick();
		assertEquals(List.of("down 22", "up 22", "down 22", "up 22"), keys);

		keys.clear();
		// The opposite roll switches to the other DPAD key.
		roll(20);
		tick();
		assertEquals(List.of("down 21", "up 21"), keys);

		keys.clear();
		// A roll of 3 is small enough that no key is pressed.
		roll(3);
		tick();
		assertEquals(new ArrayList<String>(), keys);

		roll(20);
		// Once paused, a full second of looper time sends no keys and leaves no poll queued.
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertFalse(activity.mHandler.hasMessages(activity.CHECKSENSOR));
		assertEquals(new ArrayList<String>(), keys);
	}

	@Test
	public void aQuickLeaveAndReturnKeepsOnePressEvery100Ms() throws Exception
	{
		ActivityController<J2MESampleActivity> controller = start();
		roll(-20);
		tick();
		// Twice paused and resumed within 100 ms, while the next poll is still pending.
		for(int i = 0; i < 2; i++)
		{
			// Each pause lasts only 50 ms of looper time, so the poll queued before it has not yet
			// fired when the activity resumes.
			controller.pause();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			controller.resume();
			tick();
		}
		keys.clear();
		// Five ticks give exactly five presses; two poll chains running side by side would give
		// ten.
		for(int i = 0; i < 5; i++) tick();
		assertEquals(5, Collections.frequency(keys, "down 22"));
	}
}
