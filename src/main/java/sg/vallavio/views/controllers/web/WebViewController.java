/*
 * Wraps an Android WebView found by name in the given view: the constructor configures it, shows a
 * loading overlay, registers itself as the RadioactiveWebClient listener and loads the start URL.
 * Page events then come back through the Web__ callbacks: progress drives the overlay until it
 * reaches 100, errors are shown in the overlay, JavaScript alerts become toasts, and some media
 * URLs stop the app's audio playback. Back presses walk the web history before falling through to
 * the superclass.
 */
package sg.vallavio.views.controllers.web;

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

public class WebViewController extends RadioactiveViewController implements RadioactiveWebClient.Listener 
{
	public static final String kUserAgent_iPhone 	= "Mozilla/5.0 (iPhone; U; CPU like Mac OS X; en) AppleWebKit/420+ (KHTML, like Gecko) Version/3.0 Mobile/1A543a Safari/419.3";
	
	public static final String kUserAgent_Android			= "Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17";
	
	public LoadingViewController view_loading = null;
		
	public final WebView view_web;

	public WebViewController(RadioactiveActivity activity,
							  View _controllerView,
							  IRadioactiveViewListener _listener,
							  String startUrl,
							  String userAgentString)
	{
		super(activity,
			  _controllerView,
			  _listener, 
			  false);
		
		this.view_web = (WebView)this.findViewById(RadioactiveApp.shared.getViewIdForName("common_view_web"));

		// set scrollbar
		this.view_web.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);	
		
		// load loading view
		int loadingViewId = RadioactiveApp.shared.getViewIdForName("common_view_loading");
		// Only a positive id is used; otherwise view_loading stays null and the progress and error
		// callbacks below skip their work.
		if (loadingViewId > 0)
		{
			LayoutInflater inflater = LayoutInflater.from(this.mainActivity);
			this.view_loading = new LoadingViewController(this.mainActivity,
														  inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"),
							  		   										(ViewGroup)this.findViewById(loadingViewId)),
							  		   										this,
							  		   										true);
			this.view_loading.setVisibility(View.VISIBLE);										
		}
		else
		{
			this.view_loading = null;
		}
		
		// track events
		RadioactiveWebClient.prepareWebViewSettings(this.view_web);
		// The listener is attached before loadUrl, so progress and errors of the first page reach
		// the overlay.
		RadioactiveWebClient.TrackWebViewEvents(this.view_web, this);	

		// set user agent string
		if (!StringUtils.IsNullOrEmpty(userAgentString))
		{
			this.view_web.getSettings().setUserAgentString(userAgentString);
		}
		
		// load url
		if (!StringUtils.IsNullOrEmpty(startUrl))
		{
			this.view_web.loadUrl(RadioactiveApp.shared.prepareUrl(startUrl));
		}
		
		// set enable dom storage
		this.view_web.getSettings().setDomStorageEnabled(true);
		
		// init view images
		this.initViewImages();
	}
	
	public WebViewController(RadioactiveActivity activity,
			 				 View _controllerView,
			 				 IRadioactiveViewListener _listener,
			 			     String startUrl)
	{
		this(activity,
			 _controllerView,
			 _listener,
			 startUrl,
			 null);
	}
	
	public void loadData(String data,
						 String mimeType,
						 String encoding)
	{
		this.view_web.loadData(data,
							   mimeType,
							   encoding);
	}
	
	public void loadDataWithBaseUrl(String data,
									String mimeType,
									String encoding,
									String baseUrl)
	{
		// Arguments are reordered into WebView's loadDataWithBaseURL order, with an empty history
		// URL.
		this.view_web.loadDataWithBaseURL(baseUrl,
										  data,
										  mimeType,
										  encoding, 
										  "");
	}
	
	public void reload()
	{
		this.view_web.reload();
	}

	protected void destroy()
	{
		if (view_web!=null)
		{
			view_web.clearView();				
			// Passing true also deletes the disk cache files, not only the in-memory cache.
			view_web.clearCache(true);
			view_web.freeMemory();
		}		
	}

	public void stopLoading()
	{
		// Completes only the loading overlay: it reports progress 100 to Web__pageLoading, which
		// hides the overlay and shows the web view; the WebView itself gets no stop call here.
		this.Web__pageLoading(this.view_web,100);
	}
	
	@Override
	public void Web__onJSAlert(WebView view, String message)
	{
		super.showToast(message);
	}

	@Override
	public void Web__pageError(WebView view, int errorCode)
	{
		if (this.view_loading != null)
		{
			// The error code is turned into text and substituted into the "Web__LoadingError"
			// string, e.g. code -2 fills in "-2".
			this.view_loading.onErrorLoading(this.getParameterizedString(RadioactiveApp.shared.getStringIdForName("Web__LoadingError"),
																		 errorCode+""));
		}		
	}

	@Override
	public void Web__pageLoading(WebView view, int progress)
	{
		if (this.view_loading != null)
		{
			this.view_loading.onProgressUpdated(progress);
			// At 100 the overlay is deflated and set to null, so later progress or error events,
			// including those of later pages, leave the web view as it is.
			if (progress >= 100)
			{
				this.view_web.setVisibility(View.VISIBLE);
				this.view_loading.deflate();
				this.view_loading = null;
				this.view_web.refreshDrawableState();
			}	
		}		
	}
	
	@Override
	public boolean onBackButtonPressed()
	{
		boolean bPreventDefaultBehavior = false;
		// Returning true tells the caller the back press was used for web history navigation.
		if (this.view_web.canGoBack())
		{
			this.view_web.goBack();
			bPreventDefaultBehavior = true;
		}
		else
		{
			bPreventDefaultBehavior = super.onBackButtonPressed();
		}
		
		return bPreventDefaultBehavior;
	}

	@Override
	public boolean Web__handleUrl(WebView view, String url)
	{
		// A "youtube" URL always stops playback, while a "3gp" URL stops it only when playback has
		// started, e.g. a clip.3gp link with audio idle leaves it untouched. False is returned in
		// every case, so this method never reports a URL as handled.
		if ((url.contains("youtube") == true) ||
			((url.contains("3gp") == true) && 
			(this.mainActivity.service.audioStatus.isPlaybackStarted() == true)))
		{
			this.mainActivity.service.doStopPlayback();
		}
		return false;
	}
}
