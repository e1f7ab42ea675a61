package net.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sg.vallavio.app.common.RadioactivePrefs;

@RunWith(RobolectricTestRunner.class)
public class XMainActivityTest {

	private static boolean playing(XMainActivity activity) {
		return activity.service.audioStatus.isPlaybackStarted();
	}

	@Test
	public void launchLoadsTheConfigAndPlaysTheStation() {
		XMainActivity activity = AppHost.launchWithoutLoginPrompt().get();
		assertTrue(AppHost.waitFor(() -> playing(activity), 15000));
		assertNotNull(RadioactivePrefs.shared().availableStations.get("913fm"));
		assertEquals(View.VISIBLE, activity.view_main.getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.main__view_loading).getVisibility());
		assertEquals("91.3 FM", ((android.widget.TextView) activity.findViewById(R.id.lbl_stationName)).getText().toString());
	}
}
