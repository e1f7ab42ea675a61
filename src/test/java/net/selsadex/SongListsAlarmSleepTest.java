/*
 * Robolectric tests that drive the main activity's menu into the last-played list, favourites
 * grid, top chart, alarm and sleep timer, and check each screen against the stub server's data,
 * the shared config or the shadowed system services. Each test first calls launch, which keeps the
 * activity controller in a field and waits for playback; openSection then opens the menu and taps
 * a section's row. The last-played and chart lists end with a footer row, so rowsOf waits for more
 * than one row and the count checks subtract one. Time-based checks move the main looper's clock
 * with idle instead of sleeping.
 */
package net.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import net.selsadex.common.MenuItem;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.MusicMeta;

import views.favorites.FavoritesGalleryListAdapter;
import views.lastplayed.LastPlayedItem;
import views.lastplayed.LastPlayedListAdapter;

/** Last played, favourites, top chart, alarm and sleep, each opened from the main screen's menu. */
@RunWith(RobolectricTestRunner.class)
public class SongListsAlarmSleepTest {

	/**
	 * Set by launch and kept so the alarm test can deliver the firing intent to the same activity
	 * through newIntent.
	 */
	private ActivityController<XMainActivity> controller;

	/** Launches straight to the station and waits until it plays. */
	private XMainActivity launch() {
		// Each test gets a fresh activity; the 15000 ms wait makes the tests start from a station
		// that is already playing.
		controller = AppHost.launchWithoutLoginPrompt();
		XMainActivity activity = controller.get();
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 15000));
		return activity;
	}

	/** Opens the menu and taps the section's row. */
	private static void openSection(XMainActivity activity, String sectionId) {
		((XMainViewController) activity.view_main).toggleMenu(true);
		// Scans every adapter row for a MenuItem whose id matches. If none matches, nothing is
		// clicked and the caller's later waits fail instead.
		ListView menu = activity.findViewById(R.id.main__list_menu);
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (sectionId.equals(((MenuItem) menu.getAdapter().getItem(i)).getId()))
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
	}

	/**
	 * Assumes the id names a TextView inside parent; any other view type fails with a
	 * ClassCastException.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Waits for the list's rows and returns the list. */
	private static ListView rowsOf(XMainActivity activity, int listId) {
		ListView list = activity.findViewById(listId);
		// A count above one is needed because the footer row alone makes the count 1 before any
		// data arrives.
		assertTrue(AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1, 10000));
		return list;
	}

	private static void tapRow(ListView list, int pos) {
		// Builds a fresh row view for the position and passes the position as the item id too.
		list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
	}

	/**
	 * Reads the whole response body as UTF-8 text; a non-2xx status makes getInputStream throw,
	 * which fails the test.
	 */
	private static String get(String url) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		try (InputStream in = c.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static void idle(long seconds) {
		// Advances the main looper's clock and runs the tasks posted for that span, so a
		// one-minute timer can be tested in a minute of simulated time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	// ================ LAST PLAYED ================

	@Test
	public void lastPlayedShowsTheServersSongsNewestFirstAndOpensSongInfo() throws Exception {
		XMainActivity activity = launch();
		// A few songs go by, then the playlist holds still
		AppHost.server().setSongMillis(150);
		// At 150 ms a song, about five songs play during the 800 ms sleep. The 600000 ms pace then
		// keeps the playlist still while the server's list and the app's list are compared.
		Thread.sleep(800);
		AppHost.server().setSongMillis(600000);
		try {
			// Fetches the same last-played JSON the app loads, as the expected data for the list.
			JSONArray played = new JSONArray(get("http://meta.fm913.example/lastplayed.json?stationId=913fm"));
			openSection(activity, XMainViewController.MENU_LASTPLAYED);
			ListView list = rowsOf(activity, R.id.lastplayed_items);

			// The API's played times are parsed as GMT, while the label's "hh:mmaa" format uses
			// the default zone. With a GMT default zone, "2024-01-05T10:15:00.000" shows as
			// "Played at 10:15AM".
			SimpleDateFormat api = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
			api.setTimeZone(TimeZone.getTimeZone("GMT"));
			// Minus one for the empty footer row at the end of the list.
			assertEquals(played.length(), list.getAdapter().getCount() - 1);
			for (int i = 0; i < played.length(); i++) {
				View row = list.getAdapter().getView(i, null, list);
				String playedtime = played.getJSONObject(i).getString("playedtime");
				assertEquals(played.getJSONObject(i).getJSONObject("song").getString("track"), text(row, R.id.lastplayed__lbl_title));
				assertEquals("Played at " + new SimpleDateFormat("hh:mmaa").format(api.parse(playedtime)), text(row, R.id.lastplayed__lbl_playedtime));
				// A plain string comparison orders these times correctly because every value has
				// the same fixed-width layout. Each row must be earlier than the row above it, so
				// the list runs newest first.
				if (i > 0)
					assertTrue(playedtime.compareTo(played.getJSONObject(i - 1).getString("playedtime")) < 0);
			}

			// Row 1 rather than row 0 shows that the tapped position, not just the first song,
			// picks the song info.
			tapRow(list, 1);
			assertEquals(played.getJSONObject(1).getJSONObject("song").getString("track"), text(activity.getWindow().getDecorView(), R.id.info__lbl_metaTrackTitle));
		} finally {
			// Puts the playlist back to 30000 ms a song, so the 600000 ms hold does not carry into
			// later tests.
			AppHost.server().setSongMillis(30000);
		}
	}

	@Test
	public void lastPlayedServerErrorShowsTheLoadingError() throws Exception {
		// Binding port 0 takes a free port, and closing the socket leaves nothing listening there,
		// so traffic sent to that port is refused.
		XMainActivity activity = launch();
		int deadPort;
		try (ServerSocket s = new ServerSocket(0)) {
			deadPort = s.getLocalPort();
		}
		// The station's servers cannot be reached while the list loads
		System.setProperty("http.proxyPort", String.valueOf(deadPort));
		// The loading label must become visible with the station's loading-error text, where "@@"
		// is replaced by the last-played message.
		try {
			openSection(activity, XMainViewController.MENU_LASTPLAYED);
			TextView lbl = activity.findViewById(R.id.lastplayed__loading).findViewById(R.id.lbl_loading);
			assertTrue(AppHost.waitFor(() -> lbl.getVisibility() == View.VISIBLE, 10000));
			assertEquals(activity.getString(R.string.Web__LoadingError).replace("@@", "Unable to retrieve last played information."),
					lbl.getText().toString());
		} finally {
			AppHost.server();
		}
	}

	/** The list's last row is an empty footer: a tap on it opens nothing (it threw). */
	@Test
	public void tapOnTheEmptyFooterOpensNothing() {
		XMainActivity activity = launch();
		openSection(activity, XMainViewController.MENU_LASTPLAYED);
		ListView lastPlayed = rowsOf(activity, R.id.lastplayed_items);
		// Taps the footer of the last-played list, then the footer of the chart list. With no song
		// info title on screen afterwards, neither tap opened a screen.
		tapRow(lastPlayed, lastPlayed.getAdapter().getCount() - 1);
		openSection(activity, XMainViewController.MENU_CHART);
		ListView chart = rowsOf(activity, R.id.chart_items);
		tapRow(chart, chart.getAdapter().getCount() - 1);
		assertNull(activity.findViewById(R.id.info__lbl_metaTrackTitle));
	}

	/** A played time without milliseconds does not parse: the row leaves the time out (it threw). */
	@Test
	public void playedTimeWithoutMillisecondsIsLeftOut() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// org.json accepts the single-quoted keys and strings. The time lacks the ".SSS" part that
		// the API format expects.
		LastPlayedItem[] items = LastPlayedItem.LoadFromJSON(new JSONArray(
				"[{'playedtime':'2024-01-05T10:15:00','song':{'id':'s1','artist':'The Lanterns','track':'Harbour Lights'}}]"))
				.toArray(new LastPlayedItem[0]);
		// The adapter is built directly with the placeholder cover, so no activity or network is
		// needed to render the row.
		View row = new LastPlayedListAdapter(context, items, R.drawable.common__nocover).getView(0, null, null);
		assertEquals("Harbour Lights", text(row, R.id.lastplayed__lbl_title));
		assertEquals(View.GONE, row.findViewById(R.id.lastplayed__lbl_playedtime).getVisibility());
	}

	// ================ FAVOURITES ================

	@Test
	public void favouriteAddedFromSongInfoAppearsAndRemovedFromItLeaves() {
		XMainActivity activity = launch();
		openSection(activity, XMainViewController.MENU_CHART);
		// The chart's first row opens song info; its title is kept to find the song in the
		// favourites grid.
		tapRow(rowsOf(activity, R.id.chart_items), 0);
		String track = text(activity.getWindow().getDecorView(), R.id.info__lbl_metaTrackTitle);
		// Adds the song shown in song info to the favourites.
		activity.findViewById(R.id.info__btn_addToFavs).performClick();

		openSection(activity, XMainViewController.MENU_FAVORITES);
		GridView grid = activity.findViewById(R.id.grid__content);
		// Exactly one cell means the grid held no favourites before this test added one.
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(track, text(grid.getAdapter().getView(0, null, grid), R.id.grid__lbl_title));
		assertEquals(View.GONE, activity.findViewById(R.id.favorites_gallery__lbl_empty).getVisibility());

		// Opening the favourite and tapping the same button again removes it. The song info screen
		// then closes, and the grid becomes empty with its empty label shown.
		grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
		activity.findViewById(R.id.info__btn_addToFavs).performClick();
		assertNull(activity.findViewById(R.id.info__lbl_metaTrackTitle));
		assertEquals(0, grid.getAdapter().getCount());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.favorites_gallery__lbl_empty).getVisibility());
	}

	/** A cover still downloading when the favourites open shows once it arrives, without a refresh. */
	@Test
	public void favouritesShowACoverOnceItsDownloadEnds() {
		XMainActivity activity = launch();
		Map<String, String> song = new HashMap<String, String>();
		song.put("song-id", "s3");
		song.put("artist", "Northbound");
		song.put("title", "Kite Season");
		song.put("cover-url", "http://img.fm913.example/charts/top.png");
		// Stores a favourite with a cover URL before the grid opens, so the cover download can
		// still be under way when the grid first draws.
		RadioactivePrefs.shared().addSongToFavorites("913fm", new MusicMeta(song), null, true);

		openSection(activity, XMainViewController.MENU_FAVORITES);
		GridView grid = activity.findViewById(R.id.grid__content);
		FavoritesGalleryListAdapter adapter = (FavoritesGalleryListAdapter) grid.getAdapter();
		// Waits for the cell to be laid out, because the image check reads the grid's child views,
		// not a freshly built row.
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 1, 5000));
		// Compares bitmaps by identity: the cell must stop showing the adapter's placeholder
		// bitmap without the grid being reopened.
		assertTrue(AppHost.waitFor(() -> ((BitmapDrawable) ((ImageView) grid.getChildAt(0).findViewById(R.id.grid__img)).getDrawable())
				.getBitmap() != adapter.defaultThumbnail, 10000));
	}

	// ================ TOP CHART ================

	@Test
	public void topChartShowsTheConfigsSongsInOrderAndOpensSongInfo() throws Exception {
		XMainActivity activity = launch();
		// The chart rows must come from the shared config's "charts" array, in the same order.
		JSONArray charts = RadioactivePrefs.shared().config.getJSONArray("charts");
		openSection(activity, XMainViewController.MENU_CHART);
		ListView list = rowsOf(activity, R.id.chart_items);

		// Minus one for the chart's footer row.
		assertEquals(charts.length(), list.getAdapter().getCount() - 1);
		for (int i = 0; i < charts.length(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(charts.getJSONObject(i).getJSONObject("song").getString("track"), text(row, R.id.chart__lbl_title));
			// Ranks count from one, so index 0 shows "#1" and index 2 shows "#3".
			assertEquals("#" + (i + 1), text(row, R.id.chart__lbl_rank));
		}

		tapRow(list, 1);
		// Tapping row 1 must show that entry's artist in song info.
		assertEquals(charts.getJSONObject(1).getJSONObject("song").getString("artist"), text(activity.getWindow().getDecorView(), R.id.info__lbl_metaArtistName));
	}

	// ================ ALARM AND SLEEP ================

	private static void setPicker(XMainActivity activity, int pickerId, int hour, int minute) {
		// setHour and setMinute take a 24-hour value whatever mode the picker shows.
		TimePicker picker = activity.findViewById(pickerId);
		picker.setHour(hour);
		picker.setMinute(minute);
	}

	/**
	 * Setting 7:05 shows "7:05AM" in the label. It schedules the next 7:05 in the local calendar,
	 * later than now, and stores the same trigger milliseconds under key_alarm_time.
	 */
	@Test
	public void alarmSetStoresAndSchedulesItAndItsFiringStartsTheStation() {
		XMainActivity activity = launch();
		openSection(activity, XMainViewController.MENU_ALARM);
		setPicker(activity, R.id.alarm_picker, 7, 5);
		activity.findViewById(R.id.alarm_btn_set).performClick();

		// The label text is the alarm_timer_set string with "<TIME>" replaced.
		assertEquals(activity.getString(R.string.alarm_timer_set).replace("<TIME>", "7:05AM"), text(activity.getWindow().getDecorView(), R.id.alarm_lbl));
		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Calendar at = Calendar.getInstance();
		at.setTimeInMillis(alarm.getTriggerAtMs());
		assertEquals(7, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(5, at.get(Calendar.MINUTE));
		// Whether 7:05 falls today or tomorrow, the trigger must be in the future.
		assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis());
		assertEquals(alarm.getTriggerAtMs(), RadioactivePrefs.shared().getPrefsInt("key_alarm_time", 0L));

		// At its time the alarm opens the app, which plays the station
		activity.service.doStopPlayback();
		// Playback must be stopped first, so that only the alarm can explain playback starting
		// again.
		assertTrue(AppHost.waitFor(() -> !activity.service.audioStatus.isPlaybackStarted(), 5000));
		// Firing the shadowed alarm sends its pending intent; idling the main looper lets the app
		// handle it and start the activity.
		alarms.fireAlarm(alarm);
		shadowOf(Looper.getMainLooper()).idle();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(XMainActivity.class.getName(), opened.getComponent().getClassName());
		// Delivers the started intent to the existing activity, whose service must then resume the
		// station.
		controller.newIntent(opened);
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 10000));
	}

	/** Reset cancels the alarm: nothing scheduled or stored, and the rebuilt screen shows none (it still did). */
	@Test
	public void alarmResetCancelsIt() {
		// Set and then reset must leave no scheduled alarm, zero under key_alarm_time, and an
		// empty label when the alarm section is opened again.
		XMainActivity activity = launch();
		openSection(activity, XMainViewController.MENU_ALARM);
		setPicker(activity, R.id.alarm_picker, 6, 30);
		activity.findViewById(R.id.alarm_btn_set).performClick();
		activity.findViewById(R.id.alarm_btn_reset).performClick();

		ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0L, RadioactivePrefs.shared().getPrefsInt("key_alarm_time", 0L));
		openSection(activity, XMainViewController.MENU_ALARM);
		// The section is opened again so the label comes from a rebuilt screen, not from the one
		// the reset button updated.
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.alarm_lbl));
	}

	/**
	 * The picker starts at 0:00, which is refused with a toast and leaves the label empty. 0:01
	 * then gives a 60-second timer.
	 */
	@Test
	public void sleepTimerStopsPlaybackAfterItsTimeAndClearsItsLabel() {
		XMainActivity activity = launch();
		openSection(activity, XMainViewController.MENU_ALARM);
		// The sleep tab must show its content before its picker and buttons are used.
		activity.findViewById(R.id.alarm_sleep_sleep).performClick();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.sleep__content_layout).getVisibility());

		// 0:00 is refused
		activity.findViewById(R.id.sleep_btn_set).performClick();
		assertEquals("Time cannot be 0", ShadowToast.getTextOfLatestToast());
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.sleep_lbl));

		setPicker(activity, R.id.sleep_picker, 0, 1);
		activity.findViewById(R.id.sleep_btn_set).performClick();
		assertTrue(text(activity.getWindow().getDecorView(), R.id.sleep_lbl).startsWith("Playback stops at "));
		// After 58 simulated seconds, 2 seconds before the timer, the station still plays. Three
		// more seconds reach 61, past the 60-second mark, and playback must stop.
		idle(58);
		assertTrue(activity.service.audioStatus.isPlaybackStarted());
		idle(3);
		assertTrue(AppHost.waitFor(() -> !activity.service.audioStatus.isPlaybackStarted(), 5000));
		openSection(activity, XMainViewController.MENU_ALARM);
		// Reopening the section shows the sleep label cleared once the timer has fired.
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.sleep_lbl));
	}

	@Test
	public void sleepTimerResetKeepsPlaying() {
		// A reset right after setting must clear the label. Idling 61 seconds, past the one-minute
		// timer, must leave playback running.
		XMainActivity activity = launch();
		openSection(activity, XMainViewController.MENU_ALARM);
		activity.findViewById(R.id.alarm_sleep_sleep).performClick();
		setPicker(activity, R.id.sleep_picker, 0, 1);
		activity.findViewById(R.id.sleep_btn_set).performClick();
		activity.findViewById(R.id.sleep_btn_reset).performClick();
		assertEquals("", text(activity.getWindow().getDecorView(), R.id.sleep_lbl));
		idle(61);
		assertTrue(activity.service.audioStatus.isPlaybackStarted());
	}
}
