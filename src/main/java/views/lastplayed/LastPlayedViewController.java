/*
 * Shows the recently played tracks. Construction shows a loading indicator, wires the row click
 * handler and at once starts a background download of the list. On success, the JSON becomes
 * items, each cover URL is queued for caching and recorded in a set, and a fresh adapter replaces
 * the old one. When the service later reports a finished download for a URL in that set, the list
 * redraws so the cached cover appears. Tapping a row packs its fields into MusicMeta and stacks a
 * song-info view over this one. On failure, the loading view shows an error instead.
 */
package views.lastplayed;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.selsadex.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.utils.HttpResponse;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

import views.song.XSongInfoViewController;

public class LastPlayedViewController extends TitleViewController {

	@Override
	public void initViewImages() {
		super.initViewImages();
		
		mainActivity.themesManager.themeTextLabel((TextView) findViewById(R.id.txt_banner), "lastplayed_txt_banner");
		mainActivity.themesManager.themeTextLabel(lbl_empty, "lastplayed_lbl_empty");
	}
	
	/**
	 * A null image hides the local background view rather than clearing it. Without a local
	 * background view, the call goes to the parent's handling.
	 */
	@Override
	public void setBackgroudDrawable(Drawable image) {
		if (img_bg != null) {
			if (image != null) {
				img_bg.setImageDrawable(image);
				img_bg.setVisibility(View.VISIBLE);
			} else {
				img_bg.setVisibility(View.GONE);
			}
		} else {
			super.setBackgroudDrawable(image);
		}
	}
	
	protected ImageView img_bg;

	protected LoadingViewController view_loading = null;
	/**
	 * Field initializers run after the super constructor call, so the activity is available here
	 * for getString.
	 */
	protected String lastplayedUrl = RadioactiveApp.shared.prepareUrl(getString(R.string.XApp_newlastplayedUrl));
	protected final ListView list_lastPlayedItem;
	protected final TextView lbl_empty;
	/**
	 * Stays null until the first successful load, which is why the download callback checks it
	 * before use.
	 */
	protected HashSet<String> lastPlayedAlbumArtDownloadingUrls;
	
	public LastPlayedViewController(
			RadioactiveActivity activity,
			View _controllerView,
			IRadioactiveViewListener _listener,
			TitleBar _title) {
		super(activity, _controllerView, _listener, false, _title);
		
		final LayoutInflater inflater = LayoutInflater.from(mainActivity);
		
		view_loading = new LoadingViewController(mainActivity, inflater.inflate(R.layout.common_loading, (ViewGroup) findViewById(R.id.lastplayed__loading)), this, true);
		view_loading.setVisibility(View.VISIBLE);

		list_lastPlayedItem = (ListView) findViewById(R.id.lastplayed_items);
		// The footer makes getAdapter return a wrapping adapter, which is why the click handler
		// unwraps it.
		list_lastPlayedItem.addFooterView(View.inflate(activity, R.layout.common_list_emptyfooter, null));
		list_lastPlayedItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
    			// The wrapper from addFooterView counts the footer as an extra position, so a tap
    			// at pos equal to the item count is the footer.
    			final LastPlayedListAdapter adapter = (LastPlayedListAdapter) ((WrapperListAdapter) list_lastPlayedItem.getAdapter()).getWrappedAdapter();
    			// The empty footer (pos == getCount()) has no entry
    			if (pos >= adapter.getCount()) return;
    			final LastPlayedItem lastplayedItem = adapter.getSelectedItem(pos);
    			
    			final Map<String, String> values = new HashMap<String, String>();
		    	values.put("id", lastplayedItem.id);
		    	values.put("artist", lastplayedItem.artist);
		    	values.put("title", lastplayedItem.track);
		    	values.put("cover-url", lastplayedItem.url_albumArt);
		    	values.put("clip-url", lastplayedItem.clipUrl);
		    	// An empty lyrics string is replaced by the localized "not available" text, so the
		    	// info view always has something to show.
		    	values.put("lyrics", StringUtils.IsEmpty(lastplayedItem.lyrics) ? RadioactiveApp.shared.getString(R.string.Meta__LyricsNotAvailable) : lastplayedItem.lyrics);
		    	
		    	final TitleBar viewTitle = new TitleBar("", "subcont_hdr_songinfo", "", "", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE);
	            final RadioactiveViewController view_info = new XSongInfoViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(R.layout.info, null), LastPlayedViewController.this, false, viewTitle, mainActivity.audioState.getCurrentStation(), new MusicMeta(values), false);
	            
	            mainActivity.view_main.showView(view_info, MainViewController.ShowType.STACK_ADD);
			}
			
		});
		
		// The empty label is optional in the layout; later code checks for null before using it.
		View empty = findViewById(R.id.lastplayed__lbl_empty);
		if (empty instanceof TextView) {
			lbl_empty = (TextView) empty;
		} else {
			lbl_empty = null;
		}
		
		// Registration is what delivers the download-completed callbacks that refresh the covers.
		mainActivity.service.registerListener(this);
		
		// This must follow the assignment of lbl_empty, because theming reads that field.
		initViewImages();
		
		updateLastPlayed();
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl,
			boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		
		if (!bCompletedWithError && lastPlayedAlbumArtDownloadingUrls != null && lastPlayedAlbumArtDownloadingUrls.contains(fileUrl)) {
			list_lastPlayedItem.invalidateViews();
		}
	}
	
    public void updateLastPlayed() {
        // A new task is created on each call because an AsyncTask instance can only be executed
        // once.
        new DownloadsTask().execute(RadioactiveApp.shared.prepareUrl(lastplayedUrl));
    }
    
    // Downloads the last played list in the background and fills the list view
	private class DownloadsTask extends AsyncTask<String, Void, HttpResponse> {

		@Override
		protected HttpResponse doInBackground(String... url) {
			// With no URL argument, no request is made and a response built with -1 is returned.
			return url.length > 0 ? HttpUtils.GET(RadioactiveApp.shared.prepareUrl(url[0]), false) : new HttpResponse(-1);
		}

		@Override
		protected void onPostExecute(HttpResponse response) {
			// onPostExecute runs on the UI thread, so the views below can be changed directly.
			if (response.isValid()) {
				final List<LastPlayedItem> lastplayedItems = LastPlayedItem.LoadFromJSON(response.contentToJSONArray());
				
				// Start downloading of last played items album art
            	lastPlayedAlbumArtDownloadingUrls = new HashSet<String>();
				// The set is rebuilt on each load, so download callbacks for covers from an
				// earlier load no longer trigger a redraw.
				for (LastPlayedItem item : lastplayedItems) {
					lastPlayedAlbumArtDownloadingUrls.add(item.url_albumArt);
					mainActivity.service.doDownloadAndStoreToCache(item.url_albumArt, true);
				}
				
				final LastPlayedItem[] items = lastplayedItems.toArray(new LastPlayedItem[0]);
				
				if (lbl_empty != null) {
					if (items.length == 0) {
						lbl_empty.setVisibility(View.VISIBLE);
					} else {
						lbl_empty.setVisibility(View.GONE);
					}
				}
				
				// A new adapter is built on each successful load rather than updating the old one.
				// The no-cover resource serves as the thumbnail until a cached image exists.
				final  LastPlayedListAdapter lastplayedListAdapter = new LastPlayedListAdapter(mainActivity, items, R.drawable.common__nocover);
				list_lastPlayedItem.setAdapter(lastplayedListAdapter);

				
				lastplayedListAdapter.onDataSetUpdated();
				list_lastPlayedItem.invalidateViews();
				
				
				// The loading view is removed and nulled on the first success, so later reloads,
				// and later failures, no longer touch it.
				if (view_loading != null) {
					view_loading.deflate();
					view_loading = null;
				}
				
			} else {
				if (view_loading != null) {
					// The error is shown only while the loading view still exists; once it has
					// been removed after a success, a failed reload leaves the current list as it
					// is.
					view_loading.onErrorLoading(getParameterizedString(R.string.Web__LoadingError, "Unable to retrieve last played information."));
				}
			}
		}

	}
}
