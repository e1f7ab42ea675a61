/*
 * Carries the constructor inputs for ProgramGalleryViewController in the parent's arguments map.
 * It adds a banner, a child title bar and a child banner under three fixed keys, beside the
 * parent's activity, view, listener, auto-update flag and title. The getters cast the stored
 * values back to their types.
 */
package sg.vallavio.views.controllers.program;

import android.graphics.drawable.Drawable;
import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class ProgramGalleryViewControllerArguments extends TitleViewControllerArguments {
	
	/**
	 * Keys into the inherited arguments map, read back by the getters below.
	 */
	public static final String BANNER = "banner";
	public static final String CHILD_TITLEBAR = "child_title";
	public static final String CHILD_BANNER = "child_banner";
	
	public ProgramGalleryViewControllerArguments()
	{
		// Every reference is null and the auto-update flag is false.
		this(null, null, null, false, null, null, null, null);
	}
	
	public ProgramGalleryViewControllerArguments(
			RadioactiveActivity _activity,
			View _controllerView,
			IRadioactiveViewListener _listener,
			boolean _bAutoUpdateCommonUI,
			TitleBar _title,
			Drawable _banner,
			TitleBar _childTitleBar,
			Drawable _childBanner)
	{
		super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title);
		
		this.arguments.put(BANNER, _banner);
		this.arguments.put(CHILD_TITLEBAR, _childTitleBar);
		this.arguments.put(CHILD_BANNER, _childBanner);
	}
	
	/**
	 * Each getter casts the stored value, so a value of another type placed under the same key
	 * throws ClassCastException.
	 */
	public Drawable getBanner() { return (Drawable)this.arguments.get(BANNER); }
	public TitleBar getChildTitleBar() { return (TitleBar)this.arguments.get(CHILD_TITLEBAR); }
	public Drawable getChildBanner() { return (Drawable)this.arguments.get(CHILD_BANNER); }
	
}
