package views.lastplayed;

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

import java.text.SimpleDateFormat;

import net.selsadex.R;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

/**
 * Shows one row per LastPlayedItem with title, artist, played time and album cover. The array is
 * held as given and indexed directly by list position.
 */
public class LastPlayedListAdapter extends BaseAdapter {
	/**
	 * Uses a 12-hour clock with an AM/PM marker, so 14:05 shows as "02:05PM".
	 */
	SimpleDateFormat timeformat = new SimpleDateFormat("hh:mmaa");
	private final LayoutInflater mInflater;
	private LastPlayedItem[] lastplayedItems;
	
	public LastPlayedListAdapter(Context context, LastPlayedItem[] _lastplayedItems, int defaultThumbNailResId) {
		super();
		
		mInflater = LayoutInflater.from(context);
		lastplayedItems = _lastplayedItems;
		defaultThumbnail = BitmapFactory.decodeResource(context.getResources(), defaultThumbNailResId);
	}
	
	@Override
	public int getCount() {
		return lastplayedItems.length;
	}
	@Override
	public Object getItem(int position) {
		return lastplayedItems[position];
	}
	@Override
	public long getItemId(int position) {
		// The row's position serves as its id, so ids change whenever the array changes.
		return position;
	}
	
	/**
	 * Make a view to hold each row.
	 * @see android.widget.ListAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final LastPlayedItem lastplayedItem = lastplayedItems[position];
		
		final String title = lastplayedItem.track;
		final String cover_url = lastplayedItem.url_albumArt;
		final String artist = lastplayedItem.artist;
		
		ItemViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.lastplayed_list_item, null);
			
			// Creates a ViewHolder and store references to the child views
            // we want to bind data to.
            holder = new ItemViewHolder();
            holder.title = (TextView) convertView.findViewById(R.id.lastplayed__lbl_title);
            holder.artist = (TextView) convertView.findViewById(R.id.lastplayed__lbl_artist);
            holder.playedtime = (TextView) convertView.findViewById(R.id.lastplayed__lbl_playedtime);
            holder.albumCover = (ImageView) convertView.findViewById(R.id.lastplayed__img_albumCover);
            
            // Recycled rows find their child views through this tag, so it must be set on every
            // newly inflated row.
            convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews.
            holder = (ItemViewHolder) convertView.getTag();
		}
		
		// Each child view is optional; one that is missing from the layout is left untouched.
		// Every field present is rewritten here, because a recycled row still holds the previous
		// item's text and image.
		if (holder.title != null) {
			holder.title.setText(title);
			// Selecting the title lets a marquee ellipsize in the layout scroll it.
			holder.title.setSelected(true);
		}
		
		if (holder.artist != null) {
			holder.artist.setText(artist);
		}
		
		if (holder.playedtime != null) {
			// Rows with no artist, or a played time that did not parse (e.g. without milliseconds),
			// hide it.
			if (StringUtils.IsNullOrEmpty(artist) || lastplayedItem.playedtime == null) {
				holder.playedtime.setVisibility(View.GONE);
			} else {
				holder.playedtime.setVisibility(View.VISIBLE);
				holder.playedtime.setText("Played at " + timeformat.format(lastplayedItem.playedtime));
			}
		}
		
		if (holder.albumCover != null) {
			// Only the cached file is read here. Until the cover download finishes this is null
			// and the default thumbnail shows; the controller invalidates the list when the
			// download completes, which re-runs this.
			Drawable img = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(cover_url), true);
			if (img == null) {
				holder.albumCover.setImageBitmap(defaultThumbnail);
			} else {
				holder.albumCover.setImageDrawable(img);
			}
		}
		
		return convertView;
	}
	
	public final Bitmap defaultThumbnail;
	public LastPlayedItem getSelectedItem(int pos) {
		return lastplayedItems[pos];
	}
	
	public synchronized void onDataSetUpdated() {
		notifyDataSetChanged();
	}
	
	// Class used as the way to cache the child views of the list items,
    // so that they don't need to be looked-up/inflated every time.
    static class ItemViewHolder {
        TextView title;
        TextView artist;
        TextView playedtime;
        ImageView albumCover;
    }
}
