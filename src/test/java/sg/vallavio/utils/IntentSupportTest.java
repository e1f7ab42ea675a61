/*
 * Checks that IntentSupport.launchSpecialActivityFromUrl turns a mailto URL carrying cc and
 * subject query parameters into an ACTION_SEND intent. The address before '?' goes to EXTRA_EMAIL,
 * the cc to EXTRA_CC and the subject to EXTRA_SUBJECT. Robolectric's shadow of the activity
 * records each started intent for the test to read back.
 */
package sg.vallavio.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.vallavio.app.common.RadioactiveApp;

@RunWith(RobolectricTestRunner.class)
public class IntentSupportTest {
	@Before
	public void setUp() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
	}

	@Test
	public void mailtoLinkWithACopyAddressMailsBothRecipients() {
		// setup() runs the activity through its lifecycle so it can start other activities.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A true result means the URL was handled as a special link.
		assertTrue(IntentSupport.launchSpecialActivityFromUrl("mailto:studio@fm913.example?cc=news@fm913.example&subject=Hello", activity));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		// Only the address before '?' is expected here; the cc address must not also be added to
		// it.
		assertArrayEquals(new String[] { "studio@fm913.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertArrayEquals(new String[] { "news@fm913.example" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
		assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_SUBJECT));
	}
}
