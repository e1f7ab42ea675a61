package net.selsadex;

import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;

import net.selsadex.common.MenuItem;
import net.selsadex.common.MenuListAdapter;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.contact.ContactViewController;
import sg.vallavio.views.controllers.event.EventGalleryViewController;
import sg.vallavio.views.controllers.gallery.GalleryAlbumListViewController;
import sg.vallavio.views.controllers.coupon.Coupon;
import sg.vallavio.views.controllers.coupon.CouponManager;
import sg.vallavio.views.controllers.coupon.CouponsViewController;
import sg.vallavio.views.controllers.more.MoreViewController;
import sg.vallavio.views.controllers.podcast.PodcastsViewController;
import sg.vallavio.views.controllers.program.ProgramGalleryViewController;
import sg.vallavio.views.controllers.program.ProgramItem;
import sg.vallavio.views.controllers.program.chart.ChartGalleryViewController;
import sg.vallavio.views.controllers.stationselector.StationItem;
import sg.vallavio.views.controllers.stationselector.StationsSelectorViewController;
import sg.vallavio.views.controllers.title.TitleBar;

import views.alarm_sleep.AlarmSleepViewController;
import views.chart.ChartViewController;
import views.favorites.FavoritesGalleryViewController;
import views.lastplayed.LastPlayedViewController;
import views.song.XSongInfoViewController;

import view.adswizz.AdswizzViewController;

/**
 * The main screen: the player (play/stop, cover, station, status and now-playing labels) under the
 * bar with the logo and the menu button, and the slide-out section menu.
 * Each section is one menu row: a MenuItem added in initMenuItems, and one branch in openSection
 * that builds its screen and shows it with showView.
 */
public class XMainViewController extends MainViewController implements AdapterView.OnItemClickListener,
		StationsSelectorViewController.StationsListener {

	/**
	 * A horizontal move at least this long (in dp) is a swipe: rightwards opens the menu, leftwards
	 * closes it.
	 */
	public static final int SWIPE_MIN_DISTANCE_DP = 60;

	// Section menu rows
	public static final String MENU_STATIONS = "stations";
	public static final String MENU_SONGINFO = "songinfo";
	public static final String MENU_CONTACT = "contact";
	public static final String MENU_MORE = "more";
	public static final String MENU_LASTPLAYED = "lastplayed";
	public static final String MENU_FAVORITES = "favorites";
	public static final String MENU_CHART = "chart";
	public static final String MENU_ALARM = "alarm";
	public static final String MENU_EVENTS = "events";
	public static final String MENU_GALLERIES = "galleries";
	public static final String MENU_PROGRAMS = "programs";
	public static final String MENU_CHARTGROUPS = "chartgroups";
	public static final String MENU_PODCASTS = "podcasts";

	/** The open coupons screen, if any; XMainActivity hands it the back key first. */
	public RadioactiveViewController couponsViewController = null;

	/** The AdsWizz companion banner over the main views (the service holds its listeners weakly). */
	protected final AdswizzViewController adswizzViewController;
	/** Shows the image ads of category "banner" in the banner slot, the default image when none can play. */
	protected final AdImageRotator bannerRotator;

	/** The coupons sections, one row for each coupon type the config makes available. */
	public static final String MENU_COUPONS = "coupons";
	public static final String MENU_CONTESTS = "contests";
	public static final String MENU_SURVEYS = "surveys";
	/** Indexed by coupon type (Coupon.TYPE_COUPON, TYPE_CONTEST, TYPE_SURVEY). */
	protected static final String[] MENU_COUPON_TYPES = { null, MENU_COUPONS, MENU_CONTESTS, MENU_SURVEYS };

	/** The config's coupons API; null until a config with "coupons" has loaded. */
	protected CouponManager couponMgr = null;

	protected final ImageButton btn_menu;
	protected final ImageView img_logo;
	/** The programme on air: its logo-meta image, and its name and time. */
	protected final ImageView img_onAir;
	protected final TextView lbl_onAir;
	/** The stations popup over the main screen; a pick or its close hides it. */
	protected final StationsSelectorViewController stations;
	/**
	 * The programmes grid, kept and handed each config: it loads the programmes the on-air check
	 * reads.
	 */
	protected final ProgramGalleryViewController programs;
	protected final ListView list_menu;
	protected final List<MenuItem> menuItems = new ArrayList<MenuItem>();
	protected final MenuListAdapter menuAdapter;

	private float swipeStartX = 0, swipeStartY = 0;

	public XMainViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener) {
		super(activity, _controllerView, _listener, true);
		lbl_stationName = (TextView) findViewById(R.id.lbl_stationName);
		lbl_audioStatus = (TextView) findViewById(R.id.lbl_audioStatus);
		img_logo = (ImageView) findViewById(R.id.common__logo);
		btn_menu = (ImageButton) findViewById(R.id.navigation__btn_menu);
		setOnClickListener(btn_menu);
		img_onAir = (ImageView) findViewById(R.id.main__img_onAir);
		lbl_onAir = (TextView) findViewById(R.id.main__lbl_onAir);
		stations = new StationsSelectorViewController(activity, findViewById(R.id.main__view_stations), this,
				new TitleBar(getString(R.string.Stations__title), "", "titlebar__btn_close", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_CLOSE), new ArrayList<StationItem>());
		TitleBar programsTitle = new TitleBar(getString(R.string.Program__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE);
		programs = new ProgramGalleryViewController(activity, this, programsTitle, null, programsTitle, null, false);
		programs.bDeflateOnClose = false;

		adswizzViewController = new AdswizzViewController(activity, findViewById(R.id.main__view_adswizz), this);
		bannerRotator = new AdImageRotator("banner", RadioactivePrefs.shared().getDefaultStationId(true),
				new String[] { "banner" }, (ImageView) findViewById(R.id.ads__img_banner), true);
		bannerRotator.run();

		list_menu = (ListView) findViewById(R.id.main__list_menu);
		menuAdapter = new MenuListAdapter(activity, menuItems);
		list_menu.setAdapter(menuAdapter);
		list_menu.setOnItemClickListener(this);
		initMenuItems();

		initViewImages();
	}

	// ================ SECTION MENU ================

	/**
	 * The menu's rows, top to bottom. A row is
	 * menuItems.add(new MenuItem(id, position, imageName, MenuItem.DISPLAY_IMAGE_FROM_RES, null));
	 * with its image (a theme image or drawable of that name) showing the section's word.
	 */
	protected void initMenuItems() {
		menuItems.clear();
		menuItems.add(new MenuItem(MENU_STATIONS, menuItems.size(), "menu__stations", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_SONGINFO, menuItems.size(), "menu__songinfo", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_CONTACT, menuItems.size(), "menu__contact", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_MORE, menuItems.size(), "menu__more", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_LASTPLAYED, menuItems.size(), "menu__lastplayed", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_FAVORITES, menuItems.size(), "menu__favorites", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_CHART, menuItems.size(), "menu__chart", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_ALARM, menuItems.size(), "menu__alarm", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_EVENTS, menuItems.size(), "menu__events", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_GALLERIES, menuItems.size(), "menu__galleries", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_PROGRAMS, menuItems.size(), "menu__programs", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_CHARTGROUPS, menuItems.size(), "menu__chartgroups", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		menuItems.add(new MenuItem(MENU_PODCASTS, menuItems.size(), "menu__podcasts", MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		for (int type = Coupon.TYPE_COUPON; type <= Coupon.TYPE_SURVEY; type++) {
			if (couponMgr != null && couponMgr.checkAvailable(type))
				menuItems.add(new MenuItem(MENU_COUPON_TYPES[type], menuItems.size(), "menu__" + MENU_COUPON_TYPES[type], MenuItem.DISPLAY_IMAGE_FROM_RES, null));
		}
		menuAdapter.onDataSetUpdated();
	}

	/**
	 * Opens the section of a menu row: one branch per row id, each building its screen and
	 * showing it, e.g. if (MENU_X.equals(sectionId)) showView(new XViewController(...), ShowType.STACK_NEW);
	 */
	protected void openSection(MenuItem item) {
		String sectionId = item.getId();
		int couponType = Arrays.asList(MENU_COUPON_TYPES).indexOf(sectionId);
		if (MENU_STATIONS.equals(sectionId)) {
			// Its stations come from the config, which only the main screen is handed
			stations.onConfigUpdated(RadioactivePrefs.shared().config, true);
			showView(stations, ShowType.POP_UP);
		} else if (MENU_SONGINFO.equals(sectionId)) {
			showSongInfo();
		} else if (MENU_CONTACT.equals(sectionId)) {
			MusicStation station = audioState.getCurrentStation();
			if (station == null)
				station = RadioactivePrefs.shared().loadLastPlayedMusicStationFromPrefs();
			if (station != null)
				showView(new ContactViewController(mainActivity, inflateView(R.layout.contact, null), this,
						new TitleBar(getString(R.string.Contact__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE), station), ShowType.STACK_NEW);
		} else if (MENU_MORE.equals(sectionId)) {
			// The pages it opens show the same header
			showView(new MoreViewController(mainActivity, inflateView(R.layout.more, null), this, null,
					new TitleBar("", "maintitle_more", "", "", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (MENU_LASTPLAYED.equals(sectionId)) {
			showView(new LastPlayedViewController(mainActivity, inflateView(R.layout.lastplayed, null), this,
					new TitleBar(getString(R.string.Lastplayed__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (MENU_FAVORITES.equals(sectionId)) {
			showView(new FavoritesGalleryViewController(mainActivity, inflateView(R.layout.favorites_gallery, null), this,
					new TitleBar(getString(R.string.Favorites__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (MENU_CHART.equals(sectionId)) {
			showView(new ChartViewController(mainActivity, inflateView(R.layout.top_chart, null), this,
					new TitleBar(getString(R.string.Chart__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (MENU_ALARM.equals(sectionId)) {
			showView(new AlarmSleepViewController(mainActivity, inflateView(R.layout.alarm_sleep, null), this, false), ShowType.STACK_NEW);
		} else if (MENU_EVENTS.equals(sectionId)) {
			showView(new EventGalleryViewController(mainActivity, inflateView(R.layout.events, null), this,
					new TitleBar(getString(R.string.Events__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (MENU_GALLERIES.equals(sectionId)) {
			// an album's photos open in the pager; the upload buttons mail to the station's address
			MusicStation station = RadioactivePrefs.shared().loadLastPlayedMusicStationFromPrefs();
			showView(new view.gallery.GalleryAlbumListViewController(mainActivity, inflateView(R.layout.galleries, null), this,
					new TitleBar(getString(R.string.Gallery__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE),
					true, station != null ? station.email : null), ShowType.STACK_NEW);
		} else if (MENU_PROGRAMS.equals(sectionId)) {
			showView(programs, ShowType.STACK_NEW);
		} else if (MENU_CHARTGROUPS.equals(sectionId)) {
			showView(new ChartGalleryViewController(mainActivity, inflateView(R.layout.chartgroups, null), this,
					new TitleBar(getString(R.string.ChartGroups__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (MENU_PODCASTS.equals(sectionId)) {
			showView(new PodcastsViewController(mainActivity, inflateView(R.layout.podcasts, null), this,
					new TitleBar(getString(R.string.Podcasts__title), "", "", "", TitleBar.DISPLAY_TEXT, TitleBar.BUTTON_FUNC_NONE)), ShowType.STACK_NEW);
		} else if (couponType > 0) {
			couponsViewController = new CouponsViewController(mainActivity, inflateView(R.layout.coupons, null), this, null, couponMgr, couponType);
			showView(couponsViewController, ShowType.STACK_NEW);
		}
	}

	/**
	 * Each loaded config has the sections' thumbnails fetched (events, albums, podcasts and chart
	 * groups); the first config builds the coupon manager, later ones sync it, and the menu then shows
	 * the coupon types it makes available. The open screens and the programmes grid are handed the
	 * config too.
	 */
	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		super.onConfigUpdated(config, bFromCache);
		for (RadioactiveViewController controller : new ArrayList<RadioactiveViewController>(view_stackable.stack))
			controller.onConfigUpdated(config, bFromCache);
		if (!view_stackable.stack.contains(programs))
			programs.onConfigUpdated(config, bFromCache);
		EventGalleryViewController.downloadImages(config, mainActivity.service);
		GalleryAlbumListViewController.downloadImages(config, mainActivity.service);
		PodcastsViewController.downloadImages(config, mainActivity.service);
		ChartGalleryViewController.downloadImages(config, mainActivity.service);
		CouponManager configCouponMgr = CouponManager.createCouponManagerFromJSON(config);
		if (couponMgr == null)
			couponMgr = configCouponMgr;
		else
			couponMgr.syncCouponManager(configCouponMgr);
		initMenuItems();
	}

	@Override
	public void showView(RadioactiveViewController viewController, ShowType type) {
		super.showView(viewController, type);
		aux__forgetClosedCoupons();
	}

	/**
	 * Once the coupons screen has left the stack (closed, or replaced by a new stack), back no longer
	 * goes to it.
	 */
	private void aux__forgetClosedCoupons() {
		if (!view_stackable.stack.contains(couponsViewController))
			couponsViewController = null;
	}

	/**
	 * The song on air, with its lyrics, votes, favourites and sharing.
	 */
	protected void showSongInfo() {
		MusicMeta meta = audioState.getCurrentMeta();
		if (meta != null)
			showView(new XSongInfoViewController(mainActivity, inflateView(R.layout.info, null), this, false,
					new TitleBar("", "subcont_hdr_songinfo", "", "", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE),
					audioState.getCurrentStation(), meta, false), ShowType.STACK_NEW);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		toggleMenu(false);
		openSection(menuAdapter.getSelectedItem(position));
	}

	public boolean isMenuShown() {
		return list_menu.getVisibility() == View.VISIBLE;
	}

	/**
	 * Shows (true) or hides (false) the section menu.
	 */
	public void toggleMenu(boolean bShow) {
		list_menu.setVisibility(bShow ? View.VISIBLE : View.GONE);
		if (bShow)
			list_menu.bringToFront();
	}

	/**
	 * Touches no view took: a horizontal swipe opens (rightwards) or closes (leftwards) the menu.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		boolean bHandled = false;
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			swipeStartX = event.getX();
			swipeStartY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			float dx = event.getX() - swipeStartX;
			float dy = event.getY() - swipeStartY;
			float minDistance = SWIPE_MIN_DISTANCE_DP * mainActivity.getResources().getDisplayMetrics().density;
			if (Math.abs(dx) >= minDistance && Math.abs(dx) > Math.abs(dy)) {
				toggleMenu(dx > 0);
				bHandled = true;
			}
		}
		return bHandled;
	}

	// ================ PLAYER ================

	@Override
	public void initViewImages() {
		super.initViewImages();
		ThemesManager themesManager = mainActivity.themesManager;
		btn_playstop.setImageDrawable(themesManager.getButtonDrawable(mainActivity.service.audioStatus
				.isPlaybackStarted() ? "player__btn_stop" : "player__btn_play"));
		btn_menu.setImageDrawable(themesManager.getButtonDrawable("navigation__btn_menu"));
		img_logo.setImageDrawable(themesManager.getImageDrawable("common__logo"));
		aux__displayMetaCover(audioState.getCurrentMeta());
		menuAdapter.onDataSetUpdated();
	}

	// ================ ON AIR ================

	/**
	 * The programme on air: its name and today's time (in UTC, as the on-air check reads the
	 * showtimes) in the label, and its logo-meta image from the cache.
	 */
	@Override
	public void onOnAirProgramUpdated(ProgramItem program) {
		String time = program.getPlayTimeForDate(Calendar.getInstance(TimeZone.getTimeZone("UTC")));
		lbl_onAir.setText(time != null ? program.id + "  " + time : program.id);
		onOnAirProgramImageUpdated(program);
	}

	@Override
	public void onOnAirProgramImageUpdated(ProgramItem program) {
		// no logo-meta: no cache file, so no image
		img_onAir.setImageDrawable(RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(program.url_meta), false));
	}

	/**
	 * Back closes the stations popup when it is open.
	 */
	@Override
	public boolean onBackButtonPressed() {
		if (opened_popup == null || opened_popup.getVisibility() != View.VISIBLE)
			return false;
		hideScreenPopup();
		return true;
	}

	@Override
	public void View__viewClicked(RadioactiveViewController controller, View v) {
		if (v == btn_playstop) {
			if (mainActivity.service.audioStatus.isPlaybackStarted())
				mainActivity.service.doStopPlayback();
			else
				doStartPlayback();
		} else if (v == btn_menu) {
			toggleMenu(!isMenuShown());
		} else if (v == img_albumCover) {
			showSongInfo();
		}
	}

	/**
	 * Choosing a station makes its theme current and plays it.
	 */
	@Override
	public void Stations__onStationSelected(String stationId) {
		MusicStation station = stationId != null ? RadioactivePrefs.shared().availableStations.get(stationId) : null;
		if (station != null)
			mainActivity.themesManager.setCurrentThemesWithJSON(station.theme);
		super.Stations__onStationSelected(stationId);
		if (station != null)
			doStartPlaybackWithStation(station);
	}

	/**
	 * The alarm went off: the current or last station plays.
	 */
	public void alarmActivated() {
		if (!mainActivity.service.audioStatus.isPlaybackStarted())
			doStartPlayback();
	}

	/**
	 * The sleep timer has stopped playback: the alarm/sleep screen's sleep label is cleared.
	 */
	public void sleepActivated() {
		mainActivity.service.Session__setValue(AlarmSleepViewController.SLEEP_TIME_PREFS_KEY, "");
	}

	/**
	 * Once the stack is empty again, the logo and menu button an ad page hid come back.
	 */
	@Override
	public void popViewFromStack() {
		super.popViewFromStack();
		if (view_stackable.stack.isEmpty())
			((XMainActivity) mainActivity).showGlobalViews();
		aux__forgetClosedCoupons();
	}
}
