/*
 * Extends the title bar argument bag with the start URL and user agent, stored under "websiteUrl"
 * and "userAgent" and read back with casts by WebContentViewController's argument constructor. The
 * no-argument constructor stores empty strings for both, and WebViewController checks them with
 * StringUtils.IsNullOrEmpty, so an empty URL loads nothing and an empty user agent keeps the
 * WebView's default.
 */
package sg.vallavio.views.controllers.web;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class WebContentViewControllerArguments extends
		TitleViewControllerArguments
{
	public static final String WEBSITE_URL_KEY 		= "websiteUrl";
	public static final String USER_AGENT_KEY 		= "userAgent";
	
	public WebContentViewControllerArguments()
	{
		this(null, null, null, false, null,
				"",
				"");
	}
	
	public WebContentViewControllerArguments(RadioactiveActivity _activity,
			View _controllerView,
			IRadioactiveViewListener _listener,
			boolean _bAutoUpdateCommonUI,
			TitleBar _title, 
			String _websiteUrl,
			String _userAgentString)
	{
		super(_activity, _controllerView,_listener, _bAutoUpdateCommonUI, _title);
		
		this.arguments.put(WebContentViewControllerArguments.WEBSITE_URL_KEY, _websiteUrl);
		this.arguments.put(WebContentViewControllerArguments.USER_AGENT_KEY, _userAgentString);
	}

	public String getWebsiteUrl() 
	{
		return (String)this.arguments.get(WebContentViewControllerArguments.WEBSITE_URL_KEY);
	}

	public String getUserAgentString() 
	{
		return (String)this.arguments.get(WebContentViewControllerArguments.USER_AGENT_KEY);
	}
}
