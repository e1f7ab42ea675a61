/*
 * Shows the song-info screen for one track: artist, title, lyrics, album cover, background, and
 * buttons for voting, favorites, sharing and opening a video clip. The constructor looks up each
 * widget by its layout name through RadioactiveApp.shared, wires the clicks, applies theme images
 * and then pushes the meta through Audio__onMetaUpdated, which sets the enabled state of the vote
 * and favorites buttons. refresh re-reads meta and station from the activity's audio state and
 * repeats that update. onClick routes each press to the activity: rating, favorites, the share
 * view, stopping playback and a view intent.
 */
package sg.vallavio.views.controllers.song;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.share.ShareViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class SongInfoViewController extends TitleViewController {

	protected final ImageButton btn_voteup;
	protected final ImageButton btn_votedown;
	protected final ImageButton btn_share;
	protected final ImageButton btn_addToFavs;
	protected final ImageButton btn_video;

	/**
	 * Track shown on this screen; replaced by refresh and read by the vote, favorites and video
	 * actions.
	 */
	protected MusicMeta meta;
	protected MusicStation station;

	/**
	 * Controller and show mode handed to view_main.showView when the share button is pressed; a
	 * null share_view makes that button do nothing.
	 */
	protected final ShareViewController share_view;
	protected final MainViewController.ShowType share_view_type;

	protected final ImageView img_bg;

	protected final View lyrics_layout;
	protected final ImageView img_lyricsTitle;

	/**
	 * Unpacks the argument bag into the main constructor; bAutoUpdateCommonUI is not read from it,
	 * since that constructor always passes true.
	 */
	public SongInfoViewController(final SongInfoViewControllerArguments songInfoArgs) {
		this(songInfoArgs.getMainActivity(), songInfoArgs.getControllerView(), songInfoArgs.getRadioactiveViewListener(), songInfoArgs.getTitleBar(), songInfoArgs.getMusicStation(), songInfoArgs.getMusicMeta(), songInfoArgs.getShareView(), songInfoArgs.getShareViewShowType());
	}

	public SongInfoViewController(
			RadioactiveActivity activity,
			View _controllerView,
			IRadioactiveViewListener _listener,
			TitleBar _title,
			MusicStation _station, MusicMeta _meta, ShareViewController _share_view, MainViewController.ShowType _share_view_type) {
		super(activity, _controllerView, _listener,
				/* bAutoUpdateCommonUI */true,
				_title);

		this.meta = _meta;
		this.station = _station;
		this.share_view = _share_view;
		this.share_view_type = _share_view_type;

		// Reports the opening under the name "lyrics" with station id, artist and title, so
		// station and meta must be non-null here.
		this.mainActivity.service.Analytics__ReportViewOpenedWithMeta("lyrics", _station.id, this.meta.artist, this.meta.title);

		// Each widget is found by its layout name and kept only if it has the expected type,
		// otherwise the field is null and the themed setup in initViewImages skips it.
		if (RadioactiveApp.shared != null) {
			View artistNameView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__lbl_metaArtistName"));
			this.lbl_metaArtistName = (artistNameView instanceof TextView) ? (TextView) artistNameView : null;

			View trackTitleView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__lbl_metaTrackTitle"));
			this.lbl_metaTrackTitle = (trackTitleView instanceof TextView) ? (TextView) trackTitleView : null;

			View lyricsView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__txt_metaLyrics"));
			this.txt_metaLyrics = (lyricsView instanceof TextView) ? (TextView) lyricsView : null;

			View albumCoverView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__img_albumCover"));
			this.img_albumCover = (albumCoverView instanceof ImageView) ? (ImageView) albumCoverView : null;

			View voteUpView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__btn_vote_up"));
			this.btn_voteup = (voteUpView instanceof ImageButton) ? (ImageButton) voteUpView : null;

			View voteDownView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__btn_vote_down"));
			this.btn_votedown = (voteDownView instanceof ImageButton) ? (ImageButton) voteDownView : null;

			View shareButtonView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__btn_share"));
			this.btn_share = (shareButtonView instanceof ImageButton) ? (ImageButton) shareButtonView : null;

			View addToFavsView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__btn_addToFavs"));
			this.btn_addToFavs = (addToFavsView instanceof ImageButton) ? (ImageButton) addToFavsView : null;

			View videoButtonView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__btn_video"));
			this.btn_video = (videoButtonView instanceof ImageButton) ? (ImageButton) videoButtonView : null;

			View bgView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__img_bg"));
			this.img_bg = bgView instanceof ImageView ? (ImageView) bgView : null;

			View lyricsTitleView = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__img_sub_title_lyrics"));
			this.img_lyricsTitle = lyricsTitleView instanceof ImageView ? (ImageView) lyricsTitleView : null;

			this.lyrics_layout = this.findViewById(RadioactiveApp.shared.getViewIdForName("info__lyrics_layout"));
		}
		else {
			this.btn_voteup = null;
			this.btn_votedown = null;
			this.btn_share = null;
			this.btn_addToFavs = null;
			this.btn_video = null;

			this.img_bg = null;

			this.img_lyricsTitle = null;
			this.lyrics_layout = null;
		}

		// Registers this controller for clicks on all five buttons; onClick tells them apart by
		// identity.
		this.setOnClickListener(this.btn_share, this.btn_voteup, this.btn_votedown, this.btn_addToFavs, this.btn_video);

		// Theme images are applied first, then the initial meta is pushed, which also sets the
		// enabled state of the vote and favorites buttons.
		this.initViewImages();

		this.Audio__onMetaUpdated(this.meta);
	}

	/**
	 * With a dedicated background image view, a null image hides that view instead of clearing it;
	 * layouts without it fall back to the parent's handling.
	 */
	@Override
	public void setBackgroudDrawable(Drawable image) {
		if (img_bg != null) {
			if (image != null)
				img_bg.setImageDrawable(image);
			else
				img_bg.setVisibility(View.GONE);
		}
		else {
			super.setBackgroudDrawable(image);
		}
	}

	@Override
	public void Audio__onMetaUpdated(MusicMeta _meta) {
		super.Audio__onMetaUpdated(_meta);

		// initVoteButtons reads the meta field, not _meta, so the button state follows whatever
		// meta the constructor or refresh last stored.
		this.initVoteButtons();
	}

	/**
	 * All three buttons are disabled when there is no song id or the id equals the station's
	 * default meta id. Otherwise both vote buttons are disabled once this song was the last one
	 * voted, e.g. songId "s1" with lastSongVoted "s1", and favorites is disabled when the id
	 * equals lastFavSong.
	 */
	public void initVoteButtons() {
		if (meta == null || meta.songId == null || meta.songId.equals(station.metaDefaultId)) {
			if (this.btn_voteup != null)
				this.btn_voteup.setEnabled(false);

			if (this.btn_votedown != null)
				this.btn_votedown.setEnabled(false);

			if (this.btn_addToFavs != null)
				this.btn_addToFavs.setEnabled(false);
		}
		else {
			final boolean isVoted = mainActivity.lastSongVoted.equals(meta.songId);

			if (this.btn_voteup != null)
				this.btn_voteup.setEnabled(!isVoted);

			if (this.btn_votedown != null)
				this.btn_votedown.setEnabled(!isVoted);

			if (this.btn_addToFavs != null)
				this.btn_addToFavs.setEnabled(!mainActivity.lastFavSong.equals(meta.songId));
		}
	}

	/**
	 * Refresh current view to get update
	 */
	public void refresh() {
		// Refresh view
		meta = mainActivity.audioState.getCurrentMeta();
		station = mainActivity.audioState.getCurrentStation();

		// The video button is shown only when the new meta has a non-empty clip_url, which the
		// video press then opens.
		if (btn_video != null) {
			if (meta != null && !StringUtils.IsNullOrEmpty(meta.clip_url))
				btn_video.setVisibility(View.VISIBLE);
			else
				btn_video.setVisibility(View.GONE);
		}

		// Runs the same update as the constructor, so the labels and button states follow the new
		// meta.
		Audio__onMetaUpdated(meta);
	}

	@Override
	public void initViewImages() {
		super.initViewImages();

		this.mainActivity.themesManager.themeTextLabel(this.lbl_metaArtistName, "info_metaArtistName");
		this.mainActivity.themesManager.themeTextLabel(this.lbl_metaTrackTitle, "info_metaTrackTitle");
		this.mainActivity.themesManager.themeTextLabel(this.txt_metaLyrics, "info_metaLyrics");

		// For each button, a theme image replaces its icon; when the theme has none, the button is
		// hidden rather than left with its default look.
		if (this.btn_voteup != null) {
			final Drawable img = this.mainActivity.themesManager.getButtonDrawable("info__btn_vote_up");
			if (img != null)
				this.btn_voteup.setImageDrawable(img);
			else
				this.btn_voteup.setVisibility(View.GONE);
		}

		if (this.btn_votedown != null) {
			final Drawable img = this.mainActivity.themesManager.getImageDrawable("info__btn_vote_down");
			if (img != null)
				this.btn_votedown.setImageDrawable(img);
			else
				this.btn_votedown.setVisibility(View.GONE);
		}

		if (this.btn_share != null) {
			final Drawable img = this.mainActivity.themesManager.getImageDrawable("info__btn_share");
			if (img != null)
				this.btn_share.setImageDrawable(img);
			else
				this.btn_share.setVisibility(View.GONE);
		}

		if (this.btn_addToFavs != null) {
			final Drawable img = this.mainActivity.themesManager.getImageDrawable("info__btn_addToFavs");
			if (img != null)
				this.btn_addToFavs.setImageDrawable(img);
			else
				this.btn_addToFavs.setVisibility(View.GONE);
		}

		if (this.btn_video != null) {
			final Drawable img = this.mainActivity.themesManager.getImageDrawable("info__btn_video");
			if (img != null)
				this.btn_video.setImageDrawable(img);
			else
				this.btn_video.setVisibility(View.GONE);
		}

		if (this.img_lyricsTitle != null) {
			final Drawable img = this.mainActivity.themesManager.getImageDrawable("info__hdr_lyrics");
			if (img != null)
				this.img_lyricsTitle.setImageDrawable(img);
			else
				this.img_lyricsTitle.setVisibility(View.GONE);
		}

		// The lyrics area only gets a background when the theme supplies one; unlike the buttons,
		// it is never hidden.
		if (this.lyrics_layout != null) {
			final Drawable img = this.mainActivity.themesManager.getImageDrawable("info__img_lyrics_bg");
			if (img != null)
				this.lyrics_layout.setBackgroundDrawable(img);
		}
	}

	@Override
	public void onClick(final View v) {
		super.onClick(v);

		// Both vote buttons share one path, and presses are ignored while there is no song id.
		if (v == btn_voteup || v == btn_votedown) {
			if (meta == null || StringUtils.IsNullOrEmpty(meta.songId)) {
				return;
			}

			// The listener is read through get(); when it is null or not an IVoteListener,
			// instanceof fails and the press does nothing.
			final IRadioactiveViewListener _listener = this.listener.get();
			if (_listener instanceof RadioactiveActivity.IVoteListener) {
				// vote_value is 1 for the up button and -1 for the down button; both button ids
				// are passed along with it.
				mainActivity.doRating(station, meta,
						/* vote_value */(v == btn_voteup) ? 1 : -1,
						btn_voteup.getId(), btn_votedown.getId(),
						(RadioactiveActivity.IVoteListener) _listener);
			}
		}
		else if (v == btn_addToFavs) {
			final IRadioactiveViewListener _listener = this.listener.get();
			if (_listener instanceof RadioactiveActivity.IVoteListener) {
				mainActivity.doAddToFavorites(station, meta, btn_addToFavs.getId(), (RadioactiveActivity.IVoteListener) _listener);
			}
		}
		else if (v == btn_share) {
			if (this.share_view != null)
				this.mainActivity.view_main.showView(this.share_view, this.share_view_type);
		}
		else if (v == btn_viewRefresh) {

			// A press while isRefreshing is true is ignored; otherwise a toast appears, the
			// refresh button spins and refresh runs right away, not after the spin.
			if (!isRefreshing) {
				Toast.makeText(mainActivity, "Refreshing...", Toast.LENGTH_SHORT).show();

				// Spins from 359 to 0 degrees, counter-clockwise, around a point at 55% of the
				// button's width and 45% of its height.
				final RotateAnimation rotate = new RotateAnimation(359, 0, Animation.RELATIVE_TO_SELF, 0.55f, Animation.RELATIVE_TO_SELF, 0.45f);
				rotate.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {

					}

					public void onAnimationRepeat(Animation animation) {

					}

					public void onAnimationEnd(Animation animation) {
						isRefreshing = false;
					}
				});
				// 500 ms per turn with 3 repeats gives 4 turns, about 2000 ms, after which
				// onAnimationEnd clears isRefreshing.
				rotate.setDuration(500);
				rotate.setRepeatCount(3);
				rotate.setInterpolator(new LinearInterpolator());
				v.startAnimation(rotate);

				refresh();
			}
		}
		else if (v == btn_video) {
			// Stops the stream if it is playing, then hands clip_url to whatever app handles
			// ACTION_VIEW for that URI.
			if (mainActivity.service.audioStatus.isPlaybackStarted()) {
				mainActivity.service.doStopPlayback();
			}

			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(meta.clip_url));
			mainActivity.startActivity(intent);
		}
	}
}
