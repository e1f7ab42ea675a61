package sg.vallavio.views.web;

import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets a WebView up for the app's pages and reports its loading, errors, links and JavaScript
 * alerts to a Listener.
 */
public class RadioactiveWebClient {

	public interface Listener {
		void Web__onJSAlert(WebView view, String message);
		void Web__pageError(WebView view, int errorCode);
		void Web__pageLoading(WebView view, int progress);
		// true when the listener has handled the URL itself, false to let the WebView load it
		boolean Web__handleUrl(WebView view, String url);
	}

	public static void prepareWebViewSettings(WebView view) {
		view.getSettings().setJavaScriptEnabled(true);
	}

	public static void TrackWebViewEvents(WebView view, final Listener listener) {
		view.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView v, String url) {
				return listener.Web__handleUrl(v, url);
			}

			@Override
			public void onReceivedError(WebView v, int errorCode, String description, String failingUrl) {
				listener.Web__pageError(v, errorCode);
			}
		});

		view.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView v, int progress) {
				listener.Web__pageLoading(v, progress);
			}

			// The alert goes to the listener instead of a dialog, and the page carries on
			@Override
			public boolean onJsAlert(WebView v, String url, String message, JsResult result) {
				listener.Web__onJSAlert(v, message);
				result.confirm();
				return true;
			}
		});
	}
}
