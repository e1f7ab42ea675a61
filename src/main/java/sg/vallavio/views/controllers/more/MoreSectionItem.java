/*
 * A section header of the More menu that owns an ordered list of MoreMenuItem entries.
 * LoadFromJSON builds one from a JSON object with an optional "title" and a required "items"
 * array, adding each entry that parses. MoreSectionListAdapter flattens sections into list rows
 * through getItemsCount and getItems.
 */
package sg.vallavio.views.controllers.more;

import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveActivity;

public class MoreSectionItem extends MoreItem {
	/**
	 * The list is public, so callers can add to it directly and skip the null filter in addItem.
	 */
	public final ArrayList<MoreMenuItem> items;

	//==========================================================================

	public MoreSectionItem(String _controllerId, String _title, String _subTitle,
				 Drawable _imageBg, Drawable _imageDot, Drawable _imageArrow) {
		super(_controllerId, _title, _subTitle, _imageBg, _imageDot, _imageArrow);
		items = new ArrayList<MoreMenuItem>();
	}

	//==========================================================================

	public MoreSectionItem(String _title) {
		// Header-only constructors leave the id empty and all drawables null, so header rows show
		// no images.
		this("", _title, "", null, null, null);
	}

	//==========================================================================

	public MoreSectionItem(String _title, String _subTitle) {
		this("", _title, _subTitle, null, null, null);
	}

	//==========================================================================

	public void addItem(MoreMenuItem item) {
		if (item != null) {
			items.add(item);
		}
	}
	
	//==========================================================================

	public MoreMenuItem[] getItems() {
		// Each call returns a new array copy of the list, so changing the array does not change
		// the section.
		return items.toArray(new MoreMenuItem[0]);
	}

	//==========================================================================

	public int getItemsCount() {
		return items.size();
	}
	
	//==========================================================================

	public MoreMenuItem getItemAt(int itemIndex) {
		MoreMenuItem item = null;
		
		// A negative or too-large index returns null instead of throwing.
		try {
			item = items.get(itemIndex);
		} catch (IndexOutOfBoundsException e) {}
		
		return item;
	}
	
	//==========================================================================

	public static MoreSectionItem LoadFromJSON(JSONObject json, RadioactiveActivity mainActivity) {
		MoreSectionItem item = null;

		try {
			String title = json.optString("title");

			item = new MoreSectionItem(title);

			// getJSONArray throws when "items" is absent or not an array, and the catch below
			// turns that into null. An empty array also gives null, so the section is dropped. A
			// non-empty array whose entries all fail to parse still returns a section with zero
			// items, which shows as a header with no rows.
			JSONArray items = json.getJSONArray("items");

			if (items == null || items.length() <= 0) {
				item = null;
			} else {
				int infoCount = items.length();
				for (int i = 0; i < infoCount; i++) {
					MoreMenuItem menuItem = MoreMenuItem.LoadFromJSON(items.getJSONObject(i), mainActivity);

					if (menuItem != null) {
						item.addItem(menuItem);
					}
				}
			}
		} catch (Exception e) {
			// Any failure drops the whole section, because callers skip null results.
			e.printStackTrace();

			item = null;
		}

		return item;
	}

	//==========================================================================
}
