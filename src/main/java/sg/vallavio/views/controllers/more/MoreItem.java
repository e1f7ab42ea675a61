/*
 * Holds the display data for one row of the More menu: an id, a title, a subtitle and three
 * drawables. All fields are set once by the constructor and only read back through final getters.
 * MoreMenuItem and MoreSectionItem extend it with their own data, and MoreSectionListAdapter reads
 * these getters to fill each row's views.
 */
package sg.vallavio.views.controllers.more;

import android.graphics.drawable.Drawable;

public class MoreItem {
	protected final String controllerId;
	protected final String title;
	protected final String subTitle;
	/**
	 * Any of the three drawables may be null; the adapter passes them straight to
	 * ImageView.setImageDrawable, which clears the image on null.
	 */
	protected final Drawable imageBg;
	protected final Drawable imageDot;
	protected final Drawable imageArrow;

	//==========================================================================

	public MoreItem(String _controllerId, String _title, String _subTitle,
					Drawable _imageBg, Drawable _imageDot, Drawable _imageArrow) {
		controllerId = _controllerId;
		title = _title;
		subTitle = _subTitle;
		imageBg = _imageBg;
		imageDot = _imageDot;
		imageArrow = _imageArrow;
	}
	
	//==========================================================================
	
	public final String getControllerId() {
		return controllerId;
	}
	
	//==========================================================================
	
	public final String getTitle() {
		return title;
	}
	
	//==========================================================================
	
	public final String getSubTitle() {
		return subTitle;
	}
	
	//==========================================================================
	
	public final Drawable getBackgroundImage() {
		return imageBg;
	}

	//==========================================================================

	public final Drawable getDotImage() {
		return imageDot;
	}

	//==========================================================================

	public final Drawable getArrowImage() {
		return imageArrow;
	}

	//==========================================================================
}
