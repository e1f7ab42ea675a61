/*
 * Feeds a list of image URLs to an Android adapter view, one row per URL. Each row is inflated
 * from the "photos_item" layout once and then recycled through a ViewHolder kept in its tag.
 * getView maps the row's URL to a cache file and shows that drawable, or the theme's default
 * thumbnail when the URL, filename or file is missing. onDataSetChanged replaces the private list
 * with a copy, while onDataSetUpdated only asks the attached view to redraw, for example after a
 * download lands in the cache.
 */
package sg.vallavio.views.controllers.program;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class PhotosViewAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private final RadioactiveActivity mainActivity;
    /**
     * The adapter's own copy of the URLs; later changes to the caller's list are not seen until
     * onDataSetChanged copies again.
     */
    private final List<String> imageUrls;

    public PhotosViewAdapter(Context context, List<String> imagesPath) {
    	super();

    	// The context must be a RadioactiveActivity, because its themes manager supplies the
    	// placeholder; any other context fails this cast.
    	mainActivity = (RadioactiveActivity)context;

    	// Allocated before onDataSetChanged, which clears and refills it.
    	imageUrls = new ArrayList<String>();

        mInflater = LayoutInflater.from(context);
        onDataSetChanged(imagesPath);
    }

    @Override
    public int getCount() {
        return imageUrls == null ? 0 : imageUrls.size();
    }

    @Override
    public Object getItem(int position) {
        imageUrls.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        String path = imageUrls.get(position);

        // With no recycled row, a new one is inflated and its ImageView lookup is cached in the
        // tag.
        if (convertView == null) {
            convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("photos_item"), null);
            holder = new ViewHolder();
            holder.image = (ImageView)convertView.findViewById(RadioactiveApp.shared.getViewIdForName("image"));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Stays null for a null or empty URL or filename, or when the cache returns nothing, and
        // the branch below then shows the placeholder.
        Drawable img = null;
        if (!StringUtils.IsNullOrEmpty(path)) {
        	String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(path);
        	if (!StringUtils.IsNullOrEmpty(fileName)) {
        		img = RadioactiveCacheManager.GetFileDrawable(fileName, true);
        	}
        }

        if (img == null) {
        	holder.image.setImageDrawable(this.mainActivity.themesManager.getImageDrawable("photo__defaultthumbnail"));
        } else {
        	holder.image.setImageDrawable(img);
        }

        return convertView;
    }

    static class ViewHolder {
        ImageView image;
    }

    @Override
    public boolean isEmpty() {

        return imageUrls.isEmpty();
    }

    /**
     * Clears the list, then copies imagePaths in order with duplicates kept, then notifies
     * observers; a null argument throws after the clear.
     */
    public synchronized void onDataSetChanged(List<String> imagePaths) {
        imageUrls.clear();
        for (String path : imagePaths) {
            imageUrls.add(path);
        }
        notifyDataSetChanged();
    }

    /**
     * Leaves the list untouched; the notification makes visible rows call getView again, which
     * re-reads the cache.
     */
    public synchronized void onDataSetUpdated() {
    	notifyDataSetChanged();
    }
}
