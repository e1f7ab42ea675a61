/*
 * Drives the main activity under Robolectric from launch to exit. It covers loading the station
 * config, the error, message and version dialogs, playback and now-playing, the side menu, back
 * key and options menu, the login prompt and downloaded station themes. Most tests launch through
 * AppHost and then poll with AppHost.waitFor, because config loading, playback and downloads
 * finish on other threads. Tests that need a changed config read stubs/server/data/config.json,
 * edit the JSON and serve it from their own local HttpServer. restoreServer stops that server
 * after the test.
 */
package net.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicInteger;

import net.selsadex.common.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import sg.vallavio.ads.Ad;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.app.config.parser.ParserFactory;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.themes.Theme;
import sg.vallavio.themes.ThemesManager;

@RunWith(RobolectricTestRunner.class)
public class XMainActivityTest {
	/**
	 * Set only by launchWithConfig; it stays null in tests that launch through AppHost, so
	 * restoreServer then does nothing.
	 */
	private HttpServer configServer;

	@After
	public void restoreServer() {
		// Stops the test's own config server at once, with no grace delay, and then calls
		// AppHost.server(). RadioactivePrefsTest takes the same step after pointing the proxy at a
		// server of its own.
		if (configServer != null) {
			configServer.stop(0);
			AppHost.server();
		}
	}

	/**
	 * Reads the playback flag from the activity's service connection state, not from the player.
	 * Tests poll it because playback starts asynchronously.
	 */
	private static boolean playing(XMainActivity activity) {
		return activity.service.audioStatus.isPlaybackStarted();
	}

	private static String text(XMainActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Polls for up to 15 s until the latest alert dialog exists and is showing, failing the test
	 * otherwise, then returns that dialog.
	 */
	private static AlertDialog waitForDialog() {
		assertTrue(AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), 15000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void click(AlertDialog dialog) {
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted, so the caller can assert right
		// afterwards that the activity is finishing or the process was killed.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The station's config as stubs/server serves it, to be changed for a test. */
	private static JSONObject serverConfig() throws Exception {
		// The path is relative to the directory the tests run in. Each call reads a fresh copy, so
		// one test's edits never reach another test.
		return new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/config.json").toPath()), StandardCharsets.UTF_8));
	}

	/**
	 * Launches (login prompt off) against a config server that answers the config URL with this
	 * config and anything else with 404.
	 */
	private XMainActivity launchWithConfig(JSONObject config) throws Exception {
		return launchWithConfig(config, 0);
	}

	/** The same, the first failures requests of the config answered with 503. */
	private XMainActivity launchWithConfig(JSONObject config, int failures) throws Exception {
		AppHost.bindService();
		byte[] body = config.toString().getBytes(StandardCharsets.UTF_8);
		AtomicInteger configRequests = new AtomicInteger();
		// Port 0 lets the system pick a free port. The handler counts only requests whose path
		// ends in /config.json.
		configServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		configServer.createContext("/", ex -> {
			boolean bConfig = ex.getRequestURI().getPath().endsWith("/config.json");
			// With failures 2, config requests 1 and 2 get 503 with no body, and request 3 and any
			// later config request get 200 with the config.
			if (bConfig && configRequests.incrementAndGet() <= failures) {
				ex.sendResponseHeaders(503, -1);
				ex.close();
				return;
			}
			// A length of -1 sends headers only, so a 404 carries no body. The config's length is
			// its UTF-8 byte count, not its character count.
			ex.sendResponseHeaders(bConfig ? 200 : 404, bConfig ? body.length : -1);
			if (bConfig)
				ex.getResponseBody().write(body);
			ex.close();
		});
		configServer.start();
		// Points the http.proxyPort system property at this server's chosen port, so requests
		// going through the configured proxy reach this server.
		System.setProperty("http.proxyPort", String.valueOf(configServer.getAddress().getPort()));
		// Stored with commit, which writes synchronously, in the preferences file named
		// XMainActivity before the activity is built. The first launch therefore already reads the
		// prompt as off.
		RuntimeEnvironment.getApplication().getSharedPreferences("XMainActivity", 0).edit()
				.putBoolean(XMainActivity.PROMPT_LOGIN_ON_LAUNCH, false).commit();
		// setup() takes the activity through create, start, resume and visible. The config
		// download and everything after it continue once setup returns.
		return Robolectric.buildActivity(XMainActivity.class).setup().get();
	}

	@Test
	public void launchLoadsTheConfigAndPlaysTheStation() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		assertTrue(RadioactivePrefs.shared().bHasValidConfig);
		assertEquals("913fm", activity.service.audioStatus.getCurrentStation().id);
		assertEquals(View.VISIBLE, activity.view_main.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main__view_loading).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main__lbl_loading).getVisibility());
		assertEquals("91.3 FM", text(activity, R.id.lbl_stationName));
	}

	@Test
	public void rotationKeepsTheActivity() {
		ActivityController<XMainActivity> controller = AppHost.launchWithoutLoginPrompt();
		XMainActivity activity = controller.get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		// configurationChange recreates the activity unless the activity handles the change
		// itself, so assertSame shows that the same instance survives the switch to landscape.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange();
		assertSame(activity, controller.get());
	}

	@Test
	public void configWithoutStationEndsInTheErrorDialog() throws Exception {
		JSONObject config = serverConfig();
		// Without the station object the config yields no station, so the launch ends in the
		// connection error dialog instead of the main view.
		config.remove("station");
		XMainActivity activity = launchWithConfig(config);
		AlertDialog dialog = waitForDialog();
		assertEquals(RadioactiveApp.shared.getString("App__errTestingConnection"), shadowOf(dialog).getMessage().toString());
		// Confirming the error dialog finishes the activity, and the main view never becomes
		// visible.
		click(dialog);
		assertTrue(activity.isFinishing());
		assertNotEquals(View.VISIBLE, activity.view_main.getVisibility());
	}

	@Test
	public void configWithoutTheDefaultStationGoesOnToTheMainView() throws Exception {
		JSONObject config = serverConfig();
		// Renaming the station's id leaves no station with the id the other tests play. The main
		// view still opens, and no dialog is left showing.
		config.getJSONObject("station").put("id", "otherfm");
		XMainActivity activity = launchWithConfig(config);
		assertTrue(AppHost.waitFor(() -> activity.view_main.getVisibility() == View.VISIBLE, 15000));
		assertEquals(View.GONE, activity.findViewById(R.id.main__view_loading).getVisibility());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void failedConfigDownloadsAreRetried() throws Exception {
		// Two 503 answers come before the successful config request. The main view and station
		// 913fm can therefore appear only if the app requests the config at least three times.
		XMainActivity activity = launchWithConfig(serverConfig(), 2);
		assertTrue(AppHost.waitFor(() -> activity.view_main.getVisibility() == View.VISIBLE, 15000));
		assertNotNull(RadioactivePrefs.shared().availableStations.get("913fm"));
	}

	@Test
	public void configParsersReadTheConfigTheyAreGiven() throws Exception {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
		// The app is initialised by hand and the parsers are built directly, since no activity is
		// launched in this test.
		JSONObject config = serverConfig();
		// A parser built for an earlier config lists the station of the config it is given.
		IConfigParser station = ParserFactory.getParser(ParserFactory.ParserType.USES_STATION_OBJECT, new JSONObject(), new Object[] { false });
		assertEquals(Arrays.asList("913fm"), station.parse(config, false));
		// The station has no "extra", so it gives no ad config.
		assertNull(ParserFactory.getParser(ParserFactory.ParserType.ADSMANAGER_STATION, config, null).parse());
		// A stations object with no stations lists none.
		assertEquals(Collections.emptyList(), ParserFactory.getParser(ParserFactory.ParserType.USES_STATIONS_OBJECT,
				new JSONObject("{'stations':{}}"), new Object[] { false }).parse());
	}

	@Test
	public void appMessageShowsAndItsCloseReturnsToTheMainView() throws Exception {
		JSONObject config = serverConfig();
		// Adds an app message with id m1, which the app is expected to remember once the message
		// is closed.
		config.getJSONObject("app").put("message", new JSONObject().put("id", "m1").put("title", "Hello").put("text", "New shows this week"));
		XMainActivity activity = launchWithConfig(config);
		View message = activity.findViewById(R.id.main__view_message);
		// The message view replaces the main view at launch. Its close button may appear only
		// later, hence the separate 10 s wait.
		assertTrue(AppHost.waitFor(() -> message.getVisibility() == View.VISIBLE, 15000));
		assertEquals("New shows this week", text(activity, R.id.lbl_message));
		assertNotEquals(View.VISIBLE, activity.view_main.getVisibility());
		View close = activity.findViewById(R.id.btn_close);
		assertTrue(AppHost.waitFor(() -> close.getVisibility() == View.VISIBLE, 10000));
		close.performClick();
		// The message hides at once on click, while the main view returns asynchronously.
		// Afterwards, the shown id is stored as the last app message.
		assertEquals(View.GONE, message.getVisibility());
		assertTrue(AppHost.waitFor(() -> activity.view_main.getVisibility() == View.VISIBLE, 5000));
		assertEquals("m1", RadioactivePrefs.shared().lastAppMessageId());
	}

	@Test
	public void minVersionAboveTheAppsShowsTheIncompatibleDialog() throws Exception {
		JSONObject config = serverConfig();
		// A minimum version of 99.0 is above the app's own version, compared part by part as
		// RadioactiveAppTest checks.
		config.getJSONObject("app").put("min-version", "99.0");
		XMainActivity activity = launchWithConfig(config);
		AlertDialog dialog = waitForDialog();
		assertEquals(RadioactiveApp.shared.getString("XApp__versionIncompatible"), shadowOf(dialog).getMessage().toString());
		click(dialog);
		// Confirming the incompatibility dialog kills the app's process; Robolectric records the
		// kill instead of dying.
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertFalse(activity.view_main.getVisibility() == View.VISIBLE);
	}

	@Test
	public void playStopButtonAndNowPlayingFollowTheStream() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		// Songs on AppHost's server are made 1.5 s long so the track changes within the wait. The
		// finally block restores 30 s so later tests see steady metadata.
		AppHost.server().setSongMillis(1500);
		try {
			// An empty label, or the station name 91.3 FM, does not count as a track's artist.
			assertTrue(AppHost.waitFor(() -> !text(activity, R.id.lbl_metaArtistName).isEmpty()
					&& !"91.3 FM".equals(text(activity, R.id.lbl_metaArtistName)), 15000));
			String first = text(activity, R.id.lbl_metaTrackTitle);
			// A different title within 15 s shows that the metadata keeps updating, not just that
			// it arrived once.
			assertTrue(AppHost.waitFor(() -> !first.equals(text(activity, R.id.lbl_metaTrackTitle)), 15000));
		} finally {
			AppHost.server().setSongMillis(30000);
		}
		ImageButton playStop = (ImageButton) activity.findViewById(R.id.player__btn_play);
		playStop.performClick();
		assertTrue(AppHost.waitFor(() -> !playing(activity), 10000));
		// The button can be disabled while playback stops, so the second click waits until the
		// button is enabled again.
		assertTrue(AppHost.waitFor(playStop::isEnabled, 5000));
		playStop.performClick();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
	}

	/**
	 * Sends only a down event at fromX and an up event at toX 100 ms later, both at y 400, with no
	 * move events in between. It returns whether the activity consumed the up event. Going from
	 * 210 to 310 swipes rightward; from 310 to 210 swipes leftward.
	 */
	private static boolean swipe(XMainActivity activity, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 400, 0));
		return activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 400, 0));
	}

	private static void back(XMainActivity activity) {
		// Calls onKeyDown directly rather than dispatching the key, so only the activity's own
		// back handling runs.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void menuButtonSwipeAndBackKey() throws Exception {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		XMainViewController main = (XMainViewController) activity.view_main;
		View menuButton = activity.findViewById(R.id.navigation__btn_menu);

		// The menu button toggles the menu. A rightward swipe opens it and a leftward one closes
		// it.
		menuButton.performClick();
		assertTrue(main.isMenuShown());
		menuButton.performClick();
		assertFalse(main.isMenuShown());
		assertTrue(swipe(activity, 210, 310));
		assertTrue(main.isMenuShown());
		assertTrue(swipe(activity, 310, 210));
		assertFalse(main.isMenuShown());

		// With the menu open, the first back key only closes the menu.
		swipe(activity, 210, 310);
		back(activity);
		assertFalse(main.isMenuShown());

		// An ad's page is pushed over the main screen, hiding the logo and the menu button.
		Ad ad = Ad.fromJSON(new JSONObject().put("type", "image").put("clickthruUrl", "http://www.fm913.example/sponsor.html")
				.put("file", new JSONObject().put("url", "http://img.fm913.example/ads/banner.png")));
		// onAdClicked returns true when it handles the ad. It pushes one page onto the stackable
		// view and hides the menu button.
		assertTrue(activity.onAdClicked(ad));
		assertEquals(1, main.view_stackable.stack.size());
		assertEquals(View.GONE, menuButton.getVisibility());
		// Back pops that page, restoring the main view, the menu button and the logo.
		back(activity);
		assertTrue(main.view_stackable.stack.isEmpty());
		assertEquals(View.VISIBLE, main.view_main.getVisibility());
		assertEquals(View.VISIBLE, menuButton.getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.common__logo).getVisibility());

		// With nothing left to close, the first back only shows the exit confirmation toast. A
		// second back finishes the activity and kills the process.
		back(activity);
		assertEquals(RadioactiveApp.shared.getString("App__backExitConfirmation"), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		back(activity);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void menuRowWithoutAnImageHidesTheImageOfTheRowItReuses() {
		XMainViewController main = (XMainViewController) AppHost.launchWithoutLoginPrompt().get().view_main;
		// Appends an item without an image as the last row.
		main.menuItems.add(new MenuItem("plain", main.menuItems.size(), null, (byte) 0, null));
		// A row built from scratch for the first item shows that item's image.
		View row = main.menuAdapter.getView(0, null, null);
		assertEquals(View.VISIBLE, row.findViewById(R.id.menu__img).getVisibility());
		// Passing that row back as the convertView for the new last item reuses it. The adapter
		// must then hide the image that the first item left visible.
		assertSame(row, main.menuAdapter.getView(main.menuItems.size() - 1, row, null));
		assertEquals(View.GONE, row.findViewById(R.id.menu__img).getVisibility());
	}

	@Test
	public void optionsMenuQuitEndsTheApp() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		// RoboMenu stands in for the menu the system would create, so onCreateOptionsMenu can
		// inflate into it.
		RoboMenu menu = new RoboMenu(activity);
		assertTrue(activity.onCreateOptionsMenu(menu));
		android.view.MenuItem quit = menu.findItem(R.id.quit);
		assertNotNull(quit.getIcon());
		// Quitting finishes the activity, kills the process and stops the music player. Stopping
		// the player may take a moment, hence the final wait.
		activity.onOptionsItemSelected(quit);
		assertTrue(activity.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
		assertTrue(AppHost.waitFor(() -> !MusicPlayer.IsPlaying(), 10000));
	}

	@Test
	public void facebookPromptOnFirstLaunchAndDontShowAgain() {
		// launch() keeps the login prompt on, so the prompt appears before playback and nothing
		// plays until the prompt is dismissed.
		XMainActivity activity = AppHost.launch().get();
		View prompt = activity.findViewById(R.id.main__facebook_login);
		assertTrue(AppHost.waitFor(() -> prompt.getVisibility() == View.VISIBLE, 15000));
		assertFalse(playing(activity));
		activity.findViewById(R.id.facebook_login__btn_cancel).performClick();
		// Cancel opens a dialog, and its positive button turns the launch prompt off.
		click(waitForDialog());
		// Reading with a default of true shows that false was actually stored, not merely missing.
		assertFalse(activity.getPreference().getBoolean(XMainActivity.PROMPT_LOGIN_ON_LAUNCH, true));
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));

		// A second activity built on the same app reads the stored flag and skips the prompt.
		XMainActivity next = Robolectric.buildActivity(XMainActivity.class).setup().get();
		assertTrue(AppHost.waitFor(() -> next.view_main.getVisibility() == View.VISIBLE, 15000));
		assertEquals(View.GONE, next.findViewById(R.id.main__facebook_login).getVisibility());
	}

	@Test
	public void stationThemeIsDownloadedAndReplacesTextsAndImages() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		// The theme for 913fm arrives by download after playback starts, so both its presence and
		// its unzipping are awaited.
		assertTrue(AppHost.waitFor(() -> activity.themesManager.getTheme("913fm") != null
				&& activity.themesManager.getTheme("913fm").isUnzipped(), 15000));
		Theme theme = activity.themesManager.getTheme("913fm");
		// The downloaded flag is kept in shared prefs under prefsKey_downloaded followed by the
		// station id.
		assertTrue(RadioactivePrefs.shared().getPrefsBoolean(Theme.prefsKey_downloaded + "913fm", false));

		// The theme's text replaces the app's string for the same key.
		assertEquals("There is a new 91.3 FM app: get it from the store.", activity.themesManager.getText("XApp__versionUpdated"));
		assertNotEquals(RadioactiveApp.shared.getString("XApp__versionUpdated"), activity.themesManager.getText("XApp__versionUpdated"));
		// A text the theme lacks stays the app's.
		assertEquals(RadioactiveApp.shared.getString("XApp__versionIncompatible"), activity.themesManager.getText("XApp__versionIncompatible"));

		ImageButton playStop = (ImageButton) activity.findViewById(R.id.player__btn_play);
		// Stopping makes the button show its play image, which the theme supplies in both a normal
		// and a pressed (_h) form.
		playStop.performClick();
		assertTrue(AppHost.waitFor(() -> !playing(activity), 10000));
		// The theme's play image shows, and its own pressed image while held. The stop image is the app's.
		assertSame(AppHost.themeBitmap(theme, "player__btn_play"), AppHost.shownBitmap(playStop, false));
		assertSame(AppHost.themeBitmap(theme, "player__btn_play_h"), AppHost.shownBitmap(playStop, true));
		// The stop image comes from the app's resources, 96 px wide, and is not cached in the
		// theme.
		assertEquals(96, activity.themesManager.getImageDrawable("player__btn_stop").getIntrinsicWidth());
		assertNull(theme.getCachedImage("player__btn_stop"));

		// The next start reads the config from its cache, which downloads no theme: the unzipped one stays.
		XMainActivity next = Robolectric.buildActivity(XMainActivity.class).setup().get();
		assertTrue(AppHost.waitFor(() -> playing(next) && next.view_main.getVisibility() == View.VISIBLE, 15000));
		assertEquals("There is a new 91.3 FM app: get it from the store.", next.themesManager.getText("XApp__versionUpdated"));
	}

	@Test
	public void themeButtonWithoutPressedImageShowsItsImageInEveryState() throws Exception {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity) && activity.themesManager.getTheme("913fm") != null
				&& activity.themesManager.getTheme("913fm").isUnzipped(), 15000));
		// The theme gains a stop image and no "_h"; the app has both.
		String folder = ThemesManager.getThemePath("913fm");
		// Copying the theme's play image as player__btn_stop gives the theme a stop image without
		// a matching player__btn_stop_h.
		Files.copy(new File(folder + "player__btn_play.png").toPath(), new File(folder + "player__btn_stop.png").toPath());
		ImageButton playStop = (ImageButton) activity.findViewById(R.id.player__btn_play);
		// Stopping and then starting again makes the button look up its stop image after the copy.
		playStop.performClick();
		assertTrue(AppHost.waitFor(() -> !playing(activity), 10000));
		playStop.performClick();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));

		Theme theme = activity.themesManager.getTheme("913fm");
		// The normal and pressed states both show the theme's single stop image, rather than
		// falling back to the app's pressed image.
		assertSame(AppHost.themeBitmap(theme, "player__btn_stop"), AppHost.shownBitmap(playStop, false));
		assertSame(AppHost.themeBitmap(theme, "player__btn_stop"), AppHost.shownBitmap(playStop, true));
	}
}
