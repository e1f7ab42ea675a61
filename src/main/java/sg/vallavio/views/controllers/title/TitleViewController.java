/*
 * Builds the common title bar on top of RadioactiveViewController: the constructor looks up the
 * "title_bar" view and its image, label, close and refresh widgets by resource name, and
 * initViewImages then shows or hides each widget according to the TitleBar flags. Clicks on the
 * close button go to onCloseRequired and clicks on refresh go to onRefresh, an empty hook that
 * subclasses override. With a null TitleBar the whole bar is hidden. The TitleBar is read again
 * each time initViewImages runs, so changing it and calling initViewImages again redraws the bar.
 */
package sg.vallavio.views.controllers.title;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactiveViewController;

public class TitleViewController extends RadioactiveViewController
{
	/**
	 * Starts false; WebContentViewController only reloads while it is false.
	 */
	protected boolean isRefreshing = false;
	
	protected TitleBar title;
	
	// title bar
	protected final ImageButton btn_viewRefresh;
	
	/**
	 * btn_viewRefresh is final, so every branch below assigns it exactly once, to the found button
	 * or to null; a missing app instance, a missing "title_bar" view or a null title all leave it
	 * null.
	 */
	public TitleViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, boolean _bAutoUpdateCommonUI, TitleBar _title)
	{
		super(activity, _controllerView, _listener, _bAutoUpdateCommonUI);
		this.title = _title;
		Object obj;
		View view = null;
		
		if (RadioactiveApp.shared!=null)
		{
			// Ids are resolved by name at run time, so a layout without one of the named views
			// simply leaves that widget unset.
			int id = RadioactiveApp.shared.getViewIdForName("title_bar");
			
			view = this.findViewById(id);
						
			if (view!=null)
			{	
				if (this.title!=null)
				{
					// handle title bar - image
					id = RadioactiveApp.shared.getViewIdForName("titlebar__img_title");
					obj = this.findViewById(id);
					// instanceof also rejects null, so a missing or differently typed view leaves
					// the field unassigned.
					if (obj instanceof ImageView)
					{
						this.img_viewTitle = (ImageView)obj;
					}
					
					// handle title bar - text
					id = RadioactiveApp.shared.getViewIdForName("titlebar__lbl_title");
					obj = this.findViewById(id);
					if (obj instanceof TextView)
					{
						this.lbl_viewTitle = (TextView)obj;
					}
					
					// handle close btn
					id = RadioactiveApp.shared.getViewIdForName("titlebar__btn_close");
					obj = this.findViewById(id);
					if (obj instanceof ImageButton)
					{
						this.btn_viewClose = (ImageButton)obj;
					}
									
					// handle refresh btn
					id = RadioactiveApp.shared.getViewIdForName("titlebar__btn_refresh");
					obj = this.findViewById(id);
					if (obj instanceof ImageButton)
					{
						this.btn_viewRefresh = (ImageButton)obj;
					}
					else
					{
						this.btn_viewRefresh = null;
					}
				}
				else
				{
					this.btn_viewRefresh = null;
					// Without a TitleBar there is nothing to draw, so the whole bar is removed
					// from layout with GONE rather than left blank.
					view.setVisibility(View.GONE);
				}
				
				this.setOnClickListener(this.btn_viewClose, this.btn_viewRefresh, this.img_viewTitle, this.lbl_viewTitle);
			}
			else
			{
				this.btn_viewRefresh = null;
			}
		}
		else
		{
			this.btn_viewRefresh = null;			
		}
	}
	
	protected void onRefresh()
	{
		;
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		// Compared by identity against the stored widgets; a field that is null never matches a
		// clicked view.
		if (v==this.btn_viewClose)
		{
			this.onCloseRequired();
		}
		else if (v == this.btn_viewRefresh)
		{
			this.onRefresh();
		}
	}
	
	@Override
	public void initViewImages()
	{
		super.initViewImages();
		
		if (this.title != null)
		{
			Drawable img;
			
			// set title image & title
			if (this.img_viewTitle!=null)
			{
				// Both are hidden first so that only the parts selected by the display flags below
				// become visible again.
				this.img_viewTitle.setVisibility(View.GONE);
			}
			if (this.lbl_viewTitle!=null)
			{
				this.lbl_viewTitle.setVisibility(View.GONE);
			}
			
			// Flags are tested as bit masks, and the resource image wins over the cached one
			// because of the else-if: 0x06 loads only from resources, while 0x05 runs the cache
			// branch and then the text branch.
			if ((this.title.getDisplayType()&TitleBar.DISPLAY_IMAGE_FROM_RES)==TitleBar.DISPLAY_IMAGE_FROM_RES)
			{
				if (this.img_viewTitle!=null)
				{
					this.img_viewTitle.setImageDrawable(this.mainActivity.themesManager.getImageDrawable(this.title.getTitleImageId()));
					this.img_viewTitle.setVisibility(View.VISIBLE);
				}
			}
			else if ((this.title.getDisplayType()&TitleBar.DISPLAY_IMAGE_FROM_CACHE)==TitleBar.DISPLAY_IMAGE_FROM_CACHE)
			{
				if (this.img_viewTitle!=null)
				{
					img = RadioactiveCacheManager.GetFileDrawable(this.title.getTitleImageId(),true);						
					// If the cached file yields no drawable, the image stays hidden instead of
					// showing an empty view.
					if (img!=null)
					{
						this.img_viewTitle.setImageDrawable(img);
						this.img_viewTitle.setVisibility(View.VISIBLE);
					}
				}
			}
			// Tested apart from the image flags, so a title can show an image and text together.
			if ((this.title.getDisplayType()&TitleBar.DISPLAY_TEXT)==TitleBar.DISPLAY_TEXT)
			{
				if (this.lbl_viewTitle!=null)
				{
					this.lbl_viewTitle.setText(this.title.getTitle());
					this.lbl_viewTitle.setVisibility(View.VISIBLE);
				}
			}
			// set refresh & close images 
			if (this.btn_viewRefresh!=null)
			{
				this.btn_viewRefresh.setVisibility(View.GONE);
			}
			
			if (this.btn_viewClose!=null)
			{
				this.btn_viewClose.setVisibility(View.GONE);
			}
			
			// With BUTTON_FUNC_NONE both buttons keep the GONE set just above; otherwise each bit
			// shows its own button, e.g. 3 shows refresh and close.
			if (this.title.getButtonFunction()!=TitleBar.BUTTON_FUNC_NONE)
			{				
				if ((this.title.getButtonFunction()&TitleBar.BUTTON_FUNC_REFRESH)==TitleBar.BUTTON_FUNC_REFRESH)
				{
					if (this.btn_viewRefresh!=null)
					{
						this.btn_viewRefresh.setImageDrawable(this.mainActivity.themesManager.getButtonDrawable(this.title.getButtonRefreshImageId()));
						this.btn_viewRefresh.setVisibility(View.VISIBLE);
					}
				}
				
				if ((this.title.getButtonFunction()&TitleBar.BUTTON_FUNC_CLOSE)==TitleBar.BUTTON_FUNC_CLOSE)
				{
					if (this.btn_viewClose!=null)
					{
						this.btn_viewClose.setImageDrawable(this.mainActivity.themesManager.getButtonDrawable(this.title.getButtonCloseImageId()));
						this.btn_viewClose.setVisibility(View.VISIBLE);
					}
				}
			}
		}
	}
	
}
