/*
 * Drives the launched app under Robolectric through AppHost and checks its ads: splash, audio and
 * banner ads given as the ads config gives them, the stream ad overlay driven by ICY metadata,
 * clicks on the video ad slot, and what reaches the analytics delegates. Most tests launch
 * XMainActivity, hand it an ads document, then poll with AppHost.waitFor, which runs the main
 * looper while downloads and the stream go on in other threads. The manager tests build an
 * AdsManager from bundled-image ads and check how it picks the next ad. The stub server is shared
 * by the whole JVM, so a test that changes it restores it.
 */
package net.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewRootImpl;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.vallavio.ads.Ad;
import sg.vallavio.ads.AdsManager;
import sg.vallavio.ads.AdsRotator;
import sg.vallavio.adswizz.Adswizz;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.adswizz.AdswizzProcessor;
import sg.vallavio.analytics.Analytics;
import sg.vallavio.analytics.NetRatings;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.AudioCoreEventsManager;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.views.controllers.common.MainViewController;
import views.web.WebViewController;

/**
 * Ads, AdsWizz and analytics: ads documents as the ads config gives them, the station's AdsWizz zones
 * and stream metadata, the launch video request, and the analytics delegates.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * Files the stub server serves; giveAds waits until each is in the download cache.
	 */
	private static final String BANNER = "http://img.fm913.example/ads/banner.png";
	private static final String LOGO = "http://img.fm913.example/logo.png";
	private static final String JINGLE = "http://media.fm913.example/podcasts/morning-ep1.mp3";
	// What the BASS player hands to the processor during the playlist's ad break (here 5 s long)
	private static final String AD_META = "StreamTitle='Advertisement';adw_ad='true';durationMilliseconds='5000';"
			+ "insertionType='midroll';metadata='adswizzContext=sponsor1';";

	/**
	 * Returns only once the station plays, so each test starts from a playing app; a launch that
	 * takes longer than 20 s fails the test.
	 */
	private static XMainActivity launch() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 20000));
		return activity;
	}

	/**
	 * Tells the screen's window it shows, as the window manager does on a device (Robolectric leaves
	 * it invisible), so ads that play only on a shown screen can play.
	 */
	private static XMainActivity visible(XMainActivity activity) {
		((ViewRootImpl) activity.getWindow().getDecorView().getParent()).dispatchAppVisibility(true);
		// Waits on the splash view because it sits in the activity's window. The result is not
		// asserted here.
		AppHost.waitFor(() -> activity.splashAdView.getWindowVisibility() == View.VISIBLE, 5000);
		return activity;
	}

	/** Gives the ads document as the ads config does, and waits for its files to download. */
	private static void giveAds(XMainActivity activity, String ads, String... urls) throws Exception {
		// The ads document goes under an 'ads' key, as in the config. Each URL is then polled in
		// the cache folder for up to 10 s.
		activity.updateAdsManagerFromConfig(new JSONObject("{'ads':" + ads + "}"), false);
		for (String url : urls)
			assertTrue(AppHost.waitFor(() -> new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url)).exists(), 10000));
	}

	/** Whether a visible view of the app's layout is drawn after it (a later sibling of it or of a parent). */
	private static boolean covered(View view) {
		// Walks from the view up to the content frame, checking at each level the siblings that
		// come after the child. Example: a splash at index 2 of a frame whose child at index 3 is
		// visible gives true.
		for (View child = view; child.getId() != android.R.id.content; child = (View) child.getParent()) {
			ViewGroup parent = (ViewGroup) child.getParent();
			for (int i = parent.indexOfChild(child) + 1; i < parent.getChildCount(); i++)
				if (parent.getChildAt(i).getVisibility() == View.VISIBLE)
					return true;
		}
		// The content frame was reached with nothing visible after the path.
		return false;
	}

	/**
	 * A single ACTION_DOWN at (1,1), with down time and event time both now. The splash test
	 * expects this alone, without an ACTION_UP, to act as a tap.
	 */
	private static void tap(View view) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void splashImageAdShowsAtLaunchThenTheMainScreenAndATapDials() throws Exception {
		// This launch only stores the two splash ads and downloads their files; they show from the
		// next launch.
		XMainActivity first = launch();
		giveAds(first, "{'splash':[{'type':'image','file':{'url':'" + BANNER + "'},'durationSeconds':3},"
				+ "{'type':'image','file':{'url':'" + LOGO + "'},'clickthruUrl':'http://report.fm913.example/click?id=2&link=tel%3A63331913'}]}",
				BANNER, LOGO);

		// The splash must be shown on top with a bitmap. Within 20 s it must be gone, with the
		// main screen shown and the station playing.
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		ImageView splash = activity.splashAdView;
		assertEquals(View.VISIBLE, splash.getVisibility());
		assertFalse("drawn under another view", covered(splash));
		assertTrue(splash.getDrawable() instanceof BitmapDrawable);
		assertTrue(AppHost.waitFor(() -> splash.getVisibility() == View.GONE && activity.view_main.getVisibility() == View.VISIBLE
				&& activity.service.audioStatus.isPlaybackStarted(), 20000));

		// next launch, the other splash (played less recently): a tap opens the dialer and ends it
		XMainActivity tapped = AppHost.launchWithoutLoginPrompt().get();
		tap(tapped.splashAdView);
		// Other activities may have been started before the dialer, so started intents are read
		// until a dial action or none is left.
		Intent dial = shadowOf(tapped).getNextStartedActivity();
		while (dial != null && !Intent.ACTION_DIAL.equals(dial.getAction()))
			dial = shadowOf(tapped).getNextStartedActivity();
		assertNotNull(dial);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The tel: data is the decoded link parameter of the click-through URL.
		assertEquals("tel:63331913", dial.getDataString());
		assertEquals(View.GONE, tapped.splashAdView.getVisibility());
	}

	@Test
	public void audioAdPlaysBeforeTheStationStarts() throws Exception {
		XMainActivity activity = launch();
		giveAds(activity, "{'audio':[{'type':'audio','file':{'url':'" + JINGLE + "'}}]}", JINGLE);
		// Stopped first so the next press of play has to pass through the audio ad.
		activity.service.doStopPlayback();
		assertTrue(AppHost.waitFor(() -> !activity.service.audioStatus.isPlaybackStarted(), 10000));

		// Pressing play starts the ad's player, and the station must still be stopped about a
		// second later.
		activity.findViewById(R.id.player__btn_play).performClick();
		assertNotNull(activity.specialPlayingMedia__audioPlayer);
		assertTrue(AppHost.waitFor(() -> activity.specialPlayingMedia__audioPlayer.isPlaying(), 5000));
		AppHost.waitFor(() -> false, 1000);
		assertFalse(activity.service.audioStatus.isPlaybackStarted());

		// Ends the ad as MediaPlayer would on completion; only then does the station start.
		shadowOf(activity.specialPlayingMedia__audioPlayer).invokeCompletionListener();
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 20000));
	}

	@Test
	public void bannerShowsTheNextImageAdThenTheDefaultImageAndOpensTheLinkInTheApp() throws Exception {
		XMainActivity activity = visible(launch());
		ImageView banner = (ImageView) activity.findViewById(R.id.ads__img_banner);
		Drawable defaultImage = ((XMainViewController) activity.view_main).bannerRotator.getDefaultImage();
		// Before any banner ad is given, the banner shows the rotator's default image.
		assertSame(defaultImage, banner.getDrawable());

		giveAds(activity, "{'banner':[{'type':'image','file':{'url':'" + BANNER + "'},'durationSeconds':2,'frequencySeconds':600,"
				+ "'clickthruUrl':'http://www.fm913.example/sponsor.html'}]}", BANNER);
		// The downloaded ad replaces the default image within 10 s.
		assertTrue(AppHost.waitFor(() -> banner.getDrawable() != defaultImage, 10000));

		// The click-through opens in the app's own web controller on the stack; popping it returns
		// to the main screen.
		banner.performClick();
		assertTrue(((XMainViewController) activity.view_main).view_stackable.getTopController() instanceof WebViewController);
		activity.popViewFromStack();

		// shown for 2 s, then not again for 10 min: the default image
		assertTrue(AppHost.waitFor(() -> banner.getDrawable() == defaultImage, 10000));
	}

	@Test
	public void adswizzZonesAreStoredAndStreamMetadataShowsTheBannerUntilItsDurationOrClose() throws Exception {
		XMainActivity first = launch();
		// The zones of station 913fm are stored in prefs after a launch; the ids checked below are
		// the stub server's.
		assertTrue(AppHost.waitFor(() -> first.getAdswizzInfoFromPrefs("913fm") != null, 10000));
		Adswizz zones = first.getAdswizzInfoFromPrefs("913fm");
		assertEquals(401, zones.getSongCompanionZoneId());
		assertEquals(15000, zones.getSongCompanionDuration());

		// the next start enables the stream's ad parsing with the stored zones; the song on air stays
		AppHost.server().setSongMillis(600000);
		try {
			adswizzBannerFromTheStream(launch());
		} finally {
			AppHost.server().setSongMillis(30000);
		}
	}

	private static void adswizzBannerFromTheStream(XMainActivity activity) {
		// Parsing is given the current reporting code, so the test waits for the song's meta
		// first.
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.getCurrentMeta() != null, 10000));
		View overlay = activity.findViewById(R.id.main__view_adswizz);
		TextView text = (TextView) activity.findViewById(R.id.adswizz__lbl_text);
		Handler handler = new Handler(Looper.getMainLooper());

		// AD_META carries the ad flag and an insertion type, so it parses as an ad. The overlay
		// text comes from the companion ad the stub returns for the stored zone.
		assertTrue(AdswizzProcessor.parseIcyMeta(AD_META, AudioCoreEventsManager.getCurrentReportingCode(), handler));
		assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 10000));
		assertEquals("Fresh juice at Kopi Corner, two for one", text.getText().toString());
		// The close button hides the overlay before its 5 s duration is up.
		activity.findViewById(R.id.adswizz__btn_close).performClick();
		assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.GONE, 5000));

		// The same metadata shows the overlay again, so closing it does not block later ads.
		AdswizzProcessor.parseIcyMeta(AD_META, AudioCoreEventsManager.getCurrentReportingCode(), handler);
		assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 10000));
		// After about a second of real time the overlay is still shown; it then hides by itself
		// once its duration passes.
		AppHost.waitFor(() -> false, 1000);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.GONE, 5000));

		// a new song, as the player reports it, takes the banner away at once
		AdswizzProcessor.parseIcyMeta(AD_META, AudioCoreEventsManager.getCurrentReportingCode(), handler);
		assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.VISIBLE, 10000));
		// Song metadata with an id, artist and title, as the player reports a new song.
		Map<String, String> song = new HashMap<String, String>();
		song.put("song-id", "s3");
		song.put("artist", "Northbound");
		song.put("title", "Kite Season");
		AudioCoreEventsManager.updateMetaData(AudioCoreEventsManager.getCurrentReportingCode(), new MusicMeta(song));
		assertTrue(AppHost.waitFor(() -> overlay.getVisibility() == View.GONE, 5000));
	}

	@Test
	public void launchVideoRequestThroughPhantomFallsBackToTheRadio() {
		XMainActivity first = launch();
		assertTrue(AppHost.waitFor(() -> first.getAdswizzInfoFromPrefs("913fm") != null, 10000));

		// with the zones stored the launch asks Phantom for the video, which has none
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertNotNull(activity.getAdswizzInfoFromPrefs("913fm"));
		// Both playback and the main screen come up, and the video container stays hidden because
		// no video was returned.
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted()
				&& activity.view_main.getVisibility() == View.VISIBLE, 20000));
		assertEquals(View.GONE, activity.videoViewContainer.getVisibility());
	}

	@Test
	public void aTapOnTheVideoAdSlotIsOneClickAlsoOnAVideoViewGivenLater() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		VideoView video = new VideoView(activity);
		// A rotator for the 'video' slot of station 913fm, given the VideoView when it is built.
		MainViewController.AdsXRotator rotator = activity.view_main.new AdsXRotator("video", "913fm", new String[] { "video" }, null, video, false);
		List<Ad> clicks = new ArrayList<Ad>();
		rotator.getListeners().add(new AdsRotator.IAdsListener() {
			public void ad__changed(Ad ad, View view) {}
			public void ad__clicked(Ad ad) { clicks.add(ad); }
		});
		// Down, move and up at one point must count as one click, not three.
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			video.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		assertEquals(1, clicks.size());

		VideoView later = new VideoView(activity);
		// A view given after construction gets the same click handling.
		rotator.setVideoView(later);
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP })
			later.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
		assertEquals(2, clicks.size());
	}

	/** Counts what reaches the delegates. */
	static class Recorder implements Analytics.Delegate {
		/**
		 * Records only launch, ad, start and stop, so the order checks below stay short.
		 */
		final List<String> events = new ArrayList<String>();

		public void Analytics__reportAppLaunch(android.content.Context context) { events.add("launch"); }
		public void Analytics__reportTimeSpentOnApp(long timeSpent) {}
		public void Analytics__reportAdDisplayed(String ad) { events.add("ad"); }
		public void Analytics__reportStationPlaybackStart(String stationId) { events.add("start"); }
		public void Analytics__reportStationPlaybackError(String stationId) {}
		public void Analytics__reportStationPlaybackStop(String stationId, int seconds) { events.add("stop"); }
		public void Analytics__reportStationAudioStreamStart(String stationId) {}
		public void Analytics__reportStationAudioStreamStop(String stationId, int seconds) {}
		public void Analytics__reportViewOpened(String viewName) {}
		public void Analytics__reportViewOpenedWithMeta(String viewName, String station, String artist, String song) {}
		public void Analytics__reportShareMeta(String method, String station, String artist, String song) {}
		public void Analytics__reportStationContact(String stationId, String method) {}
	}

	@Test
	public void launchPlaybackAndAdDisplayReachEachDelegateOnce() throws Exception {
		RadioactiveApp app = (RadioactiveApp) RuntimeEnvironment.getApplication();
		List<Analytics.Delegate> delegates = app.app__getAnalyticsDelegates();
		Recorder recorder = new Recorder();
		// Added before launch so the launch report reaches it too.
		delegates.add(recorder);

		XMainActivity activity = launch();
		assertEquals(1, Collections.frequency(recorder.events, "launch"));
		activity.service.doStopPlayback();
		assertTrue(AppHost.waitFor(() -> !activity.service.audioStatus.isPlaybackStarted(), 10000));

		// Cleared so the list holds only this play and stop.
		recorder.events.clear();
		activity.findViewById(R.id.player__btn_play).performClick();
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 20000));
		// Lets playback run a little over a second before it stops.
		AppHost.waitFor(() -> false, 1200);
		activity.service.doStopPlayback();
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("stop"), 10000));
		// Exactly one start, then one stop, with nothing repeated.
		assertEquals("[start, stop]", recorder.events.toString());

		// an ad shown in the banner
		giveAds(visible(activity), "{'banner':[{'type':'image','file':{'url':'" + BANNER + "'},'frequencySeconds':600}]}", BANNER);
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("ad"), 15000));
		assertEquals(1, Collections.frequency(recorder.events, "ad"));

		// the screen's start added no delegate a second time
		int netRatings = 0;
		// Counts the delegates of that class; one means each report went to it once.
		for (Analytics.Delegate delegate : delegates)
			if (delegate instanceof NetRatings)
				netRatings++;
		assertEquals(1, netRatings);
	}

	private static AdsManager manager(String ads) throws Exception {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
		// The manager comes from load(), as on a restart, and only then gets the document.
		AdsManager manager = AdsManager.load();
		manager.updateFromConfig(new JSONObject("{'ads':" + ads + "}"));
		return manager;
	}

	private static String bundled(String extra) {
		// extra opens inside the file object and must close it with '}' before adding ad fields.
		// Each entry here has its own fileExtension.
		return "{'type':'image','file':{'resourceId':'ads__img_default'," + extra + "}";
	}

	@Test
	public void nextAdIsTheHighestPriorityThenTheLeastRecentlyPlayed() throws Exception {
		AdsManager manager = manager("{'banner':[" + bundled("'fileExtension':'a'},'priority':1") + ","
				+ bundled("'fileExtension':'b'},'priority':5") + "," + bundled("'fileExtension':'c'},'priority':5") + "]}");
		// Priorities are 1, 5 and 5, so one of the two 5s comes first.
		Ad first = manager.nextPlayableAd("913fm", "banner");
		assertEquals(5, first.priority());
		first.set_played();
		// The 10 ms sleeps give each play its own time, so the least recently played ad is well
		// defined.
		Thread.sleep(10);
		Ad second = manager.nextPlayableAd("913fm", "banner");
		assertEquals(5, second.priority());
		assertFalse(first.equals(second));
		second.set_played();
		Thread.sleep(10);
		// Both 5s have now played, and the first earlier, so it is picked again over the 1.
		assertEquals(first, manager.nextPlayableAd("913fm", "banner"));
	}

	@Test
	public void nextAdSkipsAdsOfOtherStationsHoursAndCategoriesAndAdsPlayedTooRecently() throws Exception {
		// The hour two hours from now in GMT, as hhmm. At 13:xx this gives 1500, so ad b runs 1500
		// to 1559 and is out of hours now; at 22:xx the % 24 wraps it to 0.
		int later = (Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) + 2) % 24 * 100;
		AdsManager manager = manager("{'banner':[" + bundled("'fileExtension':'a'},'priority':9,'stationId':'otherfm'") + ","
				+ bundled("'fileExtension':'b'},'priority':8,'startTime':" + later + ",'endTime':" + (later + 59)) + ","
				+ bundled("'fileExtension':'c'},'priority':7,'frequencySeconds':600") + ","
				+ bundled("'fileExtension':'d'},'priority':1,'stationId':'913fm'") + "],"
				+ "'splash':[" + bundled("'fileExtension':'e'},'priority':10") + "]}");
		// Ad a belongs to another station and b is out of hours, so c (priority 7) wins. The
		// splash ad with priority 10 is in another category.
		Ad recent = manager.nextPlayableAd("913fm", "banner");
		assertEquals(7, recent.priority());
		recent.set_played();
		// Ad c played within its 600 s, so d, the station's own ad, comes next.
		assertEquals(1, manager.nextPlayableAd("913fm", "banner").priority());
		// With no station, no ad is returned.
		assertNull(manager.nextPlayableAd(null, "banner"));
	}

	@Test
	public void storedAdsComeBackWithTheirHoursAndStatsAndUnlistedAdsLoseTheirFiles() throws Exception {
		// The second ad points to this file by path.
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "old-ad.png");
		file.createNewFile();
		String kept = bundled("'fileExtension':'a'},'startTime':0,'endTime':2359");
		AdsManager manager = manager("{'banner':[" + kept + ",{'type':'image','file':{'filePath':'" + file.getPath() + "'}}]}");
		manager.nextPlayableAd("913fm", "banner").set_played();
		manager.updateFromConfig(new JSONObject("{'ads':{'banner':[" + kept + "]}}"));
		// An update that no longer lists that ad deletes its file.
		assertFalse(file.exists());

		// the next start of the app reads the ads back from where they were stored
		Ad reloaded = AdsManager.load().nextPlayableAd("913fm", "banner");
		// A fresh load reads back the kept ad with its end hour and its one play.
		assertEquals(2359, reloaded.toJSON().getInt("endTime"));
		assertEquals(1, reloaded.numTimePlayed());
	}

	@Test
	public void streamMetadataWithoutInsertionTypeIsNoAd() {
		// Turns parsing on with an ad server base and four zone ids.
		AdswizzProcessor.enableParsing("http://adserver.fm913.example/www/delivery/afr.php?zoneid=", 101, 102, 201, 202);
		// The ad flag and context are there but no insertionType, so the metadata is not taken as
		// an ad.
		assertFalse(AdswizzProcessor.parseIcyMeta("StreamTitle='Advertisement';adw_ad='true';metadata='adswizzContext=sponsor1';",
				AudioCoreEventsManager.getCurrentReportingCode(), new Handler(Looper.getMainLooper())));
	}

	@Test
	public void flashCompanionAdGivesTheLinksAddressAsItsClickThrough() throws Exception {
		AdswizzParserResult result = new AdswizzParserResult();
		// Flash object markup with a link inside; the anchor's href becomes the click-through.
		AdswizzProcessor.processHttpResult("<object type=\"application/x-shockwave-flash\" data=\"http://img.fm913.example/ads/companion.swf\" width=\"300\">"
				+ " <a href=\"http://www.fm913.example/sponsor.html\" target=\"_blank\">Kopi Corner</a></object>", result, null);
		assertEquals("http://www.fm913.example/sponsor.html", result.toJSON().getString("clickThroughUrl"));
	}
}
