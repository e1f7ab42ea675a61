package sg.vallavio.service;

import android.app.Notification;
import android.app.Service;

import sg.vallavio.app.common.RadioactiveApp;

/**
 * Shows and hides the service's playback notification by moving the service in and out of the
 * foreground. Stopping is harmless when the service is not in the foreground.
 */
public final class ServiceReflection {
	public static void startForeground(Service service, Notification notification) {
		service.startForeground(RadioactiveApp.shared.app__getResourceId(RadioactiveApp.DrawableRes.serviceNotifyId), notification);
	}

	public static void stopForeground(Service service) {
		service.stopForeground(true);
	}
}
