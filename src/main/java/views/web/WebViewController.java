/*
 * Wraps the WebView found under "common_view_web" in a layout: it configures the view through
 * RadioactiveWebClient, optionally overrides the user agent, starts loading the start URL and
 * shows a LoadingViewController while the page loads. RadioactiveWebClient calls back into the
 * Web__ methods, where progress drives the loading indicator until it reaches 100 and the
 * indicator is removed for good. Errors are shown in that indicator, and some URLs stop the media
 * service's playback or request closing. Back presses walk the web history before falling back to
 * the base controller.
 */
package views.web;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.web.RadioactiveWebClient;

public class WebViewController
		extends RadioactiveViewController
		implements RadioactiveWebClient.Listener
{
	public static final String kUserAgent_iPhone = "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
	public static final String kUserAgent_Android = "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";

	public final WebView view_web;
	/**
	 * Null when the layout has no loading slot and set to null once progress reaches 100, so every
	 * use checks it first.
	 */
	public LoadingViewController view_loading;
	
  
    /**
     * Constructor.
     * 
     * @param activity The {@link RadioactiveActivity} associated with this controller
     */
    @SuppressLint("NewApi")
	public WebViewController(RadioactiveActivity activity, 
    		View _controllerView, IRadioactiveViewListener _listener,
    		String startUrl, String userAgentString)
    {
    	super(activity, _controllerView, _listener, false);

		view_web = (WebView) findViewById(RadioactiveApp.shared.getViewIdForName("common_view_web"));
		view_web.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		/// initialize the loading indicator UI 
        // view controller, if we do in fact have one
        int loadingViewId = RadioactiveApp.shared.getViewIdForName("common_view_loading");
        // An id of zero or less is treated as having no loading slot.
        if (loadingViewId > 0)
        {   
            LayoutInflater inflater = LayoutInflater.from(mainActivity);
            // The indicator is inflated into the slot view and shown at once, before any URL
            // starts loading.
            view_loading = new LoadingViewController(
					mainActivity, 
			        inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"), 
			                (ViewGroup) findViewById(loadingViewId)), 
			        this, true);
            view_loading.setVisibility(View.VISIBLE);
        }
        else
        {
        	view_loading = null;
        }

        /// help setup the web view
        RadioactiveWebClient.prepareWebViewSettings(view_web);
		// Registers this controller as the listener for the Web__ callbacks below.
		RadioactiveWebClient.TrackWebViewEvents(view_web, this);
		// A null or empty agent keeps the WebView's default user agent.
		if (!StringUtils.IsNullOrEmpty(userAgentString))
		{
			view_web.getSettings().setUserAgentString(userAgentString);
		}
        
        /// start loading
    	if (!StringUtils.IsNullOrEmpty(startUrl))
    		view_web.loadUrl(RadioactiveApp.shared.prepareUrl(startUrl));

    	/// enable DOM storage for the web view
		view_web.getSettings().setDomStorageEnabled(true);
        
        initViewImages();
    }

    public WebViewController(RadioactiveActivity activity, 
    		View _controllerView, IRadioactiveViewListener _listener,
    		String startUrl)
    {
    	// A null user agent keeps the WebView's default agent.
    	this(activity, _controllerView, _listener, startUrl, null);
    }

	public void loadData(String data, String mimeType,
			String encoding)
	{
		view_web.loadData(data, mimeType, encoding);
	}
	
	public void loadDataWithBaseUrl(String data, String mimeType,
			String encoding, String baseUrl)
	{
		// The base URL moves to the first argument of WebView.loadDataWithBaseURL, and an empty
		// string is passed as the history URL.
		view_web.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, "");
	}
	
	public void reload()
	{
		view_web.reload();
	}
    

	@SuppressLint("NewApi")
	protected void destroy()
    {
    	if (view_web != null)
    	{
    		// Clears the displayed content, drops the cache including disk files (true), and frees
    		// memory; the WebView object itself is kept.
    		view_web.clearView();
    		view_web.clearCache(true);
    		view_web.freeMemory();
    	}
    }
    
    public void stopLoading()
    {
    	// Reports full progress, which removes the loading indicator as if loading had finished;
    	// no WebView stop call is made here.
    	Web__pageLoading(this.view_web, 100);
    }

    @Override
    public void Web__onJSAlert(WebView view, String message)
    {
    	super.showToast(message);
    }

	@Override
	public void Web__pageError(WebView view, int errorCode)
	{
		// The error code fills the "Web__LoadingError" string, e.g. -2 becomes "-2"; once the
		// indicator is gone after a finished load, errors are no longer shown.
		if (view_loading != null)
			view_loading.onErrorLoading(getParameterizedString(
				RadioactiveApp.shared.getStringIdForName("Web__LoadingError"), 
				"" + errorCode));
	}

	@Override
	public void Web__pageLoading(WebView view, int progress)
	{
		if (view_loading != null)
		{
			view_loading.onProgressUpdated(progress);
			// At 100 the web view is made visible and the indicator deflated and dropped, so later
			// page loads show no indicator.
			if (progress >= 100)
			{
				view_web.setVisibility(View.VISIBLE);
				view_loading.deflate();
				view_loading = null;
				view_web.refreshDrawableState();
			}
		}
	}

	@Override
	public boolean onBackButtonPressed()
	{
		boolean bHandled = false;
		// For example, after following two links inside the page, two back presses return through
		// those pages before the base handler runs.
		if (view_web.canGoBack())
		{
			view_web.goBack();
			bHandled = true;
		}
		else
		{
			bHandled = super.onBackButtonPressed();
		}

		return bHandled;
	}

	@Override
	public boolean Web__handleUrl(WebView view, String url)
	{
		// The checks run in order: a URL containing "youtube" always stops playback, while one
		// containing "3gp" stops it only if playback has started.
		if (url.contains("youtube"))
		{
			// Browse to Youtube -> Quit the Media Player
			mainActivity.service.doStopPlayback();
		}
		else if (url.contains("3gp")
				&& mainActivity.service.audioStatus.isPlaybackStarted())
		{
			// 3gp media while audio is playing -> Quit the Media Player
			mainActivity.service.doStopPlayback();
		}
		else if (url.endsWith("ratethehits-registered"))
		{
			// A URL ending in "ratethehits-registered" asks for this screen to close.
			onCloseRequired();
		}

    	// Returns false for every URL, including those that trigger the actions above.
    	return false;
    }
}
