/*
 * Flattens a list of galleries into one row list in which each gallery header is followed by its
 * album rows, and renders the two row kinds from two layouts. onDataSetChanged rebuilds that list
 * and notifies the list view. getView picks the row kind from the stored object's exact class.
 * getSelectedItem returns the album at a position, or null for a header. An album thumbnail comes
 * from the cached file for its URL, otherwise from a themed placeholder.
 */
package sg.vallavio.views.controllers.gallery;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class GalleryAlbumListAdapter extends BaseAdapter {
    /**
     * Mixed Gallery and GalleryAlbum objects in display order; e.g. gallery A with albums a1 and
     * a2, then B with b1, gives A, a1, a2, B, b1 and a count of 5. Reads and rebuilds go through
     * this adapter's lock.
     */
    private final ArrayList<Object> items = new ArrayList<Object>();
    public final RadioactiveActivity mainActivity;
    public final LayoutInflater mInflater;
    public GalleryAlbumListAdapter(Context _context,ArrayList<Gallery> _galleries) {
        super();
        // The context must be a RadioactiveActivity, otherwise this cast throws
        // ClassCastException.
        mainActivity = (RadioactiveActivity)_context;
        mInflater = LayoutInflater.from(_context);
        onDataSetChanged(_galleries);
    }
    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the row object; callers use getSelectedItem to
        // reach the album.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public boolean areAllItemsSelectable() {
        return false;
    }

    public boolean isSelectable(int position) {
        // Header rows report false; any album row reports true.
        return !(getItemAtPosition(position).getClass().equals(Gallery.class));
    }

    private synchronized Object getItemAtPosition(int position) {
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        Object obj = getItemAtPosition(position);
        if(obj != null) {
            if(obj.getClass().equals(GalleryAlbum.class)) {
                view = getView((GalleryAlbum)obj,convertView);
            } else if(obj.getClass().equals(Gallery.class)) {
                view = getView((Gallery)obj,convertView);
            }
        }

        return view;
    }

    /**
     * Clears and refills the flat list from the given galleries, then notifies observers; a null
     * argument throws when the loop iterates it.
     */
    public synchronized void onDataSetChanged(ArrayList<Gallery> _galleries) {
        items.clear();
        for(Gallery gallery : _galleries ) {
            items.add(gallery);
            for(GalleryAlbum album : gallery.albums) {
                items.add(album);
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Redraws the rows without rebuilding the flat list, so cached thumbnails that have arrived
     * since the last draw get picked up.
     */
    public synchronized void onDataSetUpdated() {
        notifyDataSetChanged();
    }

    static class ItemViewHolder {
        TextView description;
        ImageView thumbnail;
    }

    static class HeaderViewHolder {
        TextView title;
    }

    public final GalleryAlbum getSelectedItem(int position) {
        Object obj = getItemAtPosition(position);
        // Because the check is on the exact class, a header position yields null.
        return (GalleryAlbum) (obj != null && obj.getClass().equals(GalleryAlbum.class)?obj:null);
    }

    private View getView(GalleryAlbum item,View _convertView) {
        View convertView = _convertView;
        // Recycled rows carry their holder in the tag; a row whose holder is for headers is
        // dropped so that a fresh album row is inflated.
        if(convertView != null && !convertView.getTag().getClass().equals(ItemViewHolder.class)) {
            convertView = null;
        }

        ItemViewHolder holder;
        if (convertView == null) {
            // The layout and its child views are found by resource name at runtime; the holder
            // keeps the found views so that a reused row skips findViewById.
            convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("galleryalbum_list_item"),null);
            holder = new ItemViewHolder();
            holder.description = (TextView) convertView.findViewById(RadioactiveApp.shared.getViewIdForName("description"));
            holder.thumbnail = (ImageView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("thumbnail"));

            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder)convertView.getTag();
        }

        mainActivity.themesManager.themeTextLabel(holder.description, "gallery_item_description");
        holder.description.setText(item.title);

        // This only reads the local cache and downloads nothing, so the placeholder shows until
        // the file exists and the list is redrawn.
        Drawable img = null;
        if (!StringUtils.IsNullOrEmpty(item.url_thumbnail)) {
            String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.url_thumbnail);
            if (!StringUtils.IsNullOrEmpty(fileName)) {
                img = RadioactiveCacheManager.GetFileDrawable(fileName, true);
            }
        }

        if (img == null) {
            // The placeholder follows the first item's type: a photo gives the photo placeholder,
            // while a video first item or an empty album gives the video placeholder.
            holder.thumbnail.setImageDrawable(mainActivity.themesManager.getImageDrawable((item.items.size() > 0 && item.items.get(0).type == GalleryItem.Type.photo?"photo__defaultthumbnail":"video__defaultthumbnail")));
        } else {
            holder.thumbnail.setImageDrawable(img);
        }

        return convertView;
    }

    private View getView(Gallery item,View _convertView) {
        View convertView = _convertView;
        // Same recycling rule as for album rows, reversed: a row tagged with an album holder is
        // dropped.
        if(convertView != null && !convertView.getTag().getClass().equals(HeaderViewHolder.class)) {
            convertView = null;
        }

        HeaderViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_list_header"),null);
            holder = new HeaderViewHolder();
            holder.title = (TextView) convertView.findViewById(RadioactiveApp.shared.getViewIdForName("title"));
            convertView.setTag(holder);
        } else {
            holder = (HeaderViewHolder)convertView.getTag();
        }

        mainActivity.themesManager.themeTextLabel(holder.title,"gallery_section_header");
        holder.title.setText(item.title);

        return convertView;
    }
}
