/*
 * Binds an array of grid items to reusable cell views, each showing an optional title and an image
 * read from a file cache. One drawable stands in when an item names no image file, and another
 * when the cache has no drawable for the named file. Cells are recycled through a view holder kept
 * in each view's tag. The array is swapped or redrawn through the synchronized notify methods.
 */
package sg.vallavio.views.controllers.common.grid;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class GridViewAdapter extends BaseAdapter {
    
    private final LayoutInflater inflater;
    private final int gridItemLayout;
    /**
     * Replaced whole by onDataSetChanged. getCount and getView index straight into it, so it must
     * never be null.
     */
    public GridViewItem[] items;
    public final Drawable defaultIcon;
    public final Drawable noIcon;
    
    public GridViewAdapter(Context context, GridViewItem[] _items, int _gridItemLayout, Drawable _defaultIcon, Drawable _noIcon) {
        super();
        inflater = LayoutInflater.from(context);
        gridItemLayout = _gridItemLayout;
        items = _items;
        defaultIcon = _defaultIcon;
        noIcon = _noIcon;
    }
    
    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the boxed position rather than the item; code that needs the item reads
        // items[position].
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    /**
     * A recycled view is reused only when its tag holds an ItemViewHolder; otherwise a fresh cell
     * is inflated without a parent and gets a new holder.
     */
    private View getView(GridViewItem item, View _convertView) {
        View convertView = _convertView;
        
        if (convertView != null) {
            Object tagObj = convertView.getTag();
            if (!(tagObj instanceof ItemViewHolder)) {
                convertView = null;
            }
        }
        
        ItemViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(gridItemLayout, null);
            holder = new ItemViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ItemViewHolder)convertView.getTag();
        }
        
        holder.item = item;
        
        if (holder.lbl != null) {
            if (StringUtils.IsNullOrEmpty(item.lbl_title)) {
                // INVISIBLE rather than GONE keeps the empty label's space in the cell layout.
                holder.lbl.setVisibility(View.INVISIBLE);
            } else {
                holder.lbl.setText(item.lbl_title);
                holder.lbl.setVisibility(View.VISIBLE);
            }
        }
        
        if (holder.img != null) {
            if (StringUtils.IsNullOrEmpty(item.img_fileName)) {
                holder.img.setImageDrawable(noIcon);
            } else {
                // When the cache yields no drawable for the file name, defaultIcon stands in;
                // noIcon is used only for items with no file name at all.
                Drawable img = RadioactiveCacheManager.GetFileDrawable(
                        item.img_fileName, true);
                holder.img.setImageDrawable((img != null) ? img : defaultIcon);
            }
        }
        
        return convertView;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getView(items[position], convertView);
    }
    
    public synchronized void onDataSetChanged(GridViewItem []_items) {
        items = _items;
        notifyDataSetChanged();
    }
    
    /**
     * The position isn't used; the whole data set is notified, so every visible cell rebinds and
     * rereads its image from the cache.
     */
    public synchronized void onItemUpdated(int position) {
        notifyDataSetChanged();
    }

    public synchronized void onDataSetUpdated() {
        notifyDataSetChanged();
    }
    
    /**
     * Looks up the label and image once per inflated cell by resource name. Either may be null if
     * the item layout lacks that id, which getView checks before use.
     */
    static class ItemViewHolder {
        GridViewItem item;
        TextView lbl;
        ImageView img;
        
        ItemViewHolder(View convertView) {
            lbl = (TextView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("grid__lbl"));
            img = (ImageView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("grid__img"));
        }
    }
}
