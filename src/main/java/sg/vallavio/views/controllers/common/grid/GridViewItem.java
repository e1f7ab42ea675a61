package sg.vallavio.views.controllers.common.grid;

import sg.vallavio.app.common.RadioactiveCacheManager;

/**
 * One grid cell: its label, its image URL with the cache file the image lands in, and the object
 * a tap opens.
 */
public class GridViewItem {
	public final String lbl_title;
	public final String img_url;
	// "" when there is no URL, so the cell shows the no-icon image
	public final String img_fileName;
	public final Object obj;

	public GridViewItem(String _lbl_title, String _img_url, Object _obj) {
		lbl_title = _lbl_title;
		img_url = _img_url;
		img_fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(_img_url);
		obj = _obj;
	}
}
