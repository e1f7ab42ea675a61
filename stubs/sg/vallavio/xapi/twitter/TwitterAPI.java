package sg.vallavio.xapi.twitter;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

/**
 * Stand-in for the Twitter sign-in client (OAuth 1 against Twitter, not reachable here). Signing in
 * and posting a status both end in an authentication error, reported to the listener on the handler.
 */
public class TwitterAPI {
	public interface Listener {
		void Twitter__errorConnection(TwitterAPI api);

		void Twitter__errorAuthentication(TwitterAPI api);

		void Twitter__statusUpdated(TwitterAPI api);
	}

	private final Listener listener;
	private final Handler handler;

	public TwitterAPI(String apiSecret, String apiKey, String callbackUrl, Activity activity, Listener _listener, Handler _handler) {
		listener = _listener;
		handler = _handler;
	}

	public void onOAuthUpdated(Uri uri) {
		reportAuthenticationError();
	}

	public void updateStatusViaOAuth(String status) {
		reportAuthenticationError();
	}

	private void reportAuthenticationError() {
		handler.post(new Runnable() {
			public void run() {
				listener.Twitter__errorAuthentication(TwitterAPI.this);
			}
		});
	}
}
