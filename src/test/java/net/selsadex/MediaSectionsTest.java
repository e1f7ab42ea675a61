/*
 * Drives the events, photo galleries, programmes, chart groups and podcasts sections under
 * Robolectric with the station server's config and images. launch runs before each test: it starts
 * the main activity, waits for the config, and sets activity and main for the helpers. open taps
 * the menu button and a section row, and top returns the last controller on main's view stack,
 * which is the screen the most recent tap pushed. An image counts as shown when the drawable is
 * the same object the cache manager returns for that URL's file. Several tests delete a cached
 * file to force a later fetch and redraw, and some feed edited copies of the config through
 * onConfigUpdated.
 */
package net.selsadex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.event.EventGalleryViewController;
import sg.vallavio.views.controllers.event.EventViewController;
import sg.vallavio.views.controllers.gallery.GalleryAlbumListViewController;
import sg.vallavio.views.controllers.podcast.PodcastViewController;
import sg.vallavio.views.controllers.podcast.PodcastsFeedViewController;
import sg.vallavio.views.controllers.podcast.PodcastsViewController;
import sg.vallavio.views.controllers.program.PhotoViewController;
import sg.vallavio.views.controllers.program.PhotosViewController;
import sg.vallavio.views.controllers.program.ProgramGalleryViewController;
import sg.vallavio.views.controllers.program.ProgramsViewController;
import sg.vallavio.views.controllers.program.chart.ChartGalleryViewController;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.program.chart.ChartViewController;
import sg.vallavio.views.controllers.title.TitleBar;

/**
 * The events, photo galleries, programmes, chart groups and podcasts sections, opened from the main
 * screen's menu with the station server's config and images.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaSectionsTest {
	/**
	 * Base for the image URLs; shows and cached turn these URLs into cache file names.
	 */
	private static final String IMG = "http://img.fm913.example/";

	private XMainActivity activity;
	private XMainViewController main;

	@Before
	public void launch() {
		activity = AppHost.launchWithoutLoginPrompt().get();
		// The station "913fm" in availableStations is taken as the sign that the config has
		// loaded.
		assertTrue(AppHost.waitFor(() -> activity.view_main != null
				&& RadioactivePrefs.shared().availableStations.containsKey("913fm"), 15000));
		main = (XMainViewController) activity.view_main;
	}

	// ================ EVENTS ================

	@Test
	public void events_listWithThumbnails_tapOpensEventWithPoster() {
		// The thumbnail must already be cached so the rows can draw it as soon as they are built.
		assertTrue("thumbnails fetched on config load", AppHost.waitFor(() -> cached(IMG + "events/e2.png"), 10000));
		EventGalleryViewController events = (EventGalleryViewController) open(XMainViewController.MENU_EVENTS);

		assertEquals("Beach Night Live", text(row(events.list_sections, 0), R.id.title));
		View event = row(events.list_sections, 3);
		assertEquals("Fri 12 Jun, 7am", text(event, R.id.date));
		assertEquals("Raffles Place", text(event, R.id.venue));
		assertTrue(shows(image(event, R.id.thumbnail), IMG + "events/e2.png"));

		// Tapping row 2 pushes the event detail, and its banner is drawn once the cached image is
		// decoded.
		click(events.list_sections, 2);
		EventViewController detail = (EventViewController) top();
		assertEquals("Breakfast with the crew", detail.txt_subtitle.getText().toString());
		assertTrue(AppHost.waitFor(() -> shows(detail.img_banner.getDrawable(), IMG + "events/e2.png"), 10000));
	}

	// ================ PHOTO GALLERIES ================

	@Test
	public void galleries_albumsWithThumbnails_albumOpensGrid_photoOpensPagerAtIt() {
		assertTrue("thumbnails fetched on config load", AppHost.waitFor(() -> cached(IMG + "gallery/p1.png"), 10000));
		ListView albums = ((GalleryAlbumListViewController) open(XMainViewController.MENU_GALLERIES)).list_sections;

		assertEquals("Station photos", text(row(albums, 0), R.id.title));
		assertEquals("Beach Night Live", text(row(albums, 1), R.id.description));
		assertTrue(shows(image(row(albums, 1), R.id.thumbnail), IMG + "gallery/p1.png"));
		assertEquals("In the studio", text(row(albums, 2), R.id.description));

		click(albums, 1);
		GridView grid = (GridView) top().controllerView.findViewById(R.id.grid__content);
		// The grid lays out its children later, so this waits for both photos before tapping.
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 2, 5000));
		// Tapping the second photo opens the pager at index 1, with both photos in its adapter.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		PhotosViewController pager = (PhotosViewController) top();
		assertEquals(1, pager.imgs.getSelectedItemPosition());
		assertEquals("The crowd", text(pager.controllerView, R.id.lbl_gallery_title));
		assertEquals(2, pager.imgs.getAdapter().getCount());
	}

	@Test
	public void galleries_videoOpensItsUrlOutside() {
		ListView albums = ((GalleryAlbumListViewController) open(XMainViewController.MENU_GALLERIES)).list_sections;
		click(albums, 2);
		RadioactiveViewController album = top();
		GridView grid = (GridView) album.controllerView.findViewById(R.id.grid__content);
		// Album row 2 holds a single video.
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 1, 5000));

		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent viewVideo = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, viewVideo.getAction());
		assertEquals("http://media.fm913.example/videos/studio.mp4", viewVideo.getDataString());
		// The video opens through an outside ACTION_VIEW intent, and no screen is pushed onto the
		// stack.
		assertEquals(album, top());
	}

	@Test
	public void galleries_uploadButtonMailsThePickedPictureToTheStation() {
		open(XMainViewController.MENU_GALLERIES);
		// In the galleries section the title bar's left button serves as the upload button.
		View upload = activity.findViewById(R.id.common_btn_left);
		assertEquals(View.VISIBLE, upload.getVisibility());

		upload.performClick();
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri picture = Uri.parse("content://media/external/images/media/7");
		// receiveResult hands the picker's answer back to the activity, as if the user had chosen
		// that content URI.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));

		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] { "studio@fm913.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(picture, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals(activity.getString(R.string.UGC__submitEmailTitle), mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}

	@Test
	public void galleries_configReloadRebuildsTheRows() throws Exception {
		GalleryAlbumListViewController list = (GalleryAlbumListViewController) open(XMainViewController.MENU_GALLERIES);
		assertEquals(3, list.list_sections.getAdapter().getCount());

		JSONObject config = new JSONObject(RadioactivePrefs.shared().config.toString());
		// Adds a group reusing "Station photos"'s albums. A group takes a title row plus one row
		// per album (1 + 2 = 3 here), so the count goes from 3 to 6, with the new title at row 3.
		config.getJSONObject("galleries").put("Listeners' photos", config.getJSONObject("galleries").getJSONArray("Station photos"));
		main.onConfigUpdated(config, false);
		assertEquals(6, list.list_sections.getAdapter().getCount());
		assertEquals("Listeners' photos", text(row(list.list_sections, 3), R.id.title));
	}

	// ================ PROGRAMMES ================

	@Test
	public void programmes_gridOpensEachTemplatesDetail() {
		RadioactiveViewController programs = open(XMainViewController.MENU_PROGRAMS);
		GridView grid = (GridView) programs.controllerView.findViewById(R.id.grid__content);
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 3, 5000));
		assertEquals("The Morning Crew", text(grid.getChildAt(0), R.id.grid__lbl));
		assertEquals("Weekend Countdown", text(grid.getChildAt(2), R.id.grid__lbl));

		// topic of the day
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		View topic = top().controllerView;
		assertEquals("The Morning Crew", text(topic, R.id.program__lbl_title));
		assertEquals("Call in on +6562913913", text(topic, R.id.program__txt_extra_info));
		// Pops the topic page to return to the grid before the next tile.
		main.popViewFromStack();

		// gallery: its photo opens large
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		ListView photos = (ListView) top().controllerView.findViewById(R.id.program__gallery_list);
		click(photos, 0);
		PhotoViewController photo = (PhotoViewController) top();
		assertEquals("On the road", text(photo.controllerView, R.id.lbl_gallery_title));
		// Two pops: first the large photo, then the programme's gallery.
		main.popViewFromStack();
		main.popViewFromStack();

		// chart: ranks with up and down
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		ListView chart = (ListView) top().controllerView.findViewById(R.id.chart_list);
		assertEquals("#1", text(row(chart, 0), R.id.rank));
		assertEquals("Paper Planes", text(row(chart, 0), R.id.title));
		// The ranks' vote icons are compared by the resource they were created from: up for #1,
		// down for #2.
		assertEquals(R.drawable.chart_ico_voteup, shadowOf(image(row(chart, 0), R.id.img_vote_ico)).getCreatedFromResId());
		assertEquals("#2", text(row(chart, 1), R.id.rank));
		assertEquals(R.drawable.chart_ico_votedwn, shadowOf(image(row(chart, 1), R.id.img_vote_ico)).getCreatedFromResId());
	}

	/** Programmes opened in the swiping view: the programme layouts hold no logo gallery (it threw). */
	@Test
	public void programmes_galleryModeOpensTheProgrammeWithoutALogoGallery() {
		// A bare title bar; the controller is built by hand here, not through the menu.
		TitleBar title = new TitleBar("", "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE);
		ProgramGalleryViewController programs = new ProgramGalleryViewController(activity, main, title, null, title, null, true);
		// It gets the current config directly, since opening from the menu is skipped.
		programs.onConfigUpdated(RadioactivePrefs.shared().config, false);
		main.showView(programs, MainViewController.ShowType.STACK_ADD);
		GridView grid = (GridView) programs.controllerView.findViewById(R.id.grid__content);
		assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 3, 5000));

		// Opening the second programme from this view must not throw.
		grid.performItemClick(grid.getChildAt(1), 1, 1);
		assertEquals("Drive Time", text(((ProgramsViewController) top()).controllerView, R.id.program__lbl_title));
	}

	@Test
	public void programmes_theOneOnAirShowsOnTheMainScreen() throws Exception {
		// A config whose Morning Crew is on air all of today, in UTC as the on-air check reads showtimes
		int today = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.DAY_OF_WEEK) - 1;
		JSONObject config = new JSONObject(RadioactivePrefs.shared().config.toString());
		config.getJSONArray("programs").getJSONObject(0)
				.put("showtimes", new JSONArray("[{'day':" + (today == 0 ? 7 : today) + ",'start-time':0,'end-time':2400}]"));
		main.onConfigUpdated(config, false);

		// Advances 30 seconds of looper time so that timed work posted to the main thread runs.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		// The expected text is the label exactly as the app builds it from these showtimes.
		assertEquals("The Morning Crew  8:00 - 8:00", main.lbl_onAir.getText().toString());
		assertTrue(AppHost.waitFor(() -> shows(main.img_onAir.getDrawable(), IMG + "programs/morning.png"), 10000));
	}

	// ================ CHART GROUPS ================

	@Test
	public void chartGroups_groupOpensItsChartWithThumbnails() {
		ListView groups = (ListView) open(XMainViewController.MENU_CHARTGROUPS).controllerView.findViewById(R.id.list_sections);
		assertEquals("The songs our listeners vote for", text(row(groups, 0), R.id.description));
		assertEquals("New songs the crew likes", text(row(groups, 1), R.id.description));
		assertTrue(AppHost.waitFor(() -> shows(image(row(groups, 0), R.id.thumbnail), IMG + "charts/top.png"), 10000));

		// a cover not in the cache when the chart opens is drawn once it arrives
		String cover = IMG + "covers/s1.png";
		AppHost.waitFor(() -> false, 1000); // the launch's own fetches of it end
		// Deleting the cached cover makes the chart open without it, so it has to fetch and redraw
		// it.
		new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(cover)).delete();
		click(groups, 0);
		ListView chart = (ListView) top().controllerView.findViewById(R.id.chart_list);
		assertEquals("Harbour Lights", text(row(chart, 0), R.id.title));
		assertTrue(AppHost.waitFor(() -> shows(image(row(chart, 0), R.id.img), cover), 10000));
		assertEquals("#2", text(row(chart, 1), R.id.rank));
	}

	@Test
	public void chartGroups_tapOnTheDescriptionOfAChartWithoutFlipper() {
		// a chart layout whose description stands outside any flipper
		ChartGalleryViewController groups = (ChartGalleryViewController) open(XMainViewController.MENU_CHARTGROUPS);
		// Inflates a fresh chart layout, moves the description out of the flipper into the
		// flipper's parent, then removes the flipper.
		View layout = LayoutInflater.from(activity).inflate(R.layout.chart, null);
		View flipper = layout.findViewById(R.id.program__flipper_showframe);
		View description = layout.findViewById(R.id.program__txt_description);
		((ViewGroup) flipper).removeView(description);
		((ViewGroup) flipper.getParent()).addView(description);
		((ViewGroup) flipper.getParent()).removeView(flipper);
		// Builds the controller on that edited layout with the first chart group.
		new ChartViewController(activity, layout, main, null, groups.items.get(0));

		// performClick is true only when a listener was set, and its handler must not throw.
		assertTrue(description.performClick());
	}

	// ================ PODCASTS ================

	@Test
	public void podcasts_sectionsFeedByDayAndEpisode_badDateFeedDropped() {
		PodcastsViewController podcasts = (PodcastsViewController) open(XMainViewController.MENU_PODCASTS);
		assertEquals("Podcasts", text(podcasts.controllerView, R.id.titlebar__lbl_title));
		ListView sections = podcasts.getView_sections().list_sections;
		// Two rows: a "Shows" header plus one feed, since the feed with a bad date is dropped.
		assertEquals(2, sections.getAdapter().getCount());
		assertEquals("Shows", text(row(sections, 0), R.id.title));
		assertEquals("The Morning Crew", text(row(sections, 1), R.id.title));

		click(sections, 1);
		ListView episodes = ((PodcastsFeedViewController) top()).list_sections;
		// Episodes are grouped by day, newest first: a date row followed by that day's episodes.
		assertEquals("03/06/2024", text(row(episodes, 0), R.id.title));
		assertEquals("Monday catch-up", text(row(episodes, 1), R.id.title));
		assertEquals("31/05/2024", text(row(episodes, 2), R.id.title));
		assertEquals("Friday wrap", text(row(episodes, 3), R.id.title));

		click(episodes, 3);
		View episode = top().controllerView;
		assertEquals("Friday wrap", text(episode, R.id.lbl_podcast));
		assertEquals("31/05/2024", text(episode, R.id.lbl_podcastdate));
		assertEquals("Duration: 22:30", text(episode, R.id.lbl_podcastduration));
	}

	@Test
	public void podcasts_playStopsTheLiveStream_stopBringsItBack() {
		// the launch ends playing the station
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 15000));
		PodcastViewController episode = openEpisode(1);

		// Play creates the episode's player and stops the live stream.
		episode.btn_playstop.performClick();
		assertTrue(AppHost.waitFor(() -> episode.player != null && episode.player.isPlaying()
				&& !activity.service.audioStatus.isPlaybackStarted(), 10000));
		assertEquals(DataSource.toDataSource("http://media.fm913.example/podcasts/morning-ep2.mp3"),
				shadowOf(episode.player).getDataSource());

		// Stop releases the player, clearing the field, and the live stream starts again.
		episode.btn_playstop.performClick();
		assertNull(episode.player);
		assertTrue(AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted(), 15000));
	}

	@Test
	public void podcasts_playableAudioAdPlaysBeforeTheEpisode() throws Exception {
		// an audio ad for any station, its file a short clip from the station server, ending after 1 s
		String adUrl = "http://media.fm913.example/podcasts/morning-ep1.mp3";
		// Stores the ad's file in the cache, then waits until it is there.
		activity.service.doDownloadAndStoreToCache(adUrl, true);
		assertTrue(AppHost.waitFor(() -> cached(adUrl), 10000));
		activity.adsManager.updateFromConfig(new JSONObject("{ads: {audio: [{type: 'audio', file: {url: '" + adUrl + "'}}]}}"));
		// The path the test expects the ad's player to get: the MD5 of the URL plus ".mp3", under
		// external storage.
		DataSource ad = DataSource.toDataSource(new File(
				Environment.getExternalStorageDirectory(), StringUtils.MD5Hash(adUrl) + ".mp3").getAbsolutePath());
		// The ad lasts 1000 ms and anything else 600000 ms, with a preparation delay of 10 ms, so
		// the ad ends quickly and the episode can follow.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(source.equals(ad) ? 1000 : 600000, 10));
		PodcastViewController episode = openEpisode(1);

		episode.btn_playstop.performClick();
		// Just after the tap the episode player does not exist yet, because the ad is playing.
		assertNull("the ad plays first", episode.player);
		assertTrue(AppHost.waitFor(() -> episode.player != null && episode.player.isPlaying(), 10000));
		// The ad has a recorded play time after the episode starts.
		assertTrue(activity.adsManager.nextPlayableAd(null, "audio").timeLastPlayed() > 0);
	}

	@Test
	public void podcasts_feedRedrawsWhenAThumbnailArrives() {
		String thumbnail = IMG + "podcasts/morning.png";
		PodcastsViewController podcasts = (PodcastsViewController) open(XMainViewController.MENU_PODCASTS);
		assertTrue(AppHost.waitFor(() -> cached(thumbnail), 10000));
		AppHost.waitFor(() -> false, 1000); // the podcasts' own fetches of it end
		// Deleting the thumbnail makes the feed's rows build without it.
		new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(thumbnail)).delete();
		click(podcasts.getView_sections().list_sections, 1);
		ListView episodes = ((PodcastsFeedViewController) top()).list_sections;
		assertFalse(shows(image(row(episodes, 1), R.id.thumbnail), thumbnail));

		// Downloading it again must make the open feed redraw that row.
		activity.service.doDownloadAndStoreToCache(thumbnail, true);
		assertTrue(AppHost.waitFor(() -> shows(image(row(episodes, 1), R.id.thumbnail), thumbnail), 10000));
	}

	// ================ HELPERS ================

	/** Opens the podcasts, the first feed and its episode at that row. */
	private PodcastViewController openEpisode(int row) {
		PodcastsViewController podcasts = (PodcastsViewController) open(XMainViewController.MENU_PODCASTS);
		// Row 0 is the header, so row 1 is the first feed.
		click(podcasts.getView_sections().list_sections, 1);
		click(((PodcastsFeedViewController) top()).list_sections, row);
		return (PodcastViewController) top();
	}

	/** Taps the menu button, then the section's row, as a listener does; returns the screen shown. */
	private RadioactiveViewController open(String sectionId) {
		activity.findViewById(R.id.navigation__btn_menu).performClick();
		for (int i = 0; i < main.list_menu.getCount(); i++) {
			// Matches rows by the menu item's id; if no row matches, the loop ends in an
			// AssertionError.
			if (sectionId.equals(main.menuAdapter.getSelectedItem(i).getId())) {
				main.list_menu.performItemClick(null, i, i);
				return top();
			}
		}
		throw new AssertionError("no menu row " + sectionId);
	}

	private RadioactiveViewController top() {
		// The last entry on the view stack; an empty stack throws here.
		return main.view_stackable.stack.get(main.view_stackable.stack.size() - 1);
	}

	/** The list's row at that position once laid out, scrolled to when out of sight. */
	private static View row(ListView list, int position) {
		// setSelection scrolls the list, then the wait lets layout happen. The child index is
		// relative to the first visible row: position 5 with first visible 3 gives child 2.
		if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition())
			list.setSelection(position);
		assertTrue("row " + position, AppHost.waitFor(() -> list.getFirstVisiblePosition() <= position
				&& position <= list.getLastVisiblePosition(), 5000));
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	private static void click(ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static Drawable image(View row, int id) {
		return ((ImageView) row.findViewById(id)).getDrawable();
	}

	/** Whether the image is the one downloaded from that URL (the app's decoded cache file). */
	private static boolean shows(Drawable image, String url) {
		// An identity comparison, so this holds only when the cache returns the very Drawable
		// object the view holds.
		return image != null && image == RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url), false);
	}

	private static boolean cached(String url) {
		return RadioactiveCacheManager.IsFileExistFromUrl(url);
	}
}
