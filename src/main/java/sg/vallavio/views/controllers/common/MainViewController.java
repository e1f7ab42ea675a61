/*
 * Drives the app's main screen: it keeps a main view group and a stackable container, and presents
 * child controllers as a popup, a dialog, a new stack or a push onto the current stack. Starting
 * playback may first play an audio ad. Playback, station and theme callbacks reach it because the
 * constructor registers it with the activity's service and themes manager, and they refresh the
 * play/stop button and cover. Each config update rebuilds the shared station properties and the
 * ordered station list. Three inner rotators cycle ads for a station on the activity's handler,
 * re-posting themselves every second until an ad plays.
 */
package sg.vallavio.views.controllers.common;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.List;

import org.json.JSONObject;

import sg.vallavio.ads.Ad;
import sg.vallavio.ads.AdsRotator;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveStackableViewController;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.app.config.parser.IConfigParser;
import sg.vallavio.app.config.parser.ParserFactory;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.themes.Theme;
import sg.vallavio.themes.ThemesManager;
import sg.vallavio.utils.json.JSONUtils;
import sg.vallavio.views.factory.RadioactiveViewControllerArguments;

public class MainViewController extends RadioactiveViewController
	implements
		ThemesManager.IThemeListener {
    /**
     * Picks how showView presents a controller: POP_UP overlays it, DIALOG wraps it in an
     * AlertDialog, STACK_NEW hides the main view behind a fresh stack, and STACK_ADD pushes onto
     * the stack already open.
     */
    public enum ShowType {
	POP_UP, DIALOG, STACK_ADD, STACK_NEW
    }

    /**
     * Copied from the shared prefs when the controller is built.
     */
    protected long lastFavoritesChanges = 0;
    /**
     * Stays null until a config parse returns a List; if a later parse returns anything else, the
     * previous list is kept.
     */
    protected List<String> orderedStations = null;

    protected ImageButton btn_playstop;
    /**
     * hideScreenPopup only hides this popup and keeps the reference, so View__closeChild can still
     * match a hidden popup by identity.
     */
    public RadioactiveViewController opened_popup = null;
    public final RadioactiveStackableViewController view_stackable;
    public final ViewGroup view_main;

    public MainViewController(final RadioactiveActivity activity, final View _controllerView,
	    final IRadioactiveViewListener _listener, final boolean _bAutoUpdateCommonUI) {
	super(activity, _controllerView, _listener, _bAutoUpdateCommonUI);
	// Every view is looked up by resource name through RadioactiveApp.shared, so the inflated
	// layout must contain each of these names.
	view_main = (ViewGroup) findViewById(RadioactiveApp.shared.getViewIdForName("main__main"));
	view_stackable = new RadioactiveStackableViewController(activity, findViewById(RadioactiveApp.shared
		.getViewIdForName("main__placeholder")), this);
	// The stack starts hidden so the main view shows until a stack is opened or pushed.
	view_stackable.setVisibility(View.GONE);
	btn_playstop = (ImageButton) findViewById(RadioactiveApp.shared.getViewIdForName("player__btn_play"));
	lbl_metaArtistName = (TextView) findViewById(RadioactiveApp.shared.getViewIdForName("lbl_metaArtistName"));
	lbl_metaTrackTitle = (TextView) findViewById(RadioactiveApp.shared.getViewIdForName("lbl_metaTrackTitle"));
	img_albumCover = (ImageView) findViewById(RadioactiveApp.shared.getViewIdForName("player__img_albumCover"));

	setOnClickListener(btn_playstop, img_albumCover);

	lastFavoritesChanges = RadioactivePrefs.shared().lastFavoritesChanges;

	// Registering here is what routes the Audio__, service and ThemesManager__ callbacks below to
	// this controller.
	mainActivity.service.registerListener(this);
	mainActivity.themesManager.registerListener(this);
    }

    public MainViewController(final RadioactiveViewControllerArguments args) {
	this(args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args
		.getAutoUpdateCommonUI());
    }

    /**
     * The previous popup is hidden first, so at most one popup tracked by this controller is
     * visible.
     */
    public void showScreenPopup(final RadioactiveViewController popup) {
	hideScreenPopup();
	opened_popup = popup;
	opened_popup.setVisibility(View.VISIBLE);
    }

    public void hideScreenPopup() {
	if (opened_popup != null) {
	    opened_popup.setVisibility(View.GONE);
	}
    }

    /**
     * Analytics is reported only while the service appears connected; the view is still opened
     * either way.
     */
    public void openAndShowStackWithView(final RadioactiveViewController view) {
	if (mainActivity.service.bIsServiceSupposinglyConnected()) {
	    mainActivity.service.Analytics__ReportViewOpened(view.controllerId);
	}
	view_stackable.openNewStack(view);
	view_main.setVisibility(View.GONE);
	view_stackable.setVisibility(View.VISIBLE);	
    }

    public void showViewDialog(final RadioactiveViewController view) {
	// The controller's own view becomes the dialog body, and the Close button both dismisses the
	// dialog and deflates the controller.
	final AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity).setView(view.controllerView);
	builder.setTitle(view.displayTitle);
	builder.setNegativeButton(RadioactiveApp.shared.getStringIdForName("Common__btn_close"),
		new DialogInterface.OnClickListener() {
		    public void onClick(final DialogInterface d, final int which) {
			d.dismiss();
			view.deflate();
		    }
		});
	builder.create().show();
    }

    public void showView(final RadioactiveViewController viewController, final ShowType type) {
	switch (type) {
	case DIALOG:
	    showViewDialog(viewController);
	    break;
	case POP_UP:
	    showScreenPopup(viewController);
	    break;
	case STACK_NEW:
	    openAndShowStackWithView(viewController);
	    break;
	case STACK_ADD:
	    pushViewOnStack(viewController);
	    break;
	}
    }

    /**
     * The button is disabled here and re-enabled by Audio__onPlaybackStatusUpdated; the runnable
     * only restores clickability, so the button stays disabled until the service reports a status.
     */
    public void doStartPlaybackWithStation(final MusicStation station) {
	btn_playstop.setEnabled(false);
	btn_playstop.setClickable(false);
	final Runnable fLaunchPlayback = new Runnable() {
	    public void run() {
		btn_playstop.setClickable(true);
		mainActivity.service.doStartPlaybackWithStation(station);
	    }
	};
	// When the ads manager has an audio ad for this station, the ad plays first and the runnable
	// starts the station afterwards; with no ad, playback starts at once.
	final Ad ad = mainActivity.adsManager.nextPlayableAd(station.id, "audio");
	if (ad != null) {
	    mainActivity.playAudioAd("audio", ad, fLaunchPlayback);
	} else {
	    fLaunchPlayback.run();
	}
    }

    @Override
    public void onConfigUpdated(final JSONObject config, final boolean bFromCache) {
	// Stations and properties are cleared before refilling, so keys missing from the new config do
	// not survive from an earlier one.
	super.onConfigUpdated(config, bFromCache);
	final RadioactivePrefs prefs = RadioactivePrefs.shared();
	prefs.availableStations.clear();

	prefs.properties.clear();

	// The parser is chosen by the name the app configures for station configs and receives the
	// extra argument true; a null parser leaves orderedStations unchanged.
	final IConfigParser configParser = ParserFactory.getParser(RadioactiveApp.shared.getStationConfigParser(),
		config, new Object[] { true });

	if (configParser != null) {
	    final Object obj = configParser.parse();
	    if (obj instanceof List) {
		orderedStations = (List<String>) obj;
	    }
	}

	// A config without a "properties" object leaves the shared properties empty after the clear
	// above.
	final JSONObject properties = config.optJSONObject("properties");
	if (properties != null) {
	    prefs.properties.putAll(JSONUtils.toStringMap(properties));
	}
    }

    /**
     * A null view is ignored. Unlike openAndShowStackWithView, this only makes the stack visible
     * and leaves the main view's visibility as it is.
     */
    public void pushViewOnStack(final RadioactiveViewController view) {
	if (view != null) {
	    if (mainActivity.service.bIsServiceSupposinglyConnected()) {
		mainActivity.service.Analytics__ReportViewOpened(view.controllerId);
	    }
	    if (view_stackable.getVisibility() != View.VISIBLE) {
		view_stackable.setVisibility(View.VISIBLE);
	    }
	    view_stackable.pushController(view);
	}
    }

    /**
     * Once the last controller is popped, the stack is hidden and the main view comes back.
     */
    public void popViewFromStack() {
	view_stackable.popController();
	if (view_stackable.stack.isEmpty()) {
	    view_stackable.setVisibility(View.GONE);
	    view_main.setVisibility(View.VISIBLE);
	}
    }

    @Override
    public void stopSpecialVideoMediaPlaybackOnPop() {
	view_stackable.stopSpecialVideoMediaPlaybackOnPop();
    }

    @Override
    public void stopSpecialAudioMediaPlaybackOnPop() {
	view_stackable.stopSpecialAudioMediaPlaybackOnPop();
    }

    @Override
    public void RadioactiveService__onServiceConnected(final boolean bIsPlaying, final MusicStation currentMusicStation,
	    final MusicMeta currentMusicMeta) {
	super.RadioactiveService__onServiceConnected(bIsPlaying, currentMusicStation, currentMusicMeta);
    }

    @Override
    public void Audio__onPlaybackStatusUpdated(final boolean bPlaybackStarted) {
	btn_playstop.setEnabled(true);
	final String selectedStationId = RadioactivePrefs.shared().getDefaultStationId(true);

	if (selectedStationId != null) {
	    btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable(mainActivity.service.audioStatus
		    .isPlaybackStarted() ? "player__btn_stop" : "player__btn_play"));
	}
    }

    @Override
    public void Audio__onMusicStationUpdated(final MusicStation newStation) {
	final boolean isNewStation;
	final MusicStation currentStation = audioState.getCurrentStation();
	isNewStation = (newStation == null && currentStation != null)
		|| (newStation != null && currentStation != null && !newStation.id.equals(currentStation.id));
	super.Audio__onMusicStationUpdated(newStation);
	if (isNewStation) {
	    Audio__onMetaUpdated(null);
	}
    }

    /**
     * A null id is ignored; otherwise the id becomes the default station, the button and cover
     * reset, and any popup is hidden.
     */
    public void Stations__onStationSelected(final String stationId) {
	if (stationId != null) {
	    final RadioactivePrefs prefs = RadioactivePrefs.shared();
	    prefs.setDefaultStationId(stationId);
	    btn_playstop.setImageDrawable(mainActivity.themesManager.getButtonDrawable(mainActivity.service.audioStatus
		    .isPlaybackStarted() ? "player__btn_stop" : "player__btn_play"));
	    img_albumCover.setImageDrawable(mainActivity.themesManager.getImageDrawable("common__nocover"));
	    hideScreenPopup();
	}
    }

    /**
     * With no current station, the last one played is loaded from prefs; if there is still none,
     * the user is told to pick a station.
     */
    protected void doStartPlayback() {
	MusicStation currentStation = audioState.getCurrentStation();
	if (currentStation == null) {
	    currentStation = RadioactivePrefs.shared().loadLastPlayedMusicStationFromPrefs();
	}

	if (currentStation == null) {
	    showToast(RadioactiveApp.shared.getString("Player__SelectStation"));
	} else {
	    doStartPlaybackWithStation(currentStation);
	}
    }

    /**
     * A Runnable on the activity handler: each run fetches the next ad for the station and
     * categories, plays it only if it is a video, and otherwise re-posts itself after one second.
     */
    public class AdVideoRotator extends AdsRotator {
	protected VideoView videoView;

	public AdVideoRotator(final String _uid, final String _station, final String[] _adCategories,
		final VideoView _videoView, final boolean _doClick) {
	    uid = _uid;
	    doClick = _doClick;
	    station = _station;
	    adCategories = _adCategories;
	    videoView = _videoView;
	    if (videoView != null)
		videoView.setOnClickListener(new View.OnClickListener() {
		    // Listeners get the current mAd, which may be null when no ad is loaded; the activity
		    // is told only when doClick is set.
		    public void onClick(final View v) {
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			if (doClick) {
			    mainActivity.onAdClicked(mAd);
			}

		    }
		});
	}

	@Override
	public void reInit(final String _station) {
	    final Runnable callback = mainActivity.onCompletionCallbacks.get(uid);
	    if (callback != null)
		mainActivity.mHandler.removeCallbacks(callback);

	    if (!"".equals(_station)) {
		station = _station;
	    }
	    // stop playback
	    if (videoView != null) {
		videoView.stopPlayback();
	    }
	    if (mAd == null)
		mainActivity.mHandler.removeCallbacks(this);
	    else
		mAd = null;
	    this.run();
	}

	public void setVideoView(final VideoView _adView) {
	    videoView = _adView;
	    if (videoView != null) {
		videoView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			if (doClick) {
			    mainActivity.onAdClicked(mAd);
			}

		    }
		});
	    }
	}

	public VideoView getVideoView() {
	    return videoView;
	}

	@Override
	public synchronized void run() {
	    boolean bAdPlayed = false;
	    final Runnable callback = mainActivity.onCompletionCallbacks.get(uid);

	    if (callback != null)
		mainActivity.mHandler.removeCallbacks(callback);

	    mainActivity.mHandler.removeCallbacks(this);

	    mAd = mainActivity.adsManager.nextPlayableAd(station, adCategories);
	    if (mAd != null) {
		switch (mAd.type()) {
		case video:
		    for (final IAdsListener adListener : getListeners()) {
			if (adListener != null) {
			    adListener.ad__changed(mAd, videoView);
			}
		    }

		    // A non-null result counts as played. The rotator passes itself as the runnable, and
		    // in that case no one-second retry is posted from here.
		    if (mainActivity.playVideoAd(uid, videoView, mAd, false, false, this) != null) {
			bAdPlayed = true;
		    } else {
			bAdPlayed = false;
		    }
		    break;
		default:
		    break;
		}
	    }
	    // Example: with no ad available, or a non-video ad, bAdPlayed stays false and the next
	    // attempt runs after 1000 ms.
	    if (!bAdPlayed)
		mainActivity.mHandler.postDelayed(this, 1 * 1000);
	}
    }

    /**
     * Same cycle as AdVideoRotator, but only image ads are shown, through playSplashAd, and the
     * view falls back to a default image.
     */
    public class AdImageRotator extends AdsRotator {
	protected ImageView adView;
	protected Drawable defaultImage;

	public AdImageRotator(final String _uid, final String _station, final String[] _adCategories,
		final ImageView _adView, final boolean _doClick) {
	    uid = _uid;
	    doClick = _doClick;
	    station = _station;
	    adCategories = _adCategories;
	    adView = _adView;
	    if (adView != null)
		adView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			if (doClick) {
			    mainActivity.onAdClicked(mAd);
			}

		    }
		});
	    // The default image is taken from the current theme at construction; afterwards it changes
	    // only through setDefaultImage.
	    defaultImage = mainActivity.themesManager.getImageDrawable("ads__img_default");
	}

	@Override
	public void reInit(final String _station) {
	    final Runnable callback = mainActivity.onCompletionCallbacks.get(uid);
	    if (callback != null)
		mainActivity.mHandler.removeCallbacks(callback);

	    if (!"".equals(_station)) {
		station = _station;
	    }
	    if (adView != null) {
		// The view shows the default image until the immediate run below loads a new ad.
		adView.setImageDrawable(defaultImage);
	    }
	    if (mAd == null)
		mainActivity.mHandler.removeCallbacks(this);
	    else
		mAd = null;
	    this.run();
	}

	public ImageView getAdView() {
	    return adView;
	}

	public void setAdView(final ImageView _adView) {
	    adView = _adView;
	    if (adView != null) {
		adView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			if (doClick) {
			    mainActivity.onAdClicked(mAd);
			}
		    }
		});
	    }
	}

	/**
	 * The new image is shown at once only while an ad is loaded; otherwise it appears on the next
	 * run that finds no ad.
	 */
	public synchronized void setDefaultImage(final Drawable image) {
	    defaultImage = image;
	    if (adView != null && mAd != null) {
		adView.setImageDrawable(image);
	    }
	}

	public Drawable getDefaultImage() {
	    return defaultImage;
	}

	@Override
	public synchronized void run() {
	    boolean bAdPlayed = false;
	    final Runnable callback = mainActivity.onCompletionCallbacks.get(uid);
	    if (callback != null)
		mainActivity.mHandler.removeCallbacks(callback);
	    mainActivity.mHandler.removeCallbacks(this);

	    mAd = mainActivity.adsManager.nextPlayableAd(station, adCategories);
	    if (mAd != null) {
		switch (mAd.type()) {
		case image:
		    for (final IAdsListener adListener : getListeners()) {
			if (adListener != null) {
			    adListener.ad__changed(mAd, adView);
			}
		    }

		    if (mainActivity.playSplashAd(uid, adView, mAd, this) != null) {
			bAdPlayed = true;
		    } else {
			bAdPlayed = false;
		    }
		    break;
		default:
		    break;
		}
	    } else {
		// No ad: the default image is shown, and the retry below is posted.
		if (adView != null) {
		    adView.setImageDrawable(defaultImage);
		}
	    }
	    if (!bAdPlayed) {
		mainActivity.mHandler.postDelayed(this, 1 * 1000);
	    }
	}
    }

    /**
     * Handles video, audio and image ads in one rotator, sending each type to its own play call
     * with the matching view.
     */
    public class AdsXRotator extends AdsRotator {
	protected ImageView adView;
	protected VideoView videoView;
	protected Drawable defaultImage;

	public AdsXRotator(final String _uid, final String _station, final String[] _adCategories,
		final ImageView _adView, final VideoView _videoView, final boolean _doClick) {
	    uid = _uid;
	    doClick = _doClick;
	    station = _station;
	    adCategories = _adCategories;
	    adView = _adView;
	    if (adView != null) {
		adView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			if (doClick) {
			    mainActivity.onAdClicked(mAd);
			}
		    }
		});
	    }
	    // The video view gets a touch listener, not a click listener, through setVideoView.
	    setVideoView(_videoView);
	    defaultImage = mainActivity.themesManager.getImageDrawable("ads__img_default");
	}

	@Override
	public void reInit(final String _station) {
	    // common jobs :
	    final Runnable callback = mainActivity.onCompletionCallbacks.get(uid);
	    if (callback != null)
		mainActivity.mHandler.removeCallbacks(callback);

	    if (!"".equals(_station)) {
		station = _station;
	    }
	    if (adView != null) {
		adView.setImageDrawable(defaultImage);
	    }

	    // specific jobs : stop any playback
	    if (mAd != null) {
		// Only the media that the loaded ad type uses is stopped: the video view for video, and
		// the audio file keyed by uid for audio.
		switch (mAd.type()) {
		case video:
		    if (videoView != null) {
			videoView.stopPlayback();
		    }
		    break;
		case audio:
		    mainActivity.stopAudioFile(uid);
		    break;
		default:
		    break;
		}
		mAd = null;
	    } else {
		mainActivity.mHandler.removeCallbacks(this);
	    }
	    this.run();
	}

	public void setAdView(final ImageView _adView) {
	    adView = _adView;
	    if (adView != null) {
		adView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(final View v) {
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			if (doClick) {
			    mainActivity.onAdClicked(mAd);
			}
		    }
		});
	    }
	}

	public void setVideoView(final VideoView _videoView) {
	    videoView = _videoView;
	    if (videoView != null) {
		// A touch listener fires for each motion event of a gesture, so only its ACTION_DOWN counts
		// as the click.
		videoView.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(final View v, final MotionEvent event) {
			if (event.getAction() != MotionEvent.ACTION_DOWN) {
			    return false;
			}
			for (final IAdsListener adListener : getListeners()) {
			    if (adListener != null) {
				adListener.ad__clicked(mAd);
			    }
			}
			// Returning the activity's result lets onAdClicked decide whether the touch is
			// consumed; without doClick the touch is passed on.
			return (doClick) ? mainActivity.onAdClicked(mAd) : false;
		    }
		});
	    }
	}

	public VideoView getVideoView() {
	    return videoView;
	}

	public ImageView getAdView() {
	    return adView;
	}

	public void setDefaultImage(final Drawable image) {
	    defaultImage = image;
	    if (adView != null && mAd != null) {
		adView.setImageDrawable(image);
	    }
	}

	public Drawable getDefaultImage() {
	    return defaultImage;
	}

	@Override
	public synchronized void run() {
	    boolean bAdPlayed = false;
	    final Runnable callback = mainActivity.onCompletionCallbacks.get(uid);
	    if (callback != null)
		mainActivity.mHandler.removeCallbacks(callback);

	    mainActivity.mHandler.removeCallbacks(this);

	    mAd = mainActivity.adsManager.nextPlayableAd(station, adCategories);
	    if (mAd != null) {
		switch (mAd.type()) {
		case video:
		    for (final IAdsListener adListener : getListeners()) {
			if (adListener != null) {
			    adListener.ad__changed(mAd, videoView);
			}
		    }

		    if (mainActivity.playVideoAd(uid, videoView, mAd, false, false, this) != null) {
			bAdPlayed = true;
		    } else {
			bAdPlayed = false;
		    }
		    break;
		case audio:
		    for (final IAdsListener adListener : getListeners()) {
			if (adListener != null) {
			    adListener.ad__changed(mAd, null);
			}
		    }

		    // Audio ads have no view, so listeners receive null as the view.
		    if (mainActivity.playAudioAd(uid, mAd, this) != null) {
			bAdPlayed = true;
		    } else {
			bAdPlayed = false;
		    }
		    break;
		case image:
		    for (final IAdsListener adListener : getListeners()) {
			if (adListener != null) {
			    adListener.ad__changed(mAd, adView);
			}
		    }

		    if (mainActivity.playSplashAd(uid, adView, mAd, this) != null) {
			bAdPlayed = true;
		    } else {
			bAdPlayed = false;
		    }
		    break;
		default:
		    break;
		}
	    } else {
		// no ad available: show the default image, or hide the views
		if (adView != null) {
		    // A null default image hides the ad view rather than leaving it empty; the video view
		    // is hidden in either case.
		    if (defaultImage != null) {
			adView.setVisibility(View.VISIBLE);
			adView.setImageDrawable(defaultImage);
		    } else {
			adView.setVisibility(View.GONE);
		    }
		}
		if (videoView != null) {
		    videoView.setVisibility(View.GONE);
		}
	    }
	    if (!bAdPlayed) {
		mainActivity.mHandler.postDelayed(this, 1 * 1000);
	    }
	}
    }

    @Override
    public void View__closeChild(final RadioactiveViewController child) {
	// The child is matched to the popup by reference. Any other child is treated as part of the
	// stack, and the top controller is popped.
	if (child == opened_popup) {
	    hideScreenPopup();
	} else {
	    popViewFromStack();
	}
    }

    @Override
    public void View__viewClicked(final RadioactiveViewController controller, final View v) {
    }

    @Override
    public void ThemesManager__onThemeUpdated(final Theme theme) {
	// A theme change reloads this screen's images from the new theme.
	initViewImages();
    }

    @Override
    public void ThemesManager__onThemeDownloaded(final Theme theme) {
    }

    @Override
    public void ThemesManager__onThemeUnzipped(final Theme theme) {
    }
}
