/*
 * Feeds a grid of favourite songs, where each cell shows a cached cover image, the track name and
 * the artist. getView inflates a cell layout looked up by name, keeps its child views in a
 * ViewHolder stored as the view's tag, and refills them when a view is reused. Covers are read
 * only from the local file cache, and the default thumbnail decoded once in the constructor fills
 * in when none is found. onDataSetUpdated lets the owner redraw the grid once downloads land.
 */
package views.favorites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;

public class FavoritesGalleryListAdapter extends BaseAdapter {
	private final Context context;
	private List<FavoriteItem> favoriteItems;
	public final Bitmap defaultThumbnail;
	
	static class ViewHolder {
		ImageView image;
		TextView title;
		TextView subtitle;
	}
	
	public FavoritesGalleryListAdapter(Context _context, List<FavoriteItem> _favoriteItems, int defaultThumbnailId) {
		this.context = _context;
		this.favoriteItems = _favoriteItems;
		this.defaultThumbnail = BitmapFactory.decodeResource(this.context.getResources(), defaultThumbnailId);
	}
	@Override
	public int getCount() {
		return this.favoriteItems.size();
	}

	@Override
	public Object getItem(int position) {
		return this.favoriteItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, not song ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FavoriteItem favoriteItem = this.favoriteItems.get(position);
		View v = convertView;
		ViewHolder holder = null;
		
		if(convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(this.context);
			v = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("favourites_gallery_item"), null);
			
			holder = new ViewHolder();
			
			View v_img = v.findViewById(RadioactiveApp.shared.getViewIdForName("grid__img"));
			// Any of the three child views may be missing or of another type; its holder field
			// then stays null and is skipped when binding below.
			if(v_img instanceof ImageView) holder.image = (ImageView)v_img;
			
			View v_title = v.findViewById(RadioactiveApp.shared.getViewIdForName("grid__lbl_title"));
			if(v_title instanceof TextView) holder.title = (TextView)v_title;
			
			View v_subtitle = v.findViewById(RadioactiveApp.shared.getViewIdForName("grid__lbl_subtitle"));
			if(v_subtitle instanceof TextView) holder.subtitle = (TextView)v_subtitle;
			
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		
		if(holder.image != null) {
			Drawable img = RadioactiveCacheManager.GetFileDrawable(
								RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(favoriteItem.coverUrl), true);
			// When the cache yields no drawable for the cover URL, the shared default bitmap is
			// shown instead.
			if(img == null) {
				holder.image.setImageBitmap(this.defaultThumbnail);
			} else {
				holder.image.setImageDrawable(img);
			}
		}
		
		if(holder.title != null) {
			holder.title.setText(favoriteItem.track);
		}
		
		if(holder.subtitle != null) {
			holder.subtitle.setText(favoriteItem.artist);
		}
		return v;
	}
	
	public FavoriteItem getSelectedItem(int pos) {
		return this.favoriteItems.get(pos);
	}

	/**
	 * Synchronized on the adapter, so concurrent callers notify one at a time.
	 */
	synchronized public void onDataSetUpdated() {
		this.notifyDataSetChanged();
	}
}
