package net.selsadex;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.config.ConfigurationRegistry;

/**
 * The start: hosts the app as AppHost does (station server behind the proxy, service bound), creates
 * XMainActivity, lets it load the config and play the station, and prints what the screen shows.
 * Where Robolectric has native graphics (x86-64) it also saves the window as a PNG.
 * Not a test (surefire skips the name); run with: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
	public static void main(String[] args) {
		// main and the test run in different class loaders: the path goes by a system property.
		System.setProperty("launcher.screenshot", args.length > 0 ? args[0] : "target/screenshot.png");
		String arch = System.getProperty("os.arch");
		if ("amd64".equals(arch) || "x86_64".equals(arch))
			System.setProperty("robolectric.graphicsMode", "NATIVE");
		Result result = JUnitCore.runClasses(AppLauncher.class);
		for (Failure f : result.getFailures())
			System.err.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	private static String shown(XMainActivity activity, int id) {
		View v = activity.findViewById(id);
		String text = ((TextView) v).getText().toString();
		return v.getVisibility() != View.VISIBLE ? "(hidden)" : text.isEmpty() ? "(empty)" : text;
	}

	@Test
	public void start() throws Exception {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		System.out.println("Loading:     " + shown(activity, R.id.main__lbl_loading));
		boolean bPlaying = AppHost.waitFor(() -> activity.service.audioStatus.isPlaybackStarted()
				&& activity.service.audioStatus.getCurrentMeta() != null, 30000);
		System.out.println("Loading:     " + shown(activity, R.id.main__lbl_loading));
		System.out.println("Station:     " + shown(activity, R.id.lbl_stationName));
		System.out.println("Status:      " + shown(activity, R.id.lbl_audioStatus));
		System.out.println("Playing:     " + (bPlaying ? "yes" : "no"));
		System.out.println("Now playing: " + shown(activity, R.id.lbl_metaArtistName) + " - " + shown(activity, R.id.lbl_metaTrackTitle));

		if (ConfigurationRegistry.get(GraphicsMode.Mode.class) == GraphicsMode.Mode.NATIVE) {
			View root = activity.getWindow().getDecorView().getRootView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File out = new File(System.getProperty("launcher.screenshot"));
			try (FileOutputStream os = new FileOutputStream(out)) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			}
			System.out.println("Screenshot:  " + out.getAbsolutePath() + " (" + root.getWidth() + "x" + root.getHeight() + ")");
		} else {
			System.out.println("Screenshot:  none (Robolectric's native graphics run on x86-64 only)");
		}
		if (!bPlaying)
			throw new AssertionError("the station did not start");
	}
}
