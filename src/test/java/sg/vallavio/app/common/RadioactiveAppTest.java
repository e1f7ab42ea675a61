package sg.vallavio.app.common;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RadioactiveAppTest {
	@Test
	public void versionsCompareByNumberPartByPart() {
		assertEquals(1, RadioactiveApp.compareVersions("1.10", "1.9"));
		assertEquals(-1, RadioactiveApp.compareVersions("2.0", "10.0"));
		assertEquals(0, RadioactiveApp.compareVersions("1.0", "1.0"));
		// Only the common number of parts counts.
		assertEquals(0, RadioactiveApp.compareVersions("1.2", "1.2.5"));
	}
}
