/*
 * Exercises XPrefs storage against Robolectric's shared preferences. It covers typed values and
 * lenient reads across new instances, favourite songs, player tags, a server favourites request
 * that times out before its answer, and an unreadable stored object. Each reload builds a fresh
 * XPrefs, so reads come from storage and not from the instance that wrote the values.
 */
package sg.vallavio.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import net.selsadex.AppHost;
import net.selsadex.XPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sg.vallavio.audio.MusicMeta;

@RunWith(RobolectricTestRunner.class)
public class RadioactivePrefsTest {
	private Activity activity;

	@Before
	public void setUp() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
		// get() without setup gives an activity that never went through create; it serves only as
		// the context XPrefs needs.
		activity = Robolectric.buildActivity(Activity.class).get();
	}

	private XPrefs newPrefs() {
		// Each call makes a new instance, so a reload reads what an earlier instance stored.
		return new XPrefs(activity, new Handler(Looper.getMainLooper()));
	}

	@Test
	public void typedValuesSurviveANewInstance() {
		XPrefs prefs = newPrefs();
		prefs.setPrefsString("s", "text");
		prefs.setPrefsInt("i", 42);
		prefs.setPrefsLong("l", 1234567890123L);
		prefs.setPrefsBoolean("b", true);
		prefs.setPrefsFloat("f", 2.5f);

		XPrefs reloaded = newPrefs();
		assertEquals("text", reloaded.getPrefsString("s", null));
		assertEquals(42, reloaded.getPrefsInt("i", 0));
		// The long value is read through the getPrefsInt overload that takes a long default.
		assertEquals(1234567890123L, reloaded.getPrefsInt("l", 0L));
		assertTrue(reloaded.getPrefsBoolean("b", false));
		assertEquals(2.5f, reloaded.getPrefsFloat("f", 0f), 0f);
		assertEquals("fallback", reloaded.getPrefsString("missing", "fallback"));
	}

	@Test
	public void storedValueOfAnotherTypeReadsLeniently() {
		XPrefs prefs = newPrefs();
		prefs.setPrefsInt("alarm", 7);
		prefs.setPrefsString("count", "10");

		XPrefs reloaded = newPrefs();
		// An int read through the long overload, and a number stored as text.
		assertEquals(7L, reloaded.getPrefsInt("alarm", 0L));
		assertEquals(10, reloaded.getPrefsInt("count", 0));
		assertFalse(reloaded.getPrefsBoolean("count-missing", false));
	}

	@Test
	public void favouritesRoundTripThroughStorage() {
		XPrefs prefs = newPrefs();
		Map<String, String> values = new HashMap<>();
		values.put("song-id", "s1");
		values.put("artist", "The Lanterns");
		values.put("title", "Harbour Lights");
		prefs.addSongToFavorites(null, new MusicMeta(values), null, true);
		// An empty MusicMeta adds nothing, so only the first song is counted after the reload.
		prefs.addSongToFavorites(null, new MusicMeta(), null, true);

		XPrefs reloaded = newPrefs();
		assertEquals(1, reloaded.getFavoriteSongs().size());
		assertEquals("Harbour Lights", reloaded.getFavoriteSongs().iterator().next().title);

		// The deletion by song id s1 is checked through yet another fresh instance.
		reloaded.deleteSongFromFavorites(null, "s1", null, true);
		assertFalse(newPrefs().isFavoriteSong("s1"));
	}

	@Test
	public void playerTagsOfEachCallAreSeparated() {
		XPrefs prefs = newPrefs();
		prefs.setPlayerTags("rock", "pop");
		prefs.setPlayerTags("jazz");
		// Both calls add to the stored tags after a leading radioactive tag. Each tag gets the
		// tags: prefix, and the tags are joined by commas.
		assertEquals("tags:radioactive,tags:rock,tags:pop,tags:jazz", prefs.getPlayerTags());
	}

	@Test
	public void favouritesAnswerAfterTheTimeoutEndsQuietly() throws Exception {
		CountDownLatch answer = new CountDownLatch(1);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The handler blocks on the latch, so the request stays unanswered until the test releases
		// it.
		server.createContext("/", ex -> {
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		// Both proxy properties point HTTP traffic at the local server, whose handler answers
		// every path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		try {
			XPrefs prefs = newPrefs();
			prefs.__updateServerFavorites("913fm", "addFavorite", "s1", "Added");
			// No answer within ten seconds: the timeout closes the dialog, then the answer comes.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(RadioactivePrefs.kMaxDLDuration));
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
			// Releasing the latch lets the server answer 200 after the timeout. The late answer
			// still shows the Added text as a toast.
			answer.countDown();
			assertTrue(AppHost.waitFor(() -> "Added".equals(ShadowToast.getTextOfLatestToast()), 10000));
		} finally {
			// In the finally block, the server is stopped and AppHost.server() called even when an
			// assertion fails.
			server.stop(0);
			AppHost.server();
		}
	}

	@Test
	public void unreadableStoredObjectGivesNull() {
		// The default preferences file is named after the package name plus _preferences. An empty
		// string stored under obj cannot be read back as an object, so loading it gives null.
		RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName() + "_preferences", 0)
				.edit().putString("obj", "").commit();
		assertNull(RadioactivePrefs.loadObjectFromPrefs("obj"));
	}
}
