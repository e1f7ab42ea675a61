package views.song;

import android.view.View;

import net.selsadex.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.share.ShareViewController;
import sg.vallavio.views.controllers.song.SongInfoViewController;
import sg.vallavio.views.controllers.title.TitleBar;

/**
 * Song info for a song picked from a list (last played, favourites, top chart). It shows the song
 * it was given, not the live one, and is itself the listener of its votes and favourites.
 */
public class XSongInfoViewController extends SongInfoViewController implements RadioactiveActivity.IVoteListener {

	// Opened from the favourites: the favourites button removes the song
	protected final boolean bFromFavorites;

	public XSongInfoViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI,
			TitleBar _title, MusicStation _station, MusicMeta _meta, boolean _bFromFavorites) {
		// Before any playback there is no current station: the last played or default one stands in
		super(activity, _controllerView, _listener, _title,
				(_station != null) ? _station : RadioactivePrefs.shared().loadLastPlayedMusicStationFromPrefs(),
				_meta, null, null);
		bAutoUpdateCommonUI = _bAutoUpdateCommonUI;
		bFromFavorites = _bFromFavorites;

		if (btn_video != null && StringUtils.IsNullOrEmpty(meta.clip_url))
			btn_video.setVisibility(View.GONE);

		initVoteButtons();

		// The cover may still be downloading; its completion redraws it
		mainActivity.service.registerListener(this);
	}

	@Override
	public void initVoteButtons() {
		super.initVoteButtons();

		if (bFromFavorites && btn_addToFavs != null)
			btn_addToFavs.setEnabled(RadioactivePrefs.shared().isFavoriteSong(meta.songId));
	}

	@Override
	public void onClick(final View v) {
		if (v == btn_voteup || v == btn_votedown) {
			View__viewClicked(this, v);
			// Without a song id there is nothing to rate
			if (!StringUtils.IsNullOrEmpty(meta.songId))
				mainActivity.doRating(station, meta, (v == btn_voteup) ? 1 : -1, btn_voteup.getId(), btn_votedown.getId(), this);
		}
		else if (v == btn_addToFavs) {
			View__viewClicked(this, v);
			if (bFromFavorites)
				mainActivity.doDeleteFromFavorites(station, meta, btn_addToFavs.getId(), this);
			else
				mainActivity.doAddToFavorites(station, meta, btn_addToFavs.getId(), this);
		}
		else if (v == btn_share) {
			View__viewClicked(this, v);
			// Built on each tap, since a closed share screen is deflated
			final TitleBar shareTitle = new TitleBar("", "subcont_hdr_share", "", "", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE);
			mainActivity.view_main.showView(new ShareViewController(mainActivity, inflateView(R.layout.share, null), this, shareTitle, station, meta, false),
					MainViewController.ShowType.STACK_ADD);
		}
		else {
			super.onClick(v);
		}
	}

	@Override
	public void info__songVoted(int voteType, String songId) {
		// A song removed from the favourites closes its info, and the favourites list reloads
		if (voteType == FAVORITE_REMOVE_TYPE)
			onCloseRequired();
		else
			initVoteButtons();
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);

		if (!bCompletedWithError && fileUrl.equals(meta.cover_url))
			aux__displayMetaCover(meta);
	}
}
