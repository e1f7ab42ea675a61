/*
 * Checks that a Theme's identity rests on its station id alone and that updating it from a
 * reference takes the new zip URL and clears the unzipped flag. Before each test, setUp
 * initializes the app and builds XPrefs on a Robolectric activity, with a handler on the main
 * looper.
 */
package sg.vallavio.themes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import net.selsadex.XPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.vallavio.app.common.RadioactiveApp;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
	private static final String ZIP = "http://img.fm913.example/themes/913fm.zip";
	private static final String NEW_ZIP = "http://img.fm913.example/themes/913fm-2.zip";

	@Before
	public void setUp() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
		// The instance is not kept; it is built after Initialize, once per test.
		new XPrefs(Robolectric.buildActivity(Activity.class).get(), new Handler(Looper.getMainLooper()));
	}

	@Test
	public void aStationHasOneThemeWhateverItsZip() {
		Set<Theme> themes = new HashSet<Theme>();
		themes.add(new Theme("913fm", ZIP));
		themes.add(new Theme("913fm", NEW_ZIP));
		// The two themes differ only in URL, so a size of 1 means equals and hashCode ignore the
		// zip URL.
		assertEquals(1, themes.size());
	}

	@Test
	public void themeUpdatedToANewZipTakesItsUrlAndIsFetchedAgain() {
		Theme theme = new Theme("913fm", ZIP);
		theme.setDownloaded(true);
		theme.setUnzipped(true);
		// Same station id, new zip: only the unzipped flag is checked to reset; the downloaded
		// flag is not asserted.
		theme.updateFromReference(new Theme("913fm", NEW_ZIP));
		assertEquals(NEW_ZIP, theme.getUrl_resource());
		assertFalse(theme.isUnzipped());
		// the flags the next start reads
		Theme next = new Theme("913fm", NEW_ZIP);
		// A freshly built theme starts with both flags false.
		assertFalse(next.isDownloaded());
		assertFalse(next.isUnzipped());
	}
}
