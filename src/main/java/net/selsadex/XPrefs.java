/*
 * Customizes the app's shared preferences helper: ads from app config are always turned off, and
 * the favorites helpers take only a song or song id, filling in null and true for the base
 * method's other arguments.
 */
package net.selsadex;

import android.app.Activity;
import android.os.Handler;

import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.MusicMeta;

public class XPrefs extends RadioactivePrefs {
	
	public XPrefs(Activity activity, Handler handler) {
		super(activity, handler, null);
	}

	/**
	 * Casts the inherited shared instance, so this returns null before one is set and throws
	 * ClassCastException if it holds some other RadioactivePrefs type.
	 */
	public static XPrefs shared(){
		return (XPrefs)sharedInstance;
	}

	//no ads from app config for sph
	@Override
	public boolean getAdsFromAppConfig() {
		return false;
	}
	
	//remove stationId from favorites
	public void addSongToFavorites(MusicMeta song) {
		super.addSongToFavorites(null, song, null, true);
	}
	
	public void deleteSongFromFavorites(String songId) {
		super.deleteSongFromFavorites(null, songId, null, true);
	}
}
