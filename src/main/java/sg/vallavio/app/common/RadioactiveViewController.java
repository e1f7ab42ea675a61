/*
 * Serves as the base for screen controllers that each own one root View, connect its widgets to
 * the audio service and pass user actions up to a parent. Service callbacks arrive through the
 * RadioactiveServiceConnection.Listener methods and, when auto-update is on, are written into
 * audioState, whose Audio__ callbacks then fill whichever common widgets a subclass has assigned.
 * Clicks and close requests travel upward through a weakly held IRadioactiveViewListener, and
 * closing a child can also stop special audio or video playback flagged beforehand. Subclasses
 * override the empty hooks for config, program, menu and back-button events, and deflate() strips
 * drawables from the view tree on close.
 */
package sg.vallavio.app.common;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.HashMap;

import org.json.JSONObject;
import org.w3c.dom.Document;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.service.RadioactiveAudioStatus;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.program.ProgramItem;

public abstract class RadioactiveViewController implements RadioactiveServiceConnection.Listener, RadioactiveAudioStatus.Listener, View.OnClickListener, IRadioactiveViewListener, SharedPreferences.OnSharedPreferenceChangeListener
{

	/*****************************************************************************************
	 *
	 * 												VARS
	 *
	 *****************************************************************************************/

	public final RadioactiveActivity mainActivity;
	/**
	 * Root of this controller's layout; lookups, posted runnables and visibility changes all go
	 * through it.
	 */
	public final View controllerView;
	/**
	 * Held weakly so this controller does not keep its parent alive; every forward checks get()
	 * for null first.
	 */
	public final WeakReference<IRadioactiveViewListener> listener;

	/**
	 * The two flags are set by the stop...OnPop methods and consumed once by
	 * stopSpecialMediaPlaybackIfNeeded when a child is closed through View__closeChild.
	 */
	private boolean bStopSpecialAudioMediaPlaybackOnChildPop = false;
	private boolean bStopSpecialVideoMediaPlaybackOnChildPop = false;
	public String controllerId = "";
	public String displayTitle = "";

	// Helper vars
	protected boolean bIsServiceConnected = false;
	protected final HashMap<String, RadioactiveViewController> subViews = new HashMap<String, RadioactiveViewController>();
	/**
	 * Set only by deflate and never reset here; after that the view tree has lost its children and
	 * image drawables.
	 */
	public boolean bIsViewDeflated = false;
	/**
	 * Checked by onClose; clearing it keeps the view tree intact when the controller closes.
	 */
	public boolean bDeflateOnClose = true;

	// Common Radioactive UI entities
	public final RadioactiveAudioStatus audioState = new RadioactiveAudioStatus(this);
	/**
	 * When false, the service callbacks below only track bIsServiceConnected and never touch
	 * audioState.
	 */
	protected boolean bAutoUpdateCommonUI = true;
	/**
	 * These widget fields stay null until a subclass assigns them, and each method that uses one
	 * checks for null, so a layout may omit any of them.
	 */
	public ImageButton btn_viewClose;
	public ImageView img_viewTitle;
	public TextView lbl_viewTitle;

	public ImageView img_stationLogo;
	public TextView lbl_stationName;
	public TextView lbl_stationDescription;

	public TextView lbl_audioStatus;

	public ImageView img_albumCover;
	public TextView lbl_metaTrackTitle;
	public TextView lbl_metaArtistName;
	public TextView txt_metaLyrics;

	/*****************************************************************************************
	 *
	 * 											CTOR/DTOR
	 *
	 *****************************************************************************************/

	public RadioactiveViewController(RadioactiveActivity _mainActivity, View _controllerView, IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI)
	{
		// Field initializers, including audioState which is handed this, run before these
		// assignments, so during that call mainActivity, controllerView and listener are still
		// null.
		mainActivity = _mainActivity;
		controllerView = _controllerView;
		listener = new WeakReference<IRadioactiveViewListener>(_listener);
		bAutoUpdateCommonUI = _bAutoUpdateCommonUI;
	}

	/*****************************************************************************************
	 *
	 * 										PUBLIC INTERFACE
	 *
	 *****************************************************************************************/

	public void initViewImages()
	{
		// Override to provide custom UI initialisation logic
		System.gc();
	}

	/**
	 * Empty hooks for XML and JSON configuration; bFromCache tells an override whether the data
	 * came from cache.
	 */
	public void onConfigUpdated(Document config, boolean bFromCache)
	{
	}

	public void onConfigUpdated(JSONObject config, boolean bFromCache)
	{
	}

	public void onOnAirProgramUpdated(final ProgramItem program)
	{
	}

	/**
	 * Also called from RadioactiveService__onFileDownloadOperationCompleted when an image of the
	 * current program finishes downloading.
	 */
	public void onOnAirProgramImageUpdated(final ProgramItem program)
	{
	}

	/**
	 * Always reports true; unless bDeflateOnClose was cleared, the view tree is stripped and
	 * should not be shown again.
	 */
	public boolean onClose()
	{
		if (bDeflateOnClose)
			deflate();
		return true;
	}

	public void setVisibility(int visibility)
	{
		controllerView.setVisibility(visibility);
	}

	public int getVisibility()
	{
		return controllerView.getVisibility();
	}

	public String getString(int resId)
	{
		// Resource id 0 maps to an empty string instead of a lookup, since 0 is never a valid
		// resource id.
		return (resId == 0 ? "" : mainActivity.getString(resId));
	}

	public View findViewById(int viewId)
	{
		return controllerView.findViewById(viewId);
	}

	public void setOnClickListener(View... views)
	{
		for (View v : views)
		{
			// Null entries are skipped, so results of findViewById for absent views can be passed
			// straight in.
			if (v != null)
				v.setOnClickListener(this);
		}
	}

	public void post(Runnable action)
	{
		// Runs on the UI thread through the root view's message queue.
		controllerView.post(action);
	}

	public void postDelayed(Runnable action, long delayMilliseconds)
	{
		controllerView.postDelayed(action, delayMilliseconds);
	}

	public void removeCallbacks(Runnable action)
	{
		// Only cancels runnables posted with this same instance.
		controllerView.removeCallbacks(action);
	}

	public View inflateView(int layoutId, ViewGroup rootOrNull)
	{
		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		// With a non-null root the inflated layout is attached and the root is returned; with null
		// the new view is returned unattached.
		return inflater.inflate(layoutId, rootOrNull);
	}

	public View inflateView(int layoutId, int rootLayoutId)
	{
		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		// If rootLayoutId is not found, the root is null and the inflated view comes back
		// unattached.
		return inflater.inflate(layoutId, (ViewGroup) findViewById(rootLayoutId));
	}

	/**
	 * Marks the controller deflated, then recursively detaches drawables and children from
	 * controllerView before requesting garbage collection.
	 */
	public void deflate()
	{
		// Mark view as deflated
		bIsViewDeflated = true;

		// Unbind all drawables
		unbindDrawables(controllerView);

		// Signal GC
		System.gc();
	}

	/**
	 * Walks the tree depth first, clearing drawable callbacks so drawables no longer refer back to
	 * their views.
	 */
	private void unbindDrawables(View view)
	{
		if (view.getBackground() != null)
		{
			view.getBackground().setCallback(null);
		}
		if (view instanceof ImageView)
		{
			ImageView imgView = (ImageView)view;
			if (imgView.getDrawable() != null)
			{
				imgView.getDrawable().setCallback(null);
				imgView.setImageDrawable(null);
				// An ImageView has no children, so nothing further is needed once its drawable is
				// cleared.
				return;
			}
		}
		else if (view instanceof ViewGroup)
		{
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
			{
				// Children are visited before removeAllViews, because after removal they could no
				// longer be reached.
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			// Some ViewGroups, such as AdapterView, throw UnsupportedOperationException from
			// removeAllViews; the exception is swallowed so the walk still ends normally.
			try { 
				((ViewGroup)view).removeAllViews();
			} catch (UnsupportedOperationException ex) { }
		}
	}

	public void setBackgroudDrawable(Drawable image)
	{
		controllerView.setBackgroundDrawable(image);
	}

	/**
	 * ImageViews receive the drawable as their image and any other view receives it as background;
	 * a click listener is added only when requested and the view exists.
	 */
	public void initCustomViewWithImage(int viewId, Drawable image, boolean bHasClick)
	{
		View view = findViewById(viewId);

		if (view instanceof ImageView)
			((ImageView) view).setImageDrawable(image);
		else if (view instanceof ImageButton)
			((ImageButton) view).setImageDrawable(image);
		else if (view != null)
			view.setBackgroundDrawable(image);

		if (bHasClick && view != null)
			view.setOnClickListener(this);
	}

	public void initCustomTextView(int viewId, String text, int color)
	{
		View view = findViewById(viewId);
		if (view instanceof TextView)
		{
			// A null text keeps the current text but the colour is still applied.
			if (text != null)
				((TextView) view).setText(text);
			((TextView) view).setTextColor(color);
		}
	}

	public void initCustomTextView(int viewId, String text)
	{
		View view = findViewById(viewId);
		if (view instanceof TextView)
			((TextView) view).setText(text);
	}

	public void initCustomView(int viewId, boolean bHasClick)
	{
		View view = findViewById(viewId);

		// Does nothing if the view is missing or no click handling is wanted.
		if (view != null && bHasClick)
			view.setOnClickListener(this);
	}

	public String getDeviceId()
	{
		return RadioactiveApp.DEVICE_ID;
	}

	/*****************************************************************************************
	 *
	 * 											HELPERS
	 *
	 *****************************************************************************************/

	@Override
	public void onClick(View v)
	{
		// Every click registered through setOnClickListener here goes to View__viewClicked, which
		// a subclass may override or leave to forward to the parent.
		View__viewClicked(this, v);
	}

	/**
	 * Each "@@" is replaced, e.g. "Buffering @@%" with "40" gives "Buffering 40%"; a null param
	 * returns the string unchanged, placeholder included.
	 */
	public String getParameterizedString(int resId, String param)
	{
		// Replaces the "@@" placeholder in the resource string with param
		return (param == null ? getString(resId) : getString(resId).replace("@@", param));
	}

	public void setResText(TextView v, int resId, String param)
	{
		// Resource id 0 clears the label.
		if (v != null)
			v.setText(resId == 0 ? "" : getParameterizedString(resId, param));
	}

	public void showToast(int resId)
	{
		Toast.makeText(mainActivity, resId, Toast.LENGTH_SHORT).show();
	}

	public void showToast(String text)
	{
		Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Called on each child close; each flag is cleared before its stop call so a request fires
	 * once.
	 */
	public void stopSpecialMediaPlaybackIfNeeded()
	{
		if (bStopSpecialAudioMediaPlaybackOnChildPop)
		{
			bStopSpecialAudioMediaPlaybackOnChildPop = false;
			mainActivity.stopSpecialAudioPlayback();
		}
		if (bStopSpecialVideoMediaPlaybackOnChildPop)
		{
			bStopSpecialVideoMediaPlaybackOnChildPop = false;
			mainActivity.stopSpecialVideoPlayback();
		}
	}

	/**
	 * Arms a video stop for the next child closed through this controller.
	 */
	public void stopSpecialVideoMediaPlaybackOnPop()
	{
		bStopSpecialVideoMediaPlaybackOnChildPop = true;
	}

	public void stopSpecialAudioMediaPlaybackOnPop()
	{
		bStopSpecialAudioMediaPlaybackOnChildPop = true;
	}

	public void aux__displayMetaCover(MusicMeta meta)
	{
		if (img_albumCover != null)
		{
			// Fallback order: cached cover file, then the theme's "common__nocover" image, then
			// the built-in default cover.
			Drawable defaultImg = mainActivity.themesManager.getImageDrawable("common__nocover");
			if (meta == null || meta.cover_url == null)
			{
				if (defaultImg != null)
					img_albumCover.setImageDrawable(defaultImg);
				else
					img_albumCover.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultAlbumCover));
			}
			else
			{
				// Looks up the file cached for cover_url; null means it is not downloaded yet, and
				// the download-complete callback redraws it later.
				Drawable img = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(meta.cover_url), true);
				if (img == null)
				{
					if (defaultImg != null)
						img_albumCover.setImageDrawable(defaultImg);
					else
						img_albumCover.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultAlbumCover));
				}
				else
					img_albumCover.setImageDrawable(img);
			}
		}
	}

	public void aux__displayStationLogo(MusicStation station)
	{
		if (img_stationLogo != null)
		{
			// Unlike the cover, the logo has no themed fallback and goes straight to the built-in
			// default.
			if (station == null || station.logoUrl == null)
			{
				img_stationLogo.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultStationLogo));
			}
			else
			{
				Drawable img = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(station.logoUrl), true);
				if (img == null)
				{
					img_stationLogo.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultStationLogo));
				}
				else
					img_stationLogo.setImageDrawable(img);
			}
		}
	}

	/*****************************************************************************************
	 *
	 * 										RadioactiveAudioStatus.Listener
	 *
	 *****************************************************************************************/

	@Override
	public void Audio__onMetaUpdated(MusicMeta newMeta)
	{
		// The cover is updated even when no text widgets are assigned.
		aux__displayMetaCover(newMeta);

		String artist = null;
		String title = null;
		MusicStation station = audioState.getCurrentStation();

		// Artist and title are used only when both are non-empty; otherwise the station's name and
		// description stand in, and with no station both labels become empty.
		if (newMeta != null && !StringUtils.IsNullOrEmpty(newMeta.artist) && !StringUtils.IsNullOrEmpty(newMeta.title))
		{
			artist = newMeta.artist;
			title = newMeta.title;
		}
		else if (station != null)
		{
			artist = station.name;
			title = station.description;
		}

		if (lbl_metaTrackTitle != null)
		{
			lbl_metaTrackTitle.setText(StringUtils.EmptyIfNull(title));
			// Selecting the label lets a marquee-configured TextView scroll long text.
			lbl_metaTrackTitle.setSelected(true);
		}

		if (lbl_metaArtistName != null)
		{
			lbl_metaArtistName.setText(StringUtils.EmptyIfNull(artist));
			lbl_metaArtistName.setSelected(true);
		}

		if (txt_metaLyrics != null)
		{
			// An empty lyrics value is replaced by the lyrics-not-available string.
			String s = (newMeta != null) ? StringUtils.EmptyIfNull(newMeta.lyrics) : null;
			txt_metaLyrics.setText(StringUtils.IsEmpty(s) ? RadioactiveApp.shared.app__getResource(RadioactiveApp.StringRes.Meta__LyricsNotAvailable) : s);
		}
	}

	@Override
	public void Audio__onMusicStationUpdated(MusicStation newStation)
	{
		aux__displayStationLogo(newStation);
		// A null station clears both labels, and aux__displayStationLogo shows the default logo.
		if (lbl_stationName != null)
			lbl_stationName.setText(newStation != null ? newStation.name : "");
		if (lbl_stationDescription != null)
			lbl_stationDescription.setText(newStation != null ? newStation.description : "");
	}

	@Override
	public void Audio__onPlaybackStatusUpdated(boolean bPlaybackStarted)
	{

	}

	@Override
	public void Audio__onBufferStatusUpdated(int percentFilled)
	{

	}

	@Override
	public void Audio__onStringStatusUpdated(int stringResId, String param)
	{
		// A resource id of 0, as sent on connect and disconnect, clears the status label.
		setResText(lbl_audioStatus, stringResId, param);
	}

	/*****************************************************************************************
	 *
	 * 										HOME MENU CALLBACKS
	 *
	 *****************************************************************************************/

	public boolean onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Menu and back-button defaults return false; subclasses override them to report handling.
		return false;
	}

	public boolean onPrepareOptionsMenu(Menu menu, MenuInflater inflater)
	{
		return false;
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		return false;
	}

	public boolean onBackButtonPressed()
	{
		return false;
	}

	/*****************************************************************************************
	 *
	 * 									RadioactiveServiceConnection.Listener
	 *
	 *****************************************************************************************/

	@Override
	public void RadioactiveService__onServiceConnected(boolean bIsPlaying, MusicStation currentMusicStation, MusicMeta currentMusicMeta)
	{
		// The connection flag is tracked even when auto-update is off.
		bIsServiceConnected = true;
		if (bAutoUpdateCommonUI)
		{
			// Station is set before meta, since Audio__onMetaUpdated reads the current station for
			// its fallback text.
			audioState.setCurrentStation(currentMusicStation);
			audioState.setCurrentMeta(currentMusicMeta);
			// Status text and buffer are reset because no prior service state is known.
			audioState.setStringAudioStatus(0, null);
			audioState.setPlaybackStarted(bIsPlaying);
			audioState.setBufferStatus(0);
		}
	}

	@Override
	public void RadioactiveService__onMusicBufferStatusUpdate(int percentFilled)
	{
		// Buffer percentages pass straight through to audioState.
		if (bAutoUpdateCommonUI)
			audioState.setBufferStatus(percentFilled);
	}

	@Override
	public void RadioactiveService__onMusicMetaUpdate(MusicMeta musicMeta)
	{
		if (bAutoUpdateCommonUI)
			audioState.setCurrentMeta(musicMeta);
	}

	@Override
	public void RadioactiveService__onMusicStatusUpdate(int statusStringResId, String parameter)
	{
		if (bAutoUpdateCommonUI)
			audioState.setStringAudioStatus(statusStringResId, parameter);
	}

	@Override
	public void RadioactiveService__onServiceDisconnected()
	{
		// Station and meta are kept, so labels still show the last playing item after
		// disconnection.
		bIsServiceConnected = false;
		if (bAutoUpdateCommonUI)
		{
			audioState.setPlaybackStarted(false);
			audioState.setStringAudioStatus(0, null);
			audioState.setBufferStatus(0);
		}
	}

	@Override
	public void RadioactiveService__onStartPlayback(MusicStation musicStation)
	{
		if (bAutoUpdateCommonUI)
		{
			// A new playback starts with its buffer at 0 percent.
			audioState.setCurrentStation(musicStation);
			audioState.setPlaybackStarted(true);
			audioState.setBufferStatus(0);
		}
	}

	@Override
	public void RadioactiveService__onStopPlayback()
	{
		if (bAutoUpdateCommonUI)
		{
			audioState.setPlaybackStarted(false);
			audioState.setBufferStatus(0);
		}
	}

	@Override
	public void RadioactiveService__onAudioStreamStart(boolean isCurrentInstance, MusicStation musicStation)
	{

	}

	@Override
	public void RadioactiveService__onAudioStreamStop(boolean isCurrentInstance, MusicStation musicStation, int streamDurationSeconds)
	{

	}

	@Override
	public void RadioactiveService__onStopPlaybackTimerActivated()
	{

	}

	@Override
	public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult result)
	{

	}

	@Override
	public void RadioactiveService__onStationChanged(MusicStation musicStation)
	{
		// Only the station changes here; meta stays until the service reports new meta.
		if (bAutoUpdateCommonUI)
			audioState.setCurrentStation(musicStation);
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError)
	{
		// Runs regardless of bAutoUpdateCommonUI or error; after a failed download the cache
		// lookups find nothing and defaults are shown.
		RadioactivePrefs prefs = RadioactivePrefs.shared();
		MusicStation mStation = audioState.getCurrentStation();
		// fileUrl is dereferenced directly, so it must not be null.
		if (mStation != null && fileUrl.equals(mStation.logoUrl))
			aux__displayStationLogo(mStation);
		MusicMeta mMeta = audioState.getCurrentMeta();
		if (mMeta != null && fileUrl.equals(mMeta.cover_url))
			aux__displayMetaCover(mMeta);
		ProgramItem mProgram = prefs.curProgram;
		// A match on any of the program's three URLs triggers onOnAirProgramImageUpdated for the
		// program stored in shared preferences.
		if (mProgram != null && (fileUrl.equals(mProgram.url_logo) || fileUrl.equals(mProgram.url_logo_small) || fileUrl.equals(mProgram.url_meta)))
			onOnAirProgramImageUpdated(mProgram);
	}

	/*****************************************************************************************
	 *
	 * 										OnSharedPreferenceChangeListener
	 *
	 *****************************************************************************************/

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{

	}

	/*****************************************************************************************
	 *
	 * 										IRadioactiveViewListener
	 *
	 *****************************************************************************************/

	public void View__viewClicked(RadioactiveViewController controller, View v)
	{
		// If the parent has been collected, the click is dropped silently.
		IRadioactiveViewListener m_listener = listener.get();
		if (m_listener != null)
			m_listener.View__viewClicked(controller, v);
	}

	public void View__closeChild(RadioactiveViewController child)
	{
		// Pending special playback is stopped before the parent is told, so it ends even if the
		// parent is gone.
		stopSpecialMediaPlaybackIfNeeded();
		IRadioactiveViewListener m_listener = listener.get();
		if (m_listener != null)
			m_listener.View__closeChild(child);
	}

	public void onCloseRequired()
	{
		IRadioactiveViewListener m_listener = listener.get();
		// Asks the parent to close this controller; it is the parent's own View__closeChild that
		// consumes the parent's stop flags.
		if (m_listener != null)
			m_listener.View__closeChild(this);
	}

}
