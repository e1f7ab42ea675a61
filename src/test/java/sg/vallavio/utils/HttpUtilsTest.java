/*
 * Checks that HttpUtils.GET gives up on a server that accepts a connection but never replies, and
 * reports status -1 instead of hanging.
 */
package sg.vallavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.vallavio.app.common.RadioactiveApp;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	@Before
	public void setUp() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
	}

	@Test
	public void getGivesUpOnAServerSilentFor30Seconds() throws Exception {
		// the server takes the connection and never answers
		try (ServerSocket silent = new ServerSocket(0)) {
			// A one-element array lets the lambda store its result, since captured locals must be
			// effectively final.
			HttpResponse[] response = new HttpResponse[1];
			Thread get = new Thread(() -> response[0] = HttpUtils.GET("http://localhost:" + silent.getLocalPort() + "/meta", false));
			// Daemon, so a GET that never returns cannot keep the test JVM alive.
			get.setDaemon(true);
			get.start();
			// Waits 40 s, above the 30 s limit under test; if GET is still blocked, response[0]
			// stays null and assertNotNull fails.
			get.join(40000);
			assertNotNull(response[0]);
			assertEquals(-1, response[0].status);
		}
	}
}
