/*
 * Carries the arguments for WebContentViewController: the title-view arguments handled by the
 * superclass plus a website URL and a user agent, both stored in the inherited arguments map under
 * the two keys below and read back through typed getters.
 */
package views.web;

import android.view.View;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewControllerArguments;

public class WebContentViewControllerArguments
	extends TitleViewControllerArguments
{
	/**
	 * Keys into the inherited arguments map; the getters cast the stored values back to String.
	 */
	public static final String WEBSITE_URL_KEY = "websiteUrl";
	public static final String USER_AGENT_KEY = "userAgent";

	public WebContentViewControllerArguments()
	{
		// Defaults to no activity, view, listener or title, and empty URL and agent strings, which
		// WebViewController's IsNullOrEmpty checks skip.
		this(null, null, null, false, null, "", "");
	}

	public WebContentViewControllerArguments(RadioactiveActivity _activity
			, View _controllerView, IRadioactiveViewListener _listener
			, boolean _bAutoUpdateCommonUI
			, TitleBar _title, String _websiteUrl, String _userAgentString)
	{
		super(_activity, _controllerView, _listener, _bAutoUpdateCommonUI, _title);

		arguments.put(WEBSITE_URL_KEY, _websiteUrl);

		arguments.put(USER_AGENT_KEY, _userAgentString);
	}

	public String getWebsiteUrl()
	{
		return (String) arguments.get(WEBSITE_URL_KEY);
	}

	public String getUserAgentString()
	{
		return (String) arguments.get(USER_AGENT_KEY);
	}
}
