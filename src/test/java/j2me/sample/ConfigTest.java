/*
 * Tests the launch-time config fetch under Robolectric against a loopback HTTP server from
 * LaunchTest.proxy. Each test sets config and status before launching. The handler records every
 * request URI and answers THUMB for paths under SUGGESTGAME_ROOT and the config JSON otherwise.
 * launch waits until the fetch has finished, so the assertions see its final result. setUp saves
 * GameConfig's static halo ad fields and tearDown puts them back, because the tests change them.
 */
package j2me.sample;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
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

/** The remote config fetched at launch: top banner, halo ads and their thumbnails. */
@RunWith(RobolectricTestRunner.class)
public class ConfigTest
{
	/**
	 * Arbitrary bytes served for every thumbnail request; the saved file must match them byte for
	 * byte.
	 */
	static final byte[] THUMB = { (byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10, 1, 2, 3 };
	HttpServer server;
	/**
	 * Holds up to 16 URIs; add throws once the queue is full.
	 */
	final BlockingQueue<String> requests = new ArrayBlockingQueue<String>(16);
	int status = 200;
	String config;
	HaloAd[] haloAds;
	int haloAdCount;

	/** The host's part: a device has /sdcard, and a loopback server plays the config server and the thumbnail host. */
	@Before
	public void setUp() throws IOException
	{
		haloAds = GameConfig.mHaloAds;
		haloAdCount = GameConfig.haloAdCount;
		// Thumbnails are written under /sdcard/loco, so the folder must exist on the host.
		new File("/sdcard/loco").mkdirs();
		server = LaunchTest.proxy(exchange -> {
			String uri = exchange.getRequestURI().toString();
			requests.add(uri);
			// Configs are written with single quotes for readability; they are swapped for double
			// quotes here so the body is valid JSON.
			byte[] body = uri.startsWith(J2MESampleActivity.SUGGESTGAME_ROOT) ? THUMB : config.replace('\'', '"').getBytes(StandardCharsets.UTF_8);
			// The utf-8 charset lets the é in the first test's content URL survive decoding.
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
	}

	@After
	public void tearDown()
	{
		server.stop(0);
		// Clears the proxy settings so a later test does not route through the stopped server.
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		GameConfig.mHaloAds = haloAds;
		GameConfig.haloAdCount = haloAdCount;
	}

	/** Starts the app and waits until its fetch thread has ended. */
	J2MESampleActivity launch() throws InterruptedException
	{
		J2MESampleActivity activity = Robolectric.buildActivity(J2MESampleActivity.class).setup().get();
		String request = requests.poll(10, TimeUnit.SECONDS);
		assertTrue(request, request.startsWith(J2MESampleActivity.WEB_SERVICE_PKG_INFO + "/halogames.j2me.sample/29/?"));
		// Joins each thread whose stack holds a ServerFetchTask frame, waiting up to 10 s for
		// each.
		for(Thread t : Thread.getAllStackTraces().keySet())
			for(StackTraceElement e : t.getStackTrace())
				if(e.getClassName().equals(ServerFetchTask.class.getName()))
					t.join(10000);
		// Runs the main-thread work posted by the fetch, such as adding the top banner.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void fetchKeepsOtherAppsAdsAndSavesTheirThumbs() throws Exception
	{
		File thumb = new File("/sdcard/loco/com.example.rocket.png");
		thumb.delete();
		// Entry 0 names this app's own package. It is dropped from mHaloAds, while haloAdCount
		// still reports 2.
		config = "{'version':{'adcount':2,"
			+ "'ad_type_0':0,'ad_thumb_0':'loco','ad_content_0':'market://details?id=j2me.sample','ad_pkgname_0':'j2me.sample',"
			+ "'ad_type_1':0,'ad_thumb_1':'rocket','ad_content_1':'Rocket \u00e9','ad_pkgname_1':'com.example.rocket'}}";
		J2MESampleActivity activity = launch();

		assertEquals(2, GameConfig.haloAdCount);
		assertEquals(1, GameConfig.mHaloAds.length);
		HaloAd ad = GameConfig.mHaloAds[0];
		assertEquals(0, ad.type);
		assertEquals("com.example.rocket", ad.pkgname);
		assertEquals("Rocket \u00e9", ad.contentUrl);
		assertEquals(J2MESampleActivity.SUGGESTGAME_ROOT + "rocket.png", ad.thumbUrl);
		// Only the kept entry's thumbnail is requested after the config.
		assertEquals(J2MESampleActivity.SUGGESTGAME_ROOT + "rocket.png", requests.poll());
		assertNull(requests.poll());
		assertArrayEquals(THUMB, Files.readAllBytes(thumb.toPath()));
		assertNull(activity.topAdBanner);
	}

	/** A missing type makes an entry type 1; a thumb that would leave /sdcard/loco/ is not fetched; topad adds the banner. */
	@Test
	public void oddEntriesAndTopBanner() throws Exception
	{
		// Entry 0 has no ad_type, and entry 1 has no thumb and a pkgname containing "..".
		config = "{'version':{'topad':true,'adcount':2,'ad_thumb_0':'a','ad_pkgname_0':'com.example.a',"
			+ "'ad_type_1':0,'ad_pkgname_1':'../../evil'}}";
		J2MESampleActivity activity = launch();

		assertEquals(2, GameConfig.mHaloAds.length);
		assertEquals(1, GameConfig.mHaloAds[0].type);
		assertNull(GameConfig.mHaloAds[0].pkgname);
		assertEquals(0, GameConfig.mHaloAds[1].type);
		assertEquals(J2MESampleActivity.SUGGESTGAME_ROOT + "default.png", GameConfig.mHaloAds[1].thumbUrl);
		assertNull(requests.poll());
		assertFalse(new File("/sdcard/loco/../../evil.png").exists());
		// With topad set, the banner is the frame's second child.
		assertSame(activity.topAdBanner, activity.mFrame.getChildAt(1));
	}

	/** A non-200 answer or bad JSON leaves GameConfig as it was. */
	@Test
	public void failedFetchLeavesGameConfig() throws Exception
	{
		// A marker array; assertSame shows that no failed fetch replaced it.
		HaloAd[] before = GameConfig.mHaloAds = new HaloAd[] { new HaloAd() };
		GameConfig.haloAdCount = 1;
		// The first config is valid but is served with a 500 status; the second is cut-off JSON
		// served with 200.
		String[] configs = { "{'version':{'topad':true,'adcount':2}}", "{'version':" };
		int[] statuses = { 500, 200 };
		for(int i = 0; i < configs.length; i++)
		{
			config = configs[i];
			status = statuses[i];
			J2MESampleActivity activity = launch();
			assertSame(before, GameConfig.mHaloAds);
			assertEquals(1, GameConfig.haloAdCount);
			assertNull(activity.topAdBanner);
		}
	}
}
