/*
 * Shows a sharing screen for a station and, optionally, its current track: artist and title
 * labels, an album cover or a faded cover background, and Facebook, email and Twitter buttons. The
 * constructor resolves optional views by name, fills the labels, themes the buttons and then
 * decides where the cover goes. Facebook posts through the activity at once. Twitter first opens
 * an editable dialog holding the share message. Email launches a mail intent and reports the share
 * to analytics through the service.
 */
package sg.vallavio.views.controllers.share;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.utils.IntentSupport;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class ShareViewController extends TitleViewController {
	/**
	 * May be null when no track is known. Uses in this class test it before reading its fields;
	 * otherwise it is only passed on to the activity's share helpers.
	 */
	protected final MusicMeta meta;
	/**
	 * Read without a null check in doShareEmail, so email sharing needs a non-null station.
	 */
	protected final MusicStation station;
	
	protected final ImageView img_albumCover;
	protected final ImageView img_bg;
	protected final ImageButton btn_facebook;
	protected final ImageButton btn_email;
	protected final ImageButton btn_twitter;
	
	public ShareViewController(final ShareViewControllerArguments args){
		this(args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args.getTitleBar(),args.getMusicStation(), args.getMusicMeta(), args.useAlbumAsBackground());
	}
	public ShareViewController(final RadioactiveActivity mainActivity,final View _controllerView, final IRadioactiveViewListener _listener, final TitleBar _titleBar, final MusicStation _station, final MusicMeta _meta, final boolean _bAlbumAsBg){
		super(mainActivity, _controllerView, _listener, false, _titleBar);
		meta = _meta;
		station = _station;
		// A view is kept only when the named view exists with the expected class; otherwise the
		// final field is null and is tested before use.
		if (RadioactiveApp.shared != null){
			final View albumCoverView = findViewById(RadioactiveApp.shared.getViewIdForName("img_albumCover"));
			if (albumCoverView instanceof ImageView)
				img_albumCover = (ImageView)albumCoverView;
			else
				img_albumCover = null;
			final View bgView = findViewById(RadioactiveApp.shared.getViewIdForName("share__bg"));
			if (bgView instanceof ImageView)
				img_bg = (ImageView)bgView;
			else
				img_bg = null;
			final View facebookView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_share_facebook"));
			if (facebookView instanceof ImageButton)
				btn_facebook = (ImageButton)facebookView;
			else
				btn_facebook = null;
			final View emailView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_share_email"));
			if (emailView instanceof ImageButton)
				btn_email = (ImageButton)emailView;
			else
				btn_email = null;
			final View twitterView = findViewById(RadioactiveApp.shared.getViewIdForName("btn_share_twitter"));
			if (twitterView instanceof ImageButton)
				btn_twitter = (ImageButton)twitterView;
			else
				btn_twitter = null;
			// name
			View labelView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_shareArtistName"));
			if (labelView instanceof TextView){
				final TextView lblArtist = (TextView)labelView;
				// Artist and title are framed by dashText, so an artist Foo shows as "- Foo -". A
				// missing track or an empty field leaves the label blank.
				lblArtist.setText((_meta == null || StringUtils.IsNullOrEmpty(_meta.artist)) ? "" : dashText(_meta.artist));
				// Selecting the label is what lets a TextView set up for marquee scrolling
				// actually scroll long text.
				lblArtist.setSelected(true);
			}
			// title
			labelView = findViewById(RadioactiveApp.shared.getViewIdForName("lbl_shareTrackTitle"));
			if (labelView instanceof TextView){
				final TextView lblTitle = (TextView)labelView;
				lblTitle.setText((_meta == null || StringUtils.IsNullOrEmpty(_meta.title)) ? "" : dashText(_meta.title));
				lblTitle.setSelected(true);
			}
			setOnClickListener(btn_facebook,btn_email,btn_twitter);

		} else {
			// Every final view field must be assigned on this path too, which leaves the click
			// listeners unwired.
			img_albumCover = null;
			img_bg = null;
			btn_facebook = null;
			btn_email = null;
			btn_twitter = null;
		}
		// Buttons are themed before the cover is placed, because updateAlbumCover may then change
		// img_bg's image and visibility.
		initViewImages();
		updateAlbumCover(_bAlbumAsBg);
	}
	private String dashText(final String text){
		// Wraps the text in spaced dashes, so Hello becomes "- Hello -".
		return "- " + StringUtils.EmptyIfNull(text) + " -";
	}

	@Override
	public void setBackgroudDrawable(final Drawable image) {
		// Unlike the chart screen, a non-null image also makes the view visible again, so a
		// background hidden by an earlier null call can come back.
		if (img_bg != null){
			if (image != null){
				img_bg.setImageDrawable(image);
				img_bg.setVisibility(View.VISIBLE);
			} else {
				img_bg.setVisibility(View.GONE);
			}
		} else
			super.setBackgroudDrawable(image);
	}
	@Override
	public void initViewImages(){
		super.initViewImages();
		
		// Each share button shows only when the theme supplies an image for it. A theme without
		// one hides the button, so that share path is not offered.
		if (btn_facebook != null){
			final Drawable img = mainActivity.themesManager.getButtonDrawable("share__btn_facebook");

			if (img != null){
				btn_facebook.setImageDrawable(img);
				btn_facebook.setVisibility(View.VISIBLE);
			}
			else
				btn_facebook.setVisibility(View.GONE);
		}
		if (btn_email != null){
			final Drawable img = mainActivity.themesManager.getButtonDrawable("share__btn_email");
			if (img != null){
				btn_email.setImageDrawable(img);
				btn_email.setVisibility(View.VISIBLE);
			}else
				btn_email.setVisibility(View.GONE);
		}
		if (btn_twitter != null){
			final Drawable img = mainActivity.themesManager.getButtonDrawable("share__btn_twitter");
			if (img != null){
				btn_twitter.setImageDrawable(img);
				btn_twitter.setVisibility(View.VISIBLE);
			} else
				btn_twitter.setVisibility(View.GONE);
		}
	}
	private void updateAlbumCover(final boolean bAlbumAsBg){
		// There are two modes. With bAlbumAsBg false and a cover view present, the cover goes into
		// img_albumCover. Otherwise img_bg is used, either for a faded copy of the cover or for
		// the themed share background.
		if ((img_albumCover != null) && !(bAlbumAsBg)){
			// No track, or no cover URL, shows the bundled default cover. A URL whose file is not
			// cached also falls back to it, because no download is requested here.
			if (meta == null || meta.cover_url == null)
				img_albumCover.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultAlbumCover));
			else {
				final String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(meta.cover_url);
				final Drawable img = RadioactiveCacheManager.GetFileDrawable(fileName, true);
				if (img == null)
					img_albumCover.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultAlbumCover));
				else
					img_albumCover.setImageDrawable(img);
			}
		} else {
			if (img_bg != null){
				img_bg.setVisibility(View.VISIBLE);
				if (bAlbumAsBg){
					// ImageView alpha runs from 0 to 255, so 63 draws the background at about a
					// quarter opacity.
					img_bg.setAlpha(63);
					if (meta == null || meta.cover_url == null)
						img_bg.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultAlbumCover));
					else {
						final String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(meta.cover_url);
						// Making a new instance from the constant state gives img_bg its own
						// Drawable object rather than the one the cache returned.
						final Drawable img = RadioactiveCacheManager.GetFileDrawable(fileName, true);
						if (img == null)
							img_bg.setImageBitmap(RadioactiveApp.shared.app__getResourceAsBitmap(RadioactiveApp.DrawableRes.defaultAlbumCover));
						else
							img_bg.setImageDrawable(img.getConstantState().newDrawable());	// New instance
					}
				} else {
					// Without the cover as background, img_bg shows the themed share background,
					// or is hidden when the theme has none.
					final Drawable img = mainActivity.themesManager.getImageDrawable("share__bg");
					if (img != null)
						img_bg.setImageDrawable(img);
					else
						img_bg.setVisibility(View.GONE);
				}
			}
		}
	}
	@Override
	public void onClick(final View v){
		super.onClick(v);
		// Facebook hands the unexpanded themed status text to Share__updateStatus together with
		// station and meta, while Twitter first expands its text with getShareMessage for the
		// dialog.
		if (v == btn_facebook){
			mainActivity.Share__updateStatus(RadioactiveActivity.ShareAPI.FACEBOOK, mainActivity.themesManager.getText("Share__FB_Status"), station, meta);
		}else if (v == btn_email)
			doShareEmail();
		else if (v == btn_twitter){
			doPostStatus(RadioactiveActivity.ShareAPI.TWITTER, mainActivity.themesManager.getText("Share__Twitter_Status"));
		}
	}
	private void doPostStatus(final RadioactiveActivity.ShareAPI api, final String msg){
		// The template is expanded with station and track details and placed in an EditText, so
		// the user can edit it before posting; the positive button sends whatever the field then
		// holds.
		final String shareMessage = RadioactiveActivity.getShareMessage(msg, station, meta);
		final EditText input = new EditText(mainActivity);
		input.setText(shareMessage);
		// Title, message and the post label come from theme texts, while the close label is passed
		// as a string resource id looked up by name.
		new AlertDialog.Builder(mainActivity).setTitle(mainActivity.themesManager.getText("Share__statusDlg_title")).setMessage(mainActivity.themesManager.getText("Share__statusDlg_msg")).setView(input).setPositiveButton(mainActivity.themesManager.getText("Share__btn_Post"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				final Editable value = input.getText();
				mainActivity.Share__updateStatus(api, value.toString(), station, meta);
			}
		}).setNegativeButton(RadioactiveApp.shared.getStringIdForName("Common__btn_close"), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int whichButton) {
				//... None. No cancel handling
			}
		}).show();
	}
	private void doShareEmail(){
		// Station name and description are reported as artist and title unless meta has a
		// non-empty songId, in which case the track's artist and title are used. These values go
		// only to analytics; the mail text comes from getShareMessage.
		String artist = station.name;
		String songTitle = station.description;
		if(meta!=null && !StringUtils.IsNullOrEmpty(meta.songId)){
			artist = meta.artist;
			songTitle = meta.title;
		}
		// Subject and body are theme templates that getShareMessage expands with the station and
		// track.
		IntentSupport.launchEmailActivity("", 
				null, 
				RadioactiveActivity.getShareMessage(mainActivity.themesManager.getText("Share__Email_Subject"), station, meta), 
				RadioactiveActivity.getShareMessage(mainActivity.themesManager.getText("Share__Email_Body"), station, meta), mainActivity);
		// The share is reported right after the intent is launched, without any sign that the mail
		// was sent.
		mainActivity.service.Analytics__ReportShareMeta("email",station.id,artist,songTitle);
	}
	
}
