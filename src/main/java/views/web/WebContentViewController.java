/*
 * Builds a title-bar screen by inflating the "web_content" layout and handing its "view_item"
 * child to a WebViewController, which loads the given URL with an optional user agent. Reload,
 * stop, back and refresh requests are forwarded to that inner controller, and closing destroys it
 * when bDeflateOnClose is set. Background images go to an optional "web__img_bg" ImageView, or to
 * the superclass when the layout has none. The main constructor also registers the screen as a
 * listener with the activity's service.
 */
package views.web;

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

/**
 * This class represents a web page screen with a title bar.
 * @note Refer to {@link WebViewController}
 */
public class WebContentViewController
    extends TitleViewController
{
	/**
	 * URL given at construction; the inner controller loads it only when it is non-null and
	 * non-empty.
	 */
	public final String websiteUrl;
	/**
	 * Set to null after onClose destroys it, which is why stopLoading and reload check for null
	 * first.
	 */
	protected WebViewController view_item;
	/**
	 * Final, so it is assigned on both branches of the check below.
	 */
	protected final ImageView img_bg;

    public WebContentViewController(RadioactiveActivity activity,
    		IRadioactiveViewListener _listener, TitleBar _title, String _websiteUrl, String userAgentString)
    {
        super(activity,
        		LayoutInflater.from(activity).inflate(RadioactiveApp.shared
             		.getLayoutIdForName("web_content"), null),
             		_listener, false, _title);

        view_item = null;
        websiteUrl = _websiteUrl;

    	// This screen is passed as the inner controller's listener, so its events reach this
    	// screen.
    	view_item = new WebViewController(activity
    			, findViewById(RadioactiveApp.shared.getViewIdForName("view_item"))
    			, this
    			, websiteUrl
    			, userAgentString
    			);

		// The image view is optional in the layout; a view of any other type under this id counts
		// as absent.
		View view = findViewById(RadioactiveApp.shared.getViewIdForName("web__img_bg"));
		if (view != null && view instanceof ImageView)
		{
			img_bg = (ImageView)view;
		}
		else
		{
			img_bg = null;
		}

        // Registers the inherited close and refresh buttons for click handling by this controller.
        setOnClickListener(btn_viewClose, btn_viewRefresh);
        initViewImages();

        activity.service.registerListener(this);
    }

    public WebContentViewController(WebContentViewControllerArguments args)
    {
    	// Unpacks the argument bag into the main constructor.
    	this(args.getMainActivity()
    			, args.getRadioactiveViewListener()
    			, args.getTitleBar()
    			, args.getWebsiteUrl()
    			, args.getUserAgentString()
    			);
    }

    public WebContentViewController(RadioactiveActivity activity,
    		IRadioactiveViewListener _listener, TitleBar _title, String _websiteUrl)
    {
    	// A null user agent keeps the WebView's default agent, because the inner controller skips
    	// null or empty agents.
    	this(activity, _listener, _title, _websiteUrl, null);
    }

    public void stopLoading()
    {
    	if (view_item != null)
    		view_item.stopLoading();
    }

    public void reload()
    {
    	if (view_item != null)
    		view_item.reload();
    }

    @Override
    public boolean onClose()
    {
		// Only when bDeflateOnClose is set are the web view's content, cache and memory released
		// and the reference dropped.
		if (bDeflateOnClose)
		{
			view_item.destroy();
			view_item = null;
		}

		return super.onClose();
    }

    @Override
    public boolean onBackButtonPressed()
    {
		// Back presses go to the web history first; see WebViewController.onBackButtonPressed.
		return view_item.onBackButtonPressed();
    }

    @Override
    protected void onRefresh()
    {
    	super.onRefresh();

    	// The toast and reload run only when super.onRefresh leaves isRefreshing false.
    	if (!isRefreshing)
    	{
    		Toast.makeText(mainActivity, "Refreshing...", Toast.LENGTH_SHORT).show();

    		view_item.reload();
    	}
    }

	@Override
	public void setBackgroudDrawable(Drawable image)
	{
		if (img_bg != null)
		{
			// A null image hides the background view rather than clearing it; a later non-null
			// image sets the drawable without making the view visible again.
			if (image != null)
			{
				img_bg.setImageDrawable(image);
			}
			else
			{
				img_bg.setVisibility(View.GONE);
			}
		}
		else
		{
			super.setBackgroudDrawable(image);
		}
	}
}
