/*
 * Flattens an array of sections into one ListView row sequence in which each section gives a
 * header row followed by one row per menu item. Every lookup by position walks this sequence from
 * the start, and view type, enabled state, binding and click selection are all derived from it.
 * Header rows are disabled. Each row inflates one of two layouts looked up by name and caches its
 * subviews in a ViewHolder stored as the view's tag.
 */
package sg.vallavio.views.controllers.more;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;

public class MoreSectionListAdapter extends BaseAdapter {
	//==========================================================================

	static class ViewHolder	{
		/**
		 * A field stays null when the inflated layout lacks that view or the view has the wrong
		 * type, and initializeView skips null fields.
		 */
		TextView title, subTitle;
		ImageView img_arrow, img_bg, img_dot;
	}

	//==========================================================================

	private MoreSectionItem[] sections;
	private static final int TYPE_ITEM = 0;
	private static final int TYPE_SECTION_HEADER = 1;
	/**
	 * Must be greater than every type value returned by getItemViewType; 2 covers types 0 and 1.
	 */
	private static final int TYPE_MAX_COUNT = TYPE_SECTION_HEADER + 1;
	public final LayoutInflater mInflater;
	public final RadioactiveActivity mainActivity;
	
	//==========================================================================

	public MoreSectionListAdapter(Context context, MoreSectionItem[] _sections) {
		// The context must be a RadioactiveActivity, otherwise this cast throws
		// ClassCastException; the adapter needs it for themesManager.
		mainActivity = (RadioactiveActivity) context;
		mInflater = LayoutInflater.from(context);
		sections = _sections;
	}
	
	//==========================================================================

	@Override
	public int getCount() {
		// Example: sections with 2 and 3 items give 1+2 + 1+3 = 7 rows.
		int count = 0;
		
		for (MoreSectionItem section : sections) {
			//One row for the section header.
			count++;
			count += section.getItemsCount();
		}
		
		return count;
	}

	//==========================================================================

	@Override
	public Object getItem(int position) {
		return getItemAtPosition(position);
	}

	//==========================================================================

	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids shift whenever sections change.
		return position;
	}

	//==========================================================================

	@Override
	public int getItemViewType(int position) {
		int type;
		
		// A position past the end gives null, which falls into TYPE_ITEM.
		MoreItem item = getItemAtPosition(position);
		
		if (item instanceof MoreSectionItem) {
			type = TYPE_SECTION_HEADER;
		} else {
			type = TYPE_ITEM;
		}
		
		return type;
	}

	//==========================================================================

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		int type = getItemViewType(position);
		
		// ListView only hands back a recycled view of the same type, so the stored tag matches
		// this layout.
		if (convertView == null) {
			int layoutId = 0;

			switch (type) {
				case TYPE_ITEM:
					layoutId = RadioactiveApp.shared.getLayoutIdForName("more_menu_item");
					break;
					
				case TYPE_SECTION_HEADER:
					layoutId = RadioactiveApp.shared.getLayoutIdForName("more_section_header");
					break;
			}
			
			if (layoutId > 0) {
				convertView = mInflater.inflate(layoutId, null);

				holder = createViewHolder(convertView);

				convertView.setTag(holder);
			}
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
			
		if (holder != null) {
			initializeView(holder, position, type);
		}

		return convertView;
	}

	//==========================================================================

	@Override
	public int getViewTypeCount() {
		return TYPE_MAX_COUNT;
	}

	//==========================================================================

	public boolean areAllItemsEnabled() {
		// Returning false makes ListView ask isEnabled for each row, which is how headers become
		// unclickable.
		return false;
	}

	//==========================================================================

	private synchronized MoreItem getItemAtPosition(int position) {
		// mPos is compared and then incremented. Example: sections A with 2 items and B with 1
		// item map position 0 to A, 1 and 2 to A's items, 3 to B and 4 to B's item; position 5
		// returns null. Each lookup is linear in the row count and copies each section's item
		// array. It is synchronized with onDataSetChanged, so sections is not replaced during a
		// walk.
		int mPos = 0;
		
		for (MoreSectionItem section : sections) {
			if (mPos++ == position) {
				return section;
			} else {
				MoreMenuItem items[] = section.getItems();
				
				for (MoreMenuItem item : items) {
					if (mPos++ == position) {
						return item;
					}
				}
			}
		}
		
		return null;
	}
	
	//==========================================================================

	private ViewHolder createViewHolder(View convertView) {
		// Both layouts are searched with the same view names, so a header layout without a
		// subtitle or images simply leaves those fields null.
		ViewHolder holder = new ViewHolder();

		View titleView = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("more__lbl_title"));
		if (titleView instanceof TextView) {
			holder.title = (TextView) titleView;
		} else {
			holder.title = null;
		}

		View subTitleView = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("more__lbl_subTitle"));
		if (subTitleView instanceof TextView) {
			holder.subTitle = (TextView) subTitleView;
		} else {
			holder.subTitle = null;
		}

		View arrowView = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("more__img_arrow"));
		if (arrowView instanceof ImageView) {
			holder.img_arrow = (ImageView) arrowView;
		} else {
			holder.img_arrow = null;
		}

		View bgView = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("more__img_bg"));
		if (bgView instanceof ImageView) {
			holder.img_bg = (ImageView) bgView;
		} else {
			holder.img_bg = null;
		}

		View dotView = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("more__img_dot"));
		if (dotView instanceof ImageView) {
			holder.img_dot = (ImageView) dotView;
		} else {
			holder.img_dot = null;
		}

		return holder;
	}

	//==========================================================================

	private void initializeView(ViewHolder holder, int position, int type) {
		// ListView passes positions below getCount, so item is found here.
		MoreItem item = getItemAtPosition(position);

		if (holder.title != null) {
			// Headers and items share the title view but use different theme styles.
			if (type == TYPE_SECTION_HEADER) {
				mainActivity.themesManager.themeTextLabel(holder.title, "more_section_header");
			} else {
				mainActivity.themesManager.themeTextLabel(holder.title, "more_item_title");
			}

			holder.title.setText(item.getTitle());
		}

		if (holder.subTitle != null) {
			mainActivity.themesManager.themeTextLabel(holder.subTitle, "more_item_subTitle");

			holder.subTitle.setText(item.getSubTitle());
		}

		//=========================================================================

		if (holder.img_bg != null) {
			// Null drawables clear the image, so a recycled row does not keep the images of the
			// row it last showed.
			holder.img_bg.setImageDrawable(item.getBackgroundImage());
		}

		if (holder.img_arrow != null) {
			holder.img_arrow.setImageDrawable(item.getArrowImage());
		}

		if (holder.img_dot != null) {
			holder.img_dot.setImageDrawable(item.getDotImage());
		}
	}

	//==========================================================================

	@Override
	public boolean isEnabled(int position) {
		return (getItemViewType(position) == TYPE_ITEM);
	}

	//==========================================================================

	public synchronized void onDataSetChanged(MoreSectionItem[] _sections) {
		// Swaps in the new sections, then asks ListView to query counts and views again.
		sections = _sections;
		notifyDataSetChanged();
	}

	//==========================================================================

	public synchronized void onDataSetUpdated() {
		// Refreshes rows when sections were changed in place without being replaced.
		notifyDataSetChanged();
	}
	
	//==========================================================================

	public final MoreMenuItem getSelectedItem(int position) {
		// Returns null for header rows and for positions past the end.
		Object obj = getItemAtPosition(position);

		if (!(obj instanceof MoreMenuItem))
			obj = null;
		else
			obj = (MoreMenuItem) obj;

		return (MoreMenuItem) obj;
	}

	//==========================================================================
}
