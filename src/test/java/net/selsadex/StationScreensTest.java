/*
 * Robolectric tests of the station list, song info votes and favourites, sharing, the contact
 * buttons, the More pages and the song info video button, all run against the stub server's config
 * and songs. launch stores the activity in a field that every helper uses; open taps the menu
 * button and a section's row, and returns the controller on top of the view stack. top, click, key
 * and back each idle the main looper, so posted work has run before the next assertion. songAfter
 * slows the playlist to keep a song on air, and the @After method restores the normal pace.
 */
package net.selsadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.selsadex.common.MenuItem;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.contact.ContactViewController;
import sg.vallavio.views.controllers.share.ShareViewController;
import sg.vallavio.views.controllers.stationselector.StationItem;
import sg.vallavio.views.controllers.stationselector.StationsSelectorViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import views.song.XSongInfoViewController;
import views.web.WebContentViewController;

/**
 * The stations, song info, share, contact and More screens, each opened from the main screen's menu
 * with the config and songs of stubs/server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
	/**
	 * Set by launch at the start of each test and read by every non-static helper.
	 */
	private XMainActivity activity;

	@After
	public void playlistAtItsPace() {
		// Runs after each test, because songAfter leaves songs at 600000 ms, which would hold a
		// song still in later tests.
		AppHost.server().setSongMillis(30000);
	}

	@Test
	public void stationsListTheConfigStationAndChoosingItPlaysIt() {
		// Waits up to 60000 ms for the play button to be enabled again, then taps it to stop the
		// station, so that choosing a station can be seen restarting playback.
		launch();
		// Stopped with the play button, once it is ready again
		assertTrue(AppHost.waitFor(() -> activity.findViewById(R.id.player__btn_play).isEnabled(), 60000));
		click(activity.findViewById(R.id.player__btn_play));
		assertTrue(AppHost.waitFor(() -> !activity.service.audioStatus.isPlaybackStarted(), 5000));

		// The list pops up over the main screen; its close and back hide it
		open(XMainViewController.MENU_STATIONS);
		// The stations screen opens as the main controller's popup rather than on the view stack.
		// It is hidden, not removed, by close and by back, so the same instance is reused.
		RadioactiveViewController stations = activity.view_main.opened_popup;
		assertTrue(stations.controllerView.isShown());
		click(stations.findViewById(R.id.titlebar__btn_close));
		assertFalse(stations.controllerView.isShown());
		open(XMainViewController.MENU_STATIONS);
		back();
		assertFalse(stations.controllerView.isShown());
		open(XMainViewController.MENU_STATIONS);
		ListView list = (ListView) stations.findViewById(R.id.stations__list);
		// The config lists a single station.
		assertEquals(1, list.getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("91.3 FM", ((TextView) row.findViewById(R.id.stations__lbl_title)).getText().toString());
		// A station can be chosen once its theme is ready
		assertTrue(AppHost.waitFor(() -> list.getAdapter().getView(0, null, list).findViewById(R.id.stations__img_select).isEnabled(), 5000));
		// Clicks with the row built before the wait; choosing the station must hide the popup and
		// restart playback.
		list.performItemClick(row, 0, 0);
		assertFalse(stations.controllerView.isShown());
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 10000));

		// On a layout without the list, the station is still found ready
		List<StationItem> items = new ArrayList<StationItem>();
		// Builds the selector on the contact layout, which has no stations list; the item must
		// still be marked ready.
		items.add(new StationItem("913fm", "91.3 FM", "", "913fm", null, null, false));
		new StationsSelectorViewController(activity, LayoutInflater.from(activity).inflate(R.layout.contact, null), activity.view_main, null, items);
		assertTrue(items.get(0).getIsReady());
	}

	@Test
	public void songInfoShowsTheLyricsVotesOncePerSongAndAddsToFavourites() throws Exception {
		launch();
		MusicMeta song = songAfter("");
		RadioactiveViewController info = open(XMainViewController.MENU_SONGINFO);
		assertEquals(song.title, text(info, R.id.info__lbl_metaTrackTitle));
		assertEquals(song.lyrics.isEmpty() ? activity.getString(R.string.Meta__LyricsNotAvailable) : song.lyrics, text(info, R.id.info__txt_metaLyrics));

		// The device's earlier vote on the song is -1; the vote up makes it +1
		int[] before = vote(RadioactiveApp.DEVICE_ID, song.songId, -1);
		// vote first records this device's -1 at the server and returns the counts after it.
		// Voting up turns that -1 into +1, so the score rises by 2 without a new vote. The probe
		// device's -1 then adds one vote and takes one point: from {5, 3} the result is {6, 4}.
		click(info.findViewById(R.id.info__btn_vote_up));
		assertTrue(AppHost.waitFor(() -> text("Player__Voted").equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertArrayEquals(new int[] { before[0] + 1, before[1] + 2 - 1 }, vote("probe7a", song.songId, -1));
		// Once either button has voted, the other is disabled for that song.
		assertFalse(info.findViewById(R.id.info__btn_vote_down).isEnabled());

		click(info.findViewById(R.id.info__btn_addToFavs));
		assertTrue(RadioactivePrefs.shared().isFavoriteSong(song.songId));
		// Toast texts come from the theme by key.
		assertEquals(text("Player__SongAdded"), ShadowToast.getTextOfLatestToast());

		// Opened again (from the cover), the song stays voted; the next song can be voted down
		back();
		// Song info reopened from the album cover must still have vote up disabled for the same
		// song.
		click(activity.findViewById(R.id.player__img_albumCover));
		assertFalse(top().findViewById(R.id.info__btn_vote_up).isEnabled());
		back();
		MusicMeta next = songAfter(song.songId);
		info = open(XMainViewController.MENU_SONGINFO);
		// The mirror case: the device's earlier +1 becomes -1, so the score drops by 2, and the
		// probe's +1 adds a vote and a point back.
		before = vote(RadioactiveApp.DEVICE_ID, next.songId, 1);
		click(info.findViewById(R.id.info__btn_vote_down));
		// lastSongVoted holding the song id shows that the app handled the vote before the
		// server's counts are read.
		assertTrue(AppHost.waitFor(() -> next.songId.equals(activity.lastSongVoted), 10000));
		assertArrayEquals(new int[] { before[0] + 1, before[1] - 2 + 1 }, vote("probe7a", next.songId, 1));
	}

	@Test
	public void shareMailsTheSongAndTheSignInsRefuse() {
		launch();
		MusicMeta song = songAfter("");
		// The share button sits on song info, and the share screen it opens goes on top of the
		// stack.
		click(open(XMainViewController.MENU_SONGINFO).findViewById(R.id.info__btn_share));
		RadioactiveViewController share = top();
		assertTrue(share instanceof ShareViewController);
		assertEquals("- " + song.title + " -", text(share, R.id.lbl_shareTrackTitle));

		click(share.findViewById(R.id.btn_share_email));
		// The email button must start an ACTION_SEND whose subject names the song, the artist and
		// the station's title.
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(song.title + " by " + song.artist + " on 91.3 FM", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(song.title + " by " + song.artist));

		click(share.findViewById(R.id.btn_share_facebook));
		// The Facebook button ends with the sign-in-cancelled toast, since no sign-in takes place
		// under the test runner.
		assertTrue(ShadowToast.showedToast(text("Share__msg_FBLogInCancel")));

		click(share.findViewById(R.id.btn_share_twitter));
		AlertDialog post = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// The Twitter dialog's edit box is filled with the song title; posting it ends with the
		// authorisation-error toast.
		assertTrue(((EditText) shadowOf(post).getView()).getText().toString().contains(song.title));
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(AppHost.waitFor(() -> ShadowToast.showedToast(text("Share__msg_AuthError")), 5000));
	}

	@Test
	public void contactButtonsOpenTheStationsAddressesAndAMissingOneIsHidden() throws Exception {
		launch();
		RadioactiveViewController contact = open(XMainViewController.MENU_CONTACT);
		// The dial URI may carry the plus sign encoded as %2B, so it is decoded before the
		// compare.
		assertEquals("tel:+6562913913", started(contact, R.id.btn_contact_call, Intent.ACTION_DIAL).getData().toString().replace("%2B", "+"));
		assertEquals("sms:+6591391300", started(contact, R.id.btn_contact_sms, Intent.ACTION_VIEW).getData().toString());
		assertArrayEquals(new String[] { "studio@fm913.example" },
				started(contact, R.id.btn_contact_email, Intent.ACTION_SEND).getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("http://www.fm913.example/index.html", started(contact, R.id.btn_contact_website, Intent.ACTION_VIEW).getDataString());
		assertEquals("http://www.fm913.example/facebook.html", started(contact, R.id.btn_contact_facebook, Intent.ACTION_VIEW).getDataString());
		assertEquals("http://www.fm913.example/twitter.html", started(contact, R.id.btn_contact_twitter, Intent.ACTION_VIEW).getDataString());

		// Copies the station JSON through its string form, so that removing "sms" leaves the
		// shared config untouched.
		JSONObject json = new JSONObject(RadioactivePrefs.shared().config.getJSONObject("station").toString());
		json.remove("sms");
		View view = LayoutInflater.from(activity).inflate(R.layout.contact, null);
		// A controller built from a station with no sms entry must hide only the SMS button; the
		// call button stays visible.
		new ContactViewController(activity, view, activity.view_main, null, MusicStation.LoadFromJSON(json));
		assertEquals(View.GONE, view.findViewById(R.id.btn_contact_sms).getVisibility());
		assertEquals(View.VISIBLE, view.findViewById(R.id.btn_contact_call).getVisibility());
	}

	@Test
	public void moreListsTheConfigSectionsAndOpensTheirPagesWithHistory() {
		launch();
		RadioactiveViewController more = open(XMainViewController.MENU_MORE);
		ListView list = (ListView) more.findViewById(R.id.more__menu_options);
		// The config's More list has three rows, compared by title in order.
		assertEquals(3, list.getCount());
		String[] titles = new String[3];
		for (int i = 0; i < 3; i++)
			titles[i] = ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.more__lbl_title)).getText().toString();
		assertArrayEquals(new String[] { "The station", "About us", "Help" }, titles);

		// A null view is enough for the list's click handling; position 1 opens the "About us"
		// page, whose URL carries the device id as d.
		list.performItemClick(null, 1, 1);
		assertTrue(top() instanceof WebContentViewController);
		WebView web = (WebView) top().findViewById(R.id.common_view_web);
		assertEquals("http://www.fm913.example/about.html?d=" + RadioactiveApp.DEVICE_ID, shadowOf(web).getLastLoadedUrl());
		// The page's progress reaches the screen: done, its loading view goes
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
		// Progress 100 must empty the loading container.
		assertEquals(0, ((ViewGroup) top().findViewById(R.id.common_view_loading)).getChildCount());

		// A link followed in the page; back returns to the page before it, then to More
		assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.fm913.example/faq.html"));
		// Two history entries make goBack possible, so the first back must go back inside the web
		// view rather than close the screen.
		shadowOf(web).pushEntryToHistory(shadowOf(web).getLastLoadedUrl());
		shadowOf(web).pushEntryToHistory("http://www.fm913.example/faq.html");
		back();
		assertEquals(1, shadowOf(web).getGoBackInvocations());
		assertTrue(top() instanceof WebContentViewController);
		back();
		// The second back, with no history left to use, pops the page and leaves the same More
		// controller on top.
		assertEquals(more, top());

		// With the keys, the row chosen first is the first page's, not the section's header
		assertTrue(list.requestFocus());
		// With the list focused, DPAD_CENTER must open a page, which shows that the key chose a
		// page row and not a header.
		key(list, KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue(top() instanceof WebContentViewController);
	}

	@Test
	public void songInfoVideoButtonStopsTheRadioAndOpensTheClip() {
		launch();
		// Refreshed, a song info whose layout has no video button shows the song on air
		MusicMeta song = songAfter("");
		// Removing the video button from a fresh info layout covers a layout without it; the
		// refresh button must then load the song on air.
		View layout = LayoutInflater.from(activity).inflate(R.layout.info, null);
		View noVideo = layout.findViewById(R.id.info__btn_video);
		((ViewGroup) noVideo.getParent()).removeView(noVideo);
		// The song info starts with an empty MusicMeta and a refresh title bar, so the title shown
		// can only come from the refresh.
		activity.view_main.showView(new XSongInfoViewController(activity, layout, activity.view_main, false, new TitleBar("", "subcont_hdr_songinfo", "",
				"coupon_btn_refresh", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_REFRESH), null, new MusicMeta(new HashMap<String, String>()), false),
				MainViewController.ShowType.STACK_NEW);
		click(top().findViewById(R.id.titlebar__btn_refresh));
		assertEquals(song.title, text(top(), R.id.info__lbl_metaTrackTitle));
		back();

		// A song with a clip URL; its video button must stop the radio and start ACTION_VIEW on
		// that URL.
		Map<String, String> values = new HashMap<String, String>();
		values.put("song-id", "s1");
		values.put("artist", "The Lanterns");
		values.put("title", "Harbour Lights");
		values.put("clip-url", "http://media.fm913.example/clips/s1.3gp");
		activity.view_main.showView(new XSongInfoViewController(activity, LayoutInflater.from(activity).inflate(R.layout.info, null), activity.view_main, false,
				new TitleBar("", "subcont_hdr_songinfo", "", "", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE),
				activity.view_main.audioState.getCurrentStation(), new MusicMeta(values), false), MainViewController.ShowType.STACK_NEW);
		click(top().findViewById(R.id.info__btn_video));
		assertTrue(AppHost.waitFor(() -> !activity.service.audioStatus.isPlaybackStarted(), 5000));
		Intent clip = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, clip.getAction());
		assertEquals("http://media.fm913.example/clips/s1.3gp", clip.getDataString());
	}

	// ================ HELPERS ================

	/** Launches and waits for the station to play, in its theme. */
	private void launch() {
		// Waits up to 20000 ms for playback, the main view controller and the unzipped theme for
		// 913fm, because the helpers read all three.
		activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted() && activity.view_main != null
				&& activity.themesManager.getTheme("913fm") != null && activity.themesManager.getTheme("913fm").isUnzipped(), 20000));
	}

	/** Waits for a song other than the given one on air (ad breaks go by quickly), and keeps it on air. */
	private MusicMeta songAfter(String songId) {
		// Songs change every 1500 ms until one is on air with a non-empty id that differs from
		// songId. The pace then jumps to 600000 ms, so the returned song stays current for the
		// test.
		AppHost.server().setSongMillis(1500);
		// An empty songId passed in matches any song with a non-empty id.
		assertTrue(AppHost.waitFor(() -> {
			MusicMeta meta = activity.view_main.audioState.getCurrentMeta();
			return meta != null && !meta.songId.isEmpty() && !meta.songId.equals(songId);
		}, 20000));
		AppHost.server().setSongMillis(600000);
		return activity.view_main.audioState.getCurrentMeta();
	}

	/** Opens the menu and taps the section's row; returns the screen it opened. */
	private RadioactiveViewController open(String sectionId) {
		// Opens the menu by tapping its button; click requires the button to be shown and enabled.
		click(activity.findViewById(R.id.navigation__btn_menu));
		ListView menu = (ListView) activity.findViewById(R.id.main__list_menu);
		for (int i = 0; i < menu.getCount(); i++) {
			if (sectionId.equals(((MenuItem) menu.getAdapter().getItem(i)).getId()))
				menu.performItemClick(menu.getAdapter().getView(i, null, menu), i, i);
		}
		return top();
	}

	private RadioactiveViewController top() {
		// Idles first so that controllers pushed by posted work are on the stack before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		return activity.view_main.view_stackable.getTopController();
	}

	private void click(View v) {
		// Fails on a hidden or disabled view instead of sending it a click that changes nothing.
		assertTrue(v.isShown() && v.isEnabled());
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void key(View view, int keyCode) {
		// Sends both halves of the key press, because some handlers act on key up.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Calls the activity's onKeyDown directly, so back goes through the activity's own
		// handling of the key.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Intent started(RadioactiveViewController screen, int buttonId, String action) {
		click(screen.findViewById(buttonId));
		// Takes the intent the click started and checks its action before the caller checks its
		// data.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(action, intent.getAction());
		return intent;
	}

	private static String text(RadioactiveViewController screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private String text(String name) {
		// Looks the text up in the theme manager by key; the toast assertions compare against
		// these values.
		return activity.themesManager.getText(name);
	}

	/** A listener's vote at the station's server: {votes, score} of the song after it. */
	private static int[] vote(String deviceId, String songId, int rating) throws Exception {
		// Each call records one vote for the given device and song at the server. The answer's
		// votes and score are returned as a two-element array in that order.
		URL url = new URL("http://apps.vendor.example/listeners.php?a=vote&rating=" + rating + "&songId=" + songId + "&stationId=913fm&deviceId=" + deviceId);
		try (InputStream in = url.openStream()) {
			// Reads the whole answer as UTF-8 and expects a JSON object with integer "votes" and
			// "score" fields.
			JSONObject answer = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
			return new int[] { answer.getInt("votes"), answer.getInt("score") };
		}
	}
}
