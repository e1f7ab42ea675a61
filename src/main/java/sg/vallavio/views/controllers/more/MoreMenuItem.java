/*
 * A selectable More menu entry that adds a url, a station id and a mutable tag to the base row
 * data. When the entry is tapped, MoreViewController opens its url in a web-content view.
 * LoadFromJSON builds an entry from one JSON object and takes the three row drawables from the
 * activity's theme manager.
 */
package sg.vallavio.views.controllers.more;

import android.graphics.drawable.Drawable;

import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveActivity;

public class MoreMenuItem extends MoreItem {
	public static final String DEFAULT_TITLE = "";

	private final String url, stationId;
	/**
	 * Unlike the other fields, tag can be replaced after construction; LoadFromJSON stores the
	 * "img" string in it.
	 */
	private Object tag;

	//==========================================================================

	public MoreMenuItem(String _controllerId, String _title, String _subTitle, String _url, String _stationId) {
		// The short form leaves all three drawables and the tag null, so its row shows no images.
		this(_controllerId, _title, _subTitle, _url, _stationId, null, null, null, null);
	}

	//==========================================================================

	public MoreMenuItem(String _controllerId, String _title, String _subTitle, String _url, String _stationId,
						Drawable _imageBg, Drawable _imageDot, Drawable _imageArrow, Object _tag) {
		super(_controllerId, _title, _subTitle, _imageBg, _imageDot, _imageArrow);

		url = _url;
		stationId = _stationId;
		tag = _tag;
	}

	//==========================================================================

	public final String getUrl() {
		return url;
	}

	//==========================================================================

	public final String getStationId() {
		return stationId;
	}

	//==========================================================================

	public Object getTag() {
		return tag;
	}

	//==========================================================================

	public void setTag(Object _tag) {
		tag = _tag;
	}

	//==========================================================================

	public static MoreMenuItem LoadFromJSON(JSONObject json, RadioactiveActivity mainActivity) {
		MoreMenuItem item = null;

		// getString throws JSONException when "title" or "url" is absent, while optString gives ""
		// for a missing "id", "station" or "img". The subtitle is always empty. Any exception,
		// including a null activity, leaves item null, and MoreSectionItem.LoadFromJSON skips null
		// entries.
		try {
			item = new MoreMenuItem(
				json.optString("id"),
				json.getString("title"), "",
				json.getString("url"), json.optString("station"),
				mainActivity.themesManager.getImageDrawable("more__cont_bg"),
				mainActivity.themesManager.getImageDrawable("more__cont_ico_dot"),
				mainActivity.themesManager.getImageDrawable("more__cont_ico_arrow"),
				json.optString("img")
			);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return item;
	}

	//==========================================================================
}
