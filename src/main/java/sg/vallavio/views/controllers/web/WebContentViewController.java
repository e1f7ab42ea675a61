/*
 * Shows a web page under the common title bar: the constructor inflates the "web_content" layout,
 * lets TitleViewController wire the bar, and embeds a WebViewController in the "view_item" child
 * with itself as listener. Reload, stop and back requests are forwarded to that inner controller,
 * and the refresh button triggers a reload with a short toast. The optional "web__img_bg" image
 * receives background drawables when it exists.
 */
package sg.vallavio.views.controllers.web;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class WebContentViewController extends TitleViewController
{
	public final String websiteUrl;
	
	protected WebViewController view_item = null;
	
	// images
	protected final ImageView img_bg;
		
	public WebContentViewController(RadioactiveActivity activity,
			 				 		IRadioactiveViewListener _listener,
			 				 		TitleBar _title, 
			 				 		String _websiteUrl,
									String userAgentString)
	{
		// The layout is inflated with no parent before super runs, so the title bar lookups in
		// TitleViewController search this new view; false turns off automatic common UI updates.
		super(activity, 
			  LayoutInflater.from(activity).inflate(RadioactiveApp.shared.getLayoutIdForName("web_content"), 
					  								null),
			  _listener, 
			  false, 
			  _title);
		
		this.websiteUrl = _websiteUrl;

		// initialize the web view
		this.view_item = new WebViewController(activity,
											   this.findViewById(RadioactiveApp.shared.getViewIdForName("view_item")),
											   this,
											   this.websiteUrl,
											   userAgentString);
								
		// get image & views
		View view;
		
		// get main
		view = this.findViewById(RadioactiveApp.shared.getViewIdForName("web__img_bg"));
		if (view!=null && view instanceof ImageView)
		{
			this.img_bg = (ImageView)view;
		}
		else
		{
			this.img_bg = null;
		}

		this.setOnClickListener(this.btn_viewClose,
								this.btn_viewRefresh);
		
		// init view images
		this.initViewImages();
		
		// Registration comes last, once every field of the controller is set.
		activity.service.registerListener(this);
	}

	/**
	 * Unpacks the argument bag; a user agent or URL left empty there is treated by
	 * WebViewController as not set.
	 */
	public WebContentViewController(WebContentViewControllerArguments args)
	{
		this(args.getMainActivity(),
			 args.getRadioactiveViewListener(),
			 args.getTitleBar(),
			 args.getWebsiteUrl(),
			 args.getUserAgentString());
	}
	
	public WebContentViewController(RadioactiveActivity activity,
								   IRadioactiveViewListener _listener,
								   TitleBar _title, 
								   String _websiteUrl)
	{
		this(activity,
			 _listener,
			 _title,
			 _websiteUrl,
			 null);
	}
	
	public void stopLoading()
	{
		if (this.view_item!=null)
		{
			this.view_item.stopLoading();
		}
	}
	
	public void reload()
	{
		if (this.view_item!=null)
		{
			this.view_item.reload();
		}
	}
	
	@Override
	public boolean onClose()
	{
		// Only when the controller deflates on close is the web view's cache and memory released
		// and the inner controller dropped; after that, stopLoading and reload do nothing because
		// of their null checks.
		if (this.bDeflateOnClose)
		{
			this.view_item.destroy();
			this.view_item = null;
		}
		return super.onClose();
	}

	@Override
	public boolean onBackButtonPressed()
	{
		return this.view_item.onBackButtonPressed();
	}
	
	@Override
	protected void onRefresh()
	{
		super.onRefresh();
		// Skipped while isRefreshing is true, so a refresh click does not start a second reload.
		if (this.isRefreshing==false)
		{
			Toast.makeText(this.mainActivity, 
						 "Refreshing...",
						 Toast.LENGTH_SHORT).show();
			this.view_item.reload();
		}
	}
	
	@Override
	public void setBackgroudDrawable(Drawable image)
	{
		if (this.img_bg!=null)
		{
			// A null image hides the background view rather than clearing it; without that view
			// the request goes to the superclass.
			if (image!=null)
			{
				this.img_bg.setImageDrawable(image);
			}
			else
			{
				this.img_bg.setVisibility(View.GONE);
			}
		}
		else
		{
			super.setBackgroudDrawable(image);
		}
	}

}
