/*
 * Carries the song-info controller's construction values as entries in the inherited arguments
 * map. The base title-controller values go to the superclass, while station, meta, share view and
 * its show type are stored under the four keys below. SongInfoViewController reads them back
 * through the typed getters.
 */
package sg.vallavio.views.controllers.song;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.share.ShareViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class SongInfoViewControllerArguments extends TitleViewControllerArguments {
	public static final String MUSIC_STATION_KEY = "station";
	public static final String MUSIC_META_KEY = "meta";
	public static final String SHARE_VIEW_KEY = "share_view";
	public static final String SHARE_VIEW_TYPE_KEY = "share_view_type";
	
	/**
	 * Passes null for every reference and false for bAutoUpdateCommonUI.
	 */
	public SongInfoViewControllerArguments() {
		this(null, null, null, false, null, null, null, null, null);
	}

	public SongInfoViewControllerArguments(
			RadioactiveActivity _activity,
			View _controllerView,
			IRadioactiveViewListener _listener,
			boolean _bAutoUpdateCommonUI,
			TitleBar _title,
			MusicStation _station,
			MusicMeta _meta,
			ShareViewController _share_view,
			MainViewController.ShowType _showType) {
		super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title);
		this.arguments.put(MUSIC_STATION_KEY, _station);
		this.arguments.put(MUSIC_META_KEY, _meta);
		this.arguments.put(SHARE_VIEW_KEY, _share_view);
		this.arguments.put(SHARE_VIEW_TYPE_KEY, _showType);
	}

	/**
	 * Each getter casts the stored entry back to its type; a value of another type under the key
	 * throws ClassCastException, and a null entry gives null.
	 */
	public MusicStation getMusicStation() {
		return (MusicStation) this.arguments.get(MUSIC_STATION_KEY);
	}

	public MusicMeta getMusicMeta() {
		return (MusicMeta) this.arguments.get(MUSIC_META_KEY);
	}

	public ShareViewController getShareView() {
		return (ShareViewController) this.arguments.get(SHARE_VIEW_KEY);
	}

	public MainViewController.ShowType getShareViewShowType() {
		return (MainViewController.ShowType) this.arguments.get(SHARE_VIEW_TYPE_KEY);
	}
}
