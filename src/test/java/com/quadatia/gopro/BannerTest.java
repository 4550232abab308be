/*
 * Tests banner loading against a loopback HttpServer that answers with a "word,value" line. One
 * word yields an AdView with that unit id and another yields a WebView loading that URL. No answer
 * or an unknown word leaves the banner empty, and after a minute it loads again. A last test
 * checks that WebUtils.getUrl returns the body and throws IOException on a 500.
 */
package com.quadatia.gopro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.http.util.EntityUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerTest {

	private HttpServer _server;
	/**
	 * Volatile because the server's handler thread reads these while the test thread changes them.
	 */
	private volatile String _answer;
	private volatile int _status = 200;

	/** A loopback server that answers every request with _status and _answer. */
	private void serve(int port, String answer) throws Exception {
		_answer = answer;
		// A backlog of 0 lets the system choose the queue length.
		_server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		_server.createContext("/", exchange -> {
			byte[] body = _answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(_status, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		_server.start();
	}

	@After
	public void stopServer() {
		// Stopped after each test so that the next one can bind the same port.
		if (_server != null)
			_server.stop(0);
	}

	/** Runs the main looper until the banner holds a view, for up to 10 s. */
	private static View bannerChild(RelativeLayout banner) throws InterruptedException {
		// At most 1000 rounds of 10 ms: background threads get time to run, then queued
		// main-looper tasks run; getChildAt(0) gives null if nothing arrived.
		for (int i = 0; i < 1000 && banner.getChildCount() == 0; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return banner.getChildAt(0);
	}

	private static RelativeLayout startBanner() {
		// setup() takes the activity through create and resume, so onCreate has already started
		// the banner loading.
		return Robolectric.buildActivity(SteadyCamera.class).setup().get().getBannerView();
	}

	@Test
	public void admobAnswerShowsAnAdViewWithThatUnit() throws Exception {
		serve(80, "admob,ca-app-pub-123/456");
		AdView ad = (AdView) bannerChild(startBanner());
		assertEquals("ca-app-pub-123/456", ad.getAdUnitId());
	}

	@Test
	public void quadatiaAnswerShowsAWebViewLoadingTheUrl() throws Exception {
		serve(80, "quadatia,http://localhost/banner.html");
		WebView view = (WebView) bannerChild(startBanner());
		assertEquals("http://localhost/banner.html", shadowOf(view).getLastLoadedUrl());
	}

	@Test
	public void noAnswerOrAnUnknownWordLoadsAgainAMinuteLater() throws Exception {
		// Two runs: null means no server is listening at all, and the other answer has an unknown
		// first word.
		for (String first : new String[] {null, "other,ca-app-pub-1"}) {
			if (first != null)
				serve(80, first);
			RelativeLayout banner = startBanner();
			// WebUtils's thread makes three tries 500 ms apart, then hands on the answer.
			for (Thread thread : Thread.getAllStackTraces().keySet())
				if (thread.getClass().getName().startsWith(WebUtils.class.getName()))
					thread.join(10000);
			// Runs the task that hands on the failed answer, which must leave the banner empty.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, banner.getChildCount());
			if (first == null)
				serve(80, "admob,ca-app-pub-1");
			// Sets the answer that the retry will fetch.
			_answer = "admob,ca-app-pub-1";
			// The looper clock is moved 59 s on and real time is given to the fetch, and the
			// banner is still empty; one more second reaches the minute and the AdView appears.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(0, banner.getChildCount());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertTrue(bannerChild(banner) instanceof AdView);
			// Stopped inside the loop so the second run can bind port 80 again.
			stopServer();
		}
	}

	@Test
	public void getUrlReturnsTheBodyAndRefusesAnErrorPage() throws Exception {
		// Port 0 lets the system pick a free port, read back on the next line.
		serve(0, "hello");
		String url = "http://localhost:" + _server.getAddress().getPort() + "/x";
		assertEquals("hello", EntityUtils.toString(WebUtils.getUrl(url)));
		// Changed after start; the handler reads it on each request.
		_status = 500;
		try {
			WebUtils.getUrl(url);
			fail("an error page came back as the answer");
		} catch (IOException expected) {
		}
	}
}
