package com.facebook.widget;

import android.os.Bundle;

/**
 * Stand-in for the Facebook SDK's share dialogs: only the result callback types the app names.
 * No dialog is ever opened here.
 */
public class FacebookDialog {
	public static class PendingCall {
	}

	public interface Callback {
		void onComplete(PendingCall pendingCall, Bundle data);

		void onError(PendingCall pendingCall, Exception error, Bundle data);
	}
}
