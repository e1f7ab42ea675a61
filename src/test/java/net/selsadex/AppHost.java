package net.selsadex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageButton;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StationServer;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.themes.Theme;

/**
 * Hosts the app the way its platform does, for the tests and the start: the station's servers
 * (stubs/server) behind the JVM's HTTP proxy setting, the playback service built and bound (Robolectric
 * creates no service on bindService), and MediaPlayer data sources accepted.
 */
public final class AppHost {
	private static StationServer server;
	/** The service the last launch built, ended before the next is built. */
	private static ServiceController<RadioactiveService> boundService;

	private AppHost() {}

	/** Starts stubs/server once per JVM and points every named host at it; localhost stays direct. */
	public static StationServer server() {
		if (server == null) {
			try {
				server = StationServer.start();
			} catch (java.io.IOException e) {
				throw new IllegalStateException(e);
			}
		}
		server.useAsProxy();
		return server;
	}

	/**
	 * Builds the playback service and registers its binder, so the app's bindService reaches it; any
	 * MediaPlayer data source (stream router, podcast, ad) prepares after 10 ms and lasts 10 minutes.
	 * The service an earlier launch of this test built is destroyed first, as the platform would.
	 */
	public static RadioactiveService bindService() {
		server();
		// Each test is a new process: no stream from an earlier test plays on, and the cache folder (fixed
		// once per process by the app) is this test's.
		MusicPlayer.Stop(0, false);
		RadioactiveCacheManager.CACHE_DIRECTORY = null;
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(600000, 10));
		Application app = RuntimeEnvironment.getApplication();
		if (boundService != null && boundService.get().getApplication() == app)
			boundService.destroy();
		boundService = Robolectric.buildService(RadioactiveService.class).create();
		RadioactiveService service = boundService.get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioactiveService.class), service.onBind(null));
		return service;
	}

	/** Binds the service and creates, starts and resumes XMainActivity, as the launcher does. */
	public static ActivityController<XMainActivity> launch() {
		bindService();
		return Robolectric.buildActivity(XMainActivity.class).setup();
	}

	/**
	 * Launches as a listener who earlier chose "don't show again" on the Facebook login prompt, so the
	 * launch goes straight on to the station.
	 */
	public static ActivityController<XMainActivity> launchWithoutLoginPrompt() {
		RuntimeEnvironment.getApplication().getSharedPreferences("XMainActivity", 0).edit()
				.putBoolean(XMainActivity.PROMPT_LOGIN_ON_LAUNCH, false).commit();
		return launch();
	}

	/**
	 * Runs the main looper, 50 ms of its clock at a time, while background threads (downloads, the
	 * stream) go on in real time, until the condition holds; false after timeoutMillis of real time.
	 */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMillis) {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}

	/** The bitmap of a theme's image, as the theme cached it when a view drew it. */
	public static Bitmap themeBitmap(Theme theme, String name) {
		return ((BitmapDrawable) theme.getCachedImage(name)).getBitmap();
	}

	/** The bitmap the button shows, pressed or not. */
	public static Bitmap shownBitmap(ImageButton button, boolean pressed) {
		button.setPressed(pressed);
		Bitmap shown = ((BitmapDrawable) button.getDrawable().getCurrent()).getBitmap();
		button.setPressed(false);
		return shown;
	}
}
