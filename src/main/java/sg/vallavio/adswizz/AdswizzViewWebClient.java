package sg.vallavio.adswizz;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.utils.IntentSupport;

/**
 * Web client of the AdsWizz banner: a link clicked in the banner opens outside it, in the app that
 * handles the link, while the banner stays as it is.
 */
public class AdswizzViewWebClient extends WebViewClient {
	private final RadioactiveActivity activity;

	public AdswizzViewWebClient(RadioactiveActivity _activity) {
		activity = _activity;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		IntentSupport.launchActivityFromUrl(url, activity);
		return true;
	}
}
