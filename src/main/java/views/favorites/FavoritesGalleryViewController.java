/*
 * Shows the user's favourite songs as a grid, read from a map saved in preferences under
 * songs.favorites. Construction shows a loading spinner, registers for download callbacks, applies
 * the theme and calls updateFavorites. That method rebuilds the items, starts a cover download for
 * each and installs a fresh adapter. When any cover in imgUrls finishes downloading the grid is
 * redrawn, and tapping a cell pushes a song-info view onto the stack.
 */
package views.favorites;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.selsadex.R;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

import views.song.XSongInfoViewController;

public class FavoritesGalleryViewController extends TitleViewController
{
	protected LoadingViewController view_loading = null;
	protected ImageView img_bg;
	/**
	 * Cover URLs of the current items; download callbacks for any other URL are ignored.
	 */
	protected HashSet<String> imgUrls = new HashSet<String>();
	protected FavoritesGalleryListAdapter favoritesListAdapter = null;
	
	protected final GridView grid_favoritesItem;

	public FavoritesGalleryViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title)
	{
		super(activity, _controllerView, _listener, false, _title);
		
		LayoutInflater inflater = LayoutInflater.from(this.mainActivity);
		this.view_loading = new LoadingViewController(this.mainActivity, inflater.inflate(R.layout.common_loading, (ViewGroup)this.findViewById(R.id.chart__loading)), this, true);
		this.view_loading.setVisibility(View.VISIBLE);
		
		this.grid_favoritesItem = (GridView)this.findViewById(R.id.grid__content);
		
		// Finished cover downloads reach RadioactiveService__onFileDownloadOperationCompleted
		mainActivity.service.registerListener(this);

		initViewImages();
		
		updateFavorites();
	}

	@Override
	public void initViewImages() {
		super.initViewImages();
		findViewById(R.id.favorites_gallery__content_layout).setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("subcont_bg"));
	}
	
	@Override
	public void setBackgroudDrawable(Drawable image) { 
		// When img_bg is set the image goes there, and null hides it; otherwise the inherited
		// background handling is used.
		if(this.img_bg != null) {
			if(image != null) {
				this.img_bg.setImageDrawable(image);
				this.img_bg.setVisibility(View.VISIBLE);
			} else {
				this.img_bg.setVisibility(View.GONE);
			}
		} else {
			super.setBackgroudDrawable(image);
		}
	}
	
	@Override
	public void onRefresh() {
		// updateFavorites runs synchronously, so the flag only blocks a refresh started while that
		// call is still running.
		if(!isRefreshing) {
			Toast.makeText(this.mainActivity, "Refreshing...", Toast.LENGTH_SHORT).show();
			isRefreshing = true;
			this.updateFavorites();
			isRefreshing = false;
		}
	}
	
	@SuppressWarnings("unchecked")
	public void updateFavorites() {
		
		Object obj = RadioactivePrefs.loadObjectFromPrefs("songs.favorites");
		List<FavoriteItem> favoriteItems = new ArrayList<FavoriteItem>();
		
		View lbl_empty = this.findViewById(R.id.favorites_gallery__lbl_empty);
		
		if(obj != null) {
			// Keys become item ids and MusicMeta.title becomes the track; items follow the map's
			// iteration order.
			Map<String, MusicMeta> favourites = (Map<String, MusicMeta>)obj;
			for (Map.Entry<String, MusicMeta> ev : favourites.entrySet()) {
				MusicMeta song = ev.getValue();
				favoriteItems.add(new FavoriteItem(ev.getKey(), song.album, song.title, song.artist,  song.lyrics, song.cover_url, song.clip_url));
			}
			
			this.imgUrls.clear();
			for(FavoriteItem item: favoriteItems) {
				// Hands each cover URL to the service to download into the cache; completion
				// arrives in RadioactiveService__onFileDownloadOperationCompleted.
				this.mainActivity.service.doDownloadAndStoreToCache(item.coverUrl, true);
				this.imgUrls.add(item.coverUrl);
			}
	
			this.favoritesListAdapter = new FavoritesGalleryListAdapter(this.mainActivity, favoriteItems, R.drawable.common__nocover);
			this.grid_favoritesItem.setAdapter(this.favoritesListAdapter);
			
			this.grid_favoritesItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
					// Reads the adapter from the grid at click time, so the items from the latest
					// updateFavorites are used.
					FavoritesGalleryListAdapter adapter = (FavoritesGalleryListAdapter)grid_favoritesItem.getAdapter();
					FavoriteItem selectedItem = adapter.getSelectedItem(pos);
					
					Map<String, String> values = new HashMap<String, String>();
					values.put("song-id", selectedItem.id);
					values.put("artist", selectedItem.artist);
					values.put("title", selectedItem.track);
					values.put("cover-url", selectedItem.coverUrl);
					values.put("clip-url", selectedItem.clipUrl);
					values.put("album", selectedItem.album);
					// Empty lyrics are replaced by the localized not-available message before the
					// info view sees them.
					values.put("lyrics", StringUtils.IsEmpty(selectedItem.lyrics)? RadioactiveApp.shared.getString(R.string.Meta__LyricsNotAvailable) : selectedItem.lyrics);
					
					TitleBar viewTitle = new TitleBar("", "subcont_hdr_songinfo", "", "", TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE);
					// This controller is passed as the info view's listener, and the song's
					// details travel as a string map wrapped in MusicMeta.
					RadioactiveViewController view_info =  new XSongInfoViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(R.layout.info, null), FavoritesGalleryViewController.this, false, viewTitle, mainActivity.audioState.getCurrentStation(), new MusicMeta(values), true);
					view_info.setBackgroudDrawable(mainActivity.themesManager.getImageDrawable("cont_bg"));
					mainActivity.view_main.showView(view_info, MainViewController.ShowType.STACK_ADD);
				}
			});

			// Notifies the new adapter and invalidates the grid, so cells are rebuilt with
			// whatever covers are already cached.
			this.favoritesListAdapter.onDataSetUpdated();
			this.grid_favoritesItem.invalidateViews();
		}

		// The spinner is removed on the first call only, because later refreshes find view_loading
		// null.
		if(this.view_loading != null) {
			this.view_loading.deflate();
			this.view_loading = null;
		}

		// The empty label shows when no favourites are saved, including when nothing is stored
		// under the key.
		if(favoriteItems.size() == 0) {
			lbl_empty.setVisibility(View.VISIBLE);
		} else {
			lbl_empty.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		// Failed downloads are ignored entirely, including the superclass handling.
		if(!bCompletedWithError) {
			super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
			// Only covers of this grid's items trigger a redraw, so that getView re-reads them
			// from the cache.
			if(this.imgUrls.contains(fileUrl)) {
				if(this.favoritesListAdapter != null) this.favoritesListAdapter.onDataSetUpdated();
				this.grid_favoritesItem.invalidateViews();
			}
		}
	}
	
	@Override
	public void View__closeChild(RadioactiveViewController child) {
		// After any child closes, the favourites are reloaded from preferences so the grid
		// reflects what is then saved.
		super.View__closeChild(child);
		this.onRefresh();
	}
	
}
