/*
 * Checks the app's static helpers: version comparison by number, URL preparation when the package
 * has no version name, and the screen size flags that Initialize sets.
 */
package sg.vallavio.app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class RadioactiveAppTest {
	@Test
	public void versionsCompareByNumberPartByPart() {
		// Parts compare as numbers, so 10 beats 9 even though the string 1.10 sorts before 1.9.
		assertEquals(1, RadioactiveApp.compareVersions("1.10", "1.9"));
		assertEquals(-1, RadioactiveApp.compareVersions("2.0", "10.0"));
		assertEquals(0, RadioactiveApp.compareVersions("1.0", "1.0"));
		// Only the common number of parts counts.
		assertEquals(0, RadioactiveApp.compareVersions("1.2", "1.2.5"));
	}

	@Test
	public void urlsArePreparedWithoutAVersionName() {
		RadioactiveApp app = (RadioactiveApp) RuntimeEnvironment.getApplication();
		// Clears the version name in Robolectric's package info before Initialize reads it.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = null;
		app.Initialize(null);
		// The APP_VERSION placeholder is replaced by an empty string.
		assertEquals("http://radio.example/info?v=", app.prepareUrl("http://radio.example/info?v=APP_VERSION"));
	}

	@Test
	@Config(qualifiers = "large")
	public void largeScreenIsNeitherSmallNorNormal() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
		// With the large qualifier, Initialize sets only the large flag of the three.
		assertTrue(RadioactiveApp.isLargeScreen);
		assertFalse(RadioactiveApp.isSmallScreen);
		assertFalse(RadioactiveApp.isNormalScreen);
	}
}
