/*
 * Extends the title-controller argument bundle with the station, the track metadata and the
 * cover-as-background flag, each stored under its own key in the inherited arguments map.
 * ShareViewController's single-argument constructor reads them back through the typed getters.
 */
package sg.vallavio.views.controllers.share;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class ShareViewControllerArguments extends TitleViewControllerArguments {

	public static final String MUSIC_STATION_KEY = "station";
	public static final String MUSIC_META_KEY = "meta";
	public static final String USE_ALBUM_AS_BG = "albumAsBg";
	
	public ShareViewControllerArguments() {
		// Stores nulls and false, so useAlbumAsBackground returns false rather than failing on a
		// missing entry.
		this(null, null, null, false, null, null, null, false);
	}
	
	public ShareViewControllerArguments(	final RadioactiveActivity _mainActivity,
											final View _controllerView,
											final IRadioactiveViewListener _listener,
											final boolean _bAutoUpdateCommonUI,
											final TitleBar _titleBar,
											final MusicStation _station,
											final MusicMeta _meta,
											final boolean _bAlbumAsBg){
		super(_mainActivity, _controllerView, _listener, _bAutoUpdateCommonUI, _titleBar);
		arguments.put(MUSIC_STATION_KEY, _station);
		arguments.put(MUSIC_META_KEY, _meta);
		// The boolean is autoboxed into the map, which is what lets useAlbumAsBackground cast and
		// unbox it.
		arguments.put(USE_ALBUM_AS_BG, _bAlbumAsBg);
	}
	
	public MusicStation getMusicStation(){
		return (MusicStation)arguments.get(MUSIC_STATION_KEY);
	}
	public MusicMeta getMusicMeta(){
		return (MusicMeta)arguments.get(MUSIC_META_KEY);
	}
	public boolean useAlbumAsBackground(){
		// Unboxing a null would throw NullPointerException, so the key must hold a Boolean; both
		// constructors store one.
		return (Boolean)arguments.get(USE_ALBUM_AS_BG);
	}
	
	
}
