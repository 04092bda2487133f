/*
 * Launches the activity through Robolectric's full setup and checks what the launch leaves behind:
 * the frame's three children in order, the VM's screen size, scale, paths, properties and state,
 * the run count in shared preferences, the asset parts copied into /sdcard/loco/res.z, and the
 * config request the app sends. setUp deletes res.z, so the copy must come from this launch. It
 * also routes HTTP through a loopback server that records each request URI and answers 404. proxy
 * is static so OverlayTest can serve its own responses the same way.
 */
package j2me.sample;

import static org.junit.Assert.*;

import android.content.Context;
import android.view.View;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.zzcs.vm.VM;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its host does and checks what the launch sets up. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest
{
	HttpServer server;
	/**
	 * Filled on the server's thread and read by the test thread; add throws once 16 URIs are held.
	 */
	final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(16);

	/** The host's part: a device has /sdcard, and the config server is a loopback one here. */
	@Before
	public void setUp() throws IOException
	{
		File loco = new File("/sdcard/loco");
		loco.mkdirs();
		// Deleting first means the byte comparison below can pass only if this launch wrote the
		// file.
		new File(loco, "res.z").delete();
		server = proxy(exchange -> {
			requests.add(exchange.getRequestURI().toString());
			// A length of -1 sends the 404 with no body.
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
	}

	/** A loopback server for the handler, made the HTTP proxy so the app's fixed URLs reach it. */
	static HttpServer proxy(HttpHandler handler) throws IOException
	{
		// Port 0 lets the system pick a free port, which is read back for the proxy property.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", handler);
		server.start();
		// HttpURLConnection reads these properties, so requests to the app's fixed hosts come
		// here, with the absolute URL as request URI; that is why the test matches a full http
		// URL.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return server;
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	@Test
	public void launchSetsUpTheFrameAndTheVm() throws Exception
	{
		ActivityController<J2MESampleActivity> controller = Robolectric.buildActivity(J2MESampleActivity.class).setup();
		J2MESampleActivity activity = controller.get();

		assertEquals(3, activity.mFrame.getChildCount());
		assertSame(VM.getView(), activity.mFrame.getChildAt(0));
		assertSame(activity.mEnterAdView, activity.mFrame.getChildAt(1));
		assertSame(activity.mExitAdView, activity.mFrame.getChildAt(2));
		assertEquals(View.VISIBLE, activity.mEnterAdView.getVisibility());
		assertEquals(View.GONE, activity.mExitAdView.getVisibility());

		int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		assertEquals(360, VM.gameWidth);
		assertEquals(640, VM.gameHeight);
		// The scale is the screen width over the 360-pixel game width; a 720-pixel screen gives
		// 2.0.
		assertEquals(screenWidth / 360f, VM.scaleX, 0.0001f);
		assertEquals("/sdcard/loco/res.z", VM.resPath);
		assertEquals("/sdcard/loco/rms/", VM.rmsPath);
		assertEquals("/sdcard/loco/cache/", VM.mediaCachePath);
		assertEquals("1.0.29", VM.properties.get("MIDlet-Version"));
		assertEquals("LocoRocoMIDlet", VM.appName);
		assertEquals("started", VM.state);

		// A first launch counts 1; the default 0 stands for a missing key.
		assertEquals(1, activity.getSharedPreferences("loco", Context.MODE_PRIVATE).getInt("runcount", 0));

		ByteArrayOutputStream assets = new ByteArrayOutputStream();
		// Reads res00, res01, … in turn until one cannot be opened; with res00 and res01 present,
		// res02 throws and the loop ends with two parts concatenated.
		for(int i = 0; ; i++)
		{
			try(InputStream is = activity.getAssets().open(String.format("res%02d", i)))
			{
				is.transferTo(assets);
			}
			catch(IOException e)
			{
				break;
			}
		}
		// Without this check, a missing first part and an empty copied file would still compare
		// equal.
		assertTrue(assets.size() > 0);
		assertArrayEquals(assets.toByteArray(), Files.readAllBytes(new File("/sdcard/loco/res.z").toPath()));

		// The config request comes from a background thread, so poll waits up to 10 s; it returns
		// null if no request arrives.
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertTrue(request, request.startsWith("http://config.example/client/1/config/halogames.j2me.sample/29/?"));
	}
}
