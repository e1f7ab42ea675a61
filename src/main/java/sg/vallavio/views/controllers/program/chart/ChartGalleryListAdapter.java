/*
 * Adapts a list of chart groups into rows that each show a description and a small logo. Rows are
 * inflated from a named layout, and each row keeps an ItemViewHolder in its tag for reuse.
 * Thumbnails come only from the local cache. When no cached file exists, a themed placeholder is
 * shown. onDataSetChanged swaps in a new list, and onDataSetUpdated only redraws, for example
 * after a download completes.
 */
package sg.vallavio.views.controllers.program.chart;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class ChartGalleryListAdapter extends BaseAdapter {
	
	private List<ChartGroup> items;
	
	public final Context context;
	public final LayoutInflater mInflater;

	public ChartGalleryListAdapter(final Context _context, final List<ChartGroup> _items) {
		this.context = _context;
		this.mInflater = LayoutInflater.from(this.context);
		this.items = _items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position boxed as an Integer, not the group. Callers that need the
		// ChartGroup use getSelectedItem.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class ItemViewHolder {
		TextView description;
		ImageView thumbnail;
	}

	private View getView(final ChartGroup item, View _convertView) {

		View convertView = _convertView;

		// A recycled view whose tag is not an ItemViewHolder is discarded, so a fresh row is
		// inflated.
		if (convertView != null && !(convertView.getTag() instanceof ItemViewHolder)) {
			convertView = null;
		}

		ItemViewHolder holder;

		if (convertView == null) {
			convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("chartgroup_list_item"), null);
			
			holder = new ItemViewHolder();

			holder.description = ((TextView) convertView.findViewById(RadioactiveApp.shared.getViewIdForName("description")));
			holder.thumbnail = ((ImageView) convertView.findViewById(RadioactiveApp.shared.getViewIdForName("thumbnail")));
			
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder)convertView.getTag();
		}
		
		holder.description.setText(item.description);
		
		Drawable _img = null;
		// The URL maps to an absolute cache filename and that file to a drawable, with no network
		// access. A null or empty URL or filename leaves _img null.
		if (!StringUtils.IsNullOrEmpty(item.url_logo_small)) {
			final String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.url_logo_small);
			if (!StringUtils.IsNullOrEmpty(fileName)) {
				_img = RadioactiveCacheManager.GetFileDrawable(fileName, true);
			}
		}
		
		if (_img == null) {
			// The adapter's context must be a RadioactiveActivity, or this cast throws.
			holder.thumbnail.setImageDrawable(((RadioactiveActivity)this.context).themesManager.getImageDrawable("program__gallery_nophoto"));
		} else {
			holder.thumbnail.setImageDrawable(_img);
		}
		
		return (convertView);
	}

	public boolean areAllItemsSelectable() {
		return (true);
	}

	synchronized private Object getItemAtPosition(final int position) {
		return this.items.get(position);
	}
	
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		final Object item = this.getItemAtPosition(position);
		// Returns null instead of a row when the entry is null. An out-of-range position makes
		// items.get throw.
		return (item != null && item instanceof ChartGroup)?(this.getView((ChartGroup)item, convertView)):(null);
	}

	synchronized public void onDataSetChanged(final List<ChartGroup> _items) {
		this.items = _items;
		this.notifyDataSetChanged();
	}

	synchronized public void onDataSetUpdated() {
		this.notifyDataSetChanged();
	}
	
	/**
	 * Returns the group at position, or null when that entry is not a ChartGroup, for example a
	 * null entry.
	 */
	public final ChartGroup getSelectedItem(final int position) {
		Object item_ret = this.getItemAtPosition(position);
		if (!(item_ret instanceof ChartGroup)) {
			item_ret = null;
		} else {
			item_ret = (ChartGroup)item_ret;
		}
		return (ChartGroup)item_ret;
	}

}
