/*
 * Drives the app's coupon, contest and survey screens under Robolectric against the station
 * server's coupons API. open must run first in each test: it stores a per-test listener UID,
 * launches the main activity, taps the wanted menu row and sets the three fields that every screen
 * helper reads. Tests then tap buttons and gallery rows, read label texts and overlay drawables,
 * and confirm alert dialogs. Some tests change the server's state from outside the app through api
 * and reserveElsewhere before acting in the app. Others check the last request the stub server
 * received.
 */
package net.selsadex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.views.controllers.coupon.Coupon;

/**
 * The coupons screens, opened from the main screen's menu, against the station server's coupons API
 * (stubs/server/data/coupons.json). Each test is another listener's phone: the server keeps each
 * device's reservations and registration.
 */
@RunWith(RobolectricTestRunner.class)
public class CouponsTest {
	/**
	 * Gives the running test method's name, which open folds into the listener UID so that each
	 * test counts as a separate device on the server.
	 */
	@Rule
	public final TestName test = new TestName();

	/**
	 * These three are null until open assigns them, so every helper below depends on open having
	 * run.
	 */
	private XMainActivity activity;
	private XMainViewController main;
	private View screen;

	/** Launches as this test's listener and opens the menu row of that coupon type. */
	private void open(String menuId) {
		// Saved before the launch so the app reads this UID when it starts; commit writes
		// synchronously, unlike apply. For example, reservingAgainIsRefused runs as
		// "listener-reservingagainisrefused".
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("UID", "listener-" + test.getMethodName().toLowerCase()).commit();
		activity = AppHost.launchWithoutLoginPrompt().get();
		main = (XMainViewController) activity.view_main;
		// The menu rows can appear only after launch, so this waits until row finds the id and
		// then looks the index up again, because the lambda's result is not kept.
		assertTrue(AppHost.waitFor(() -> row(menuId) >= 0, 15000));
		int row = row(menuId);
		// Passes a null view and uses the row index as both the position and the id.
		main.list_menu.performItemClick(null, row, row);
		// The tap must have created the coupons controller; screen then holds its view for the
		// text, click and stack helpers.
		assertTrue(main.couponsViewController != null);
		screen = main.couponsViewController.controllerView;
	}

	/**
	 * Linear search of menuItems by id; it returns -1 when the id is absent, which keeps the wait
	 * in open polling.
	 */
	private int row(String menuId) {
		for (int i = 0; i < main.menuItems.size(); i++)
			if (main.menuItems.get(i).getId().equals(menuId))
				return i;
		return -1;
	}

	private void openAndWaitForList(String menuId) {
		open(menuId);
		// A non-empty title is taken as the sign that the list arrived and a coupon was selected.
		assertTrue(AppHost.waitFor(() -> text(R.id.coupons__txt_title).length() > 0, 10000));
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private Gallery gallery() {
		return (Gallery) screen.findViewById(R.id.coupons__gallery);
	}

	/**
	 * Builds a fresh row through the adapter with no convertView, rather than reading a laid-out
	 * child. It returns the resource id the overlay drawable was created from, or 0 when the
	 * overlay is hidden or empty, so 0 means no badge.
	 */
	private int overlayOf(int position, int overlayId) {
		View item = gallery().getAdapter().getView(position, null, gallery());
		ImageView overlay = (ImageView) item.findViewById(overlayId);
		return overlay.getVisibility() == View.VISIBLE && overlay.getDrawable() != null
				? shadowOf(overlay.getDrawable()).getCreatedFromResId() : 0;
	}

	private void click(int id) {
		// performClick returns true only when an OnClickListener was called, so a button without a
		// handler also fails the test.
		assertTrue(screen.findViewById(id).performClick());
	}

	/** The forms and pages open over the coupon's detail. */
	private ViewGroup stack() {
		return (ViewGroup) screen.findViewById(R.id.coupon_stack);
	}

	private boolean dialogSays(String message) {
		// Only the latest dialog is checked, so an older dialog that is still showing the wanted
		// text does not match.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() && shadowOf(dialog).getMessage() != null
				&& message.equals(shadowOf(dialog).getMessage().toString());
	}

	private void waitForDialogAndTapOk(String message) {
		// The message doubles as the assertion text, so a timeout names the dialog it waited for.
		// Idling the main looper after the tap runs the work the tap posted before the caller
		// asserts.
		assertTrue(message, AppHost.waitFor(() -> dialogSays(message), 10000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// Sends only a key-down event, straight to onKeyDown; no key-up event follows.
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	/** A call to the coupons API from outside the app, as another of the listener's sessions would make. */
	private static JSONObject api(String pathAndQuery) throws Exception {
		// The "\\A" delimiter matches only the start of input, so next() returns the whole body as
		// one token. A body that is not JSON throws from the JSONObject constructor.
		try (InputStream in = new URL("http://coupons.fm913.example/api" + pathAndQuery).openStream()) {
			return new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
		}
	}

	private static JSONObject reserveElsewhere(String deviceId, String couponId) throws Exception {
		// The list call opens a session for that device (data.sess), and the reserve call then
		// uses it. Callers treat an "error" of 0 in the reply as success.
		String sess = api("/coupons/list.php?app=913fm&client=fm913&deviceType=android&type=1&deviceId=" + deviceId)
				.getJSONObject("data").getString("sess");
		return api("/coupons/reserve.php?api=1.0.0&sess=" + sess + "&coupon=" + couponId);
	}

	@Test
	public void listShowsStatesAndDetailAndRefreshFetchesAgain() throws Exception {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		assertEquals(2, gallery().getAdapter().getCount());
		// the first coupon not viewed yet is chosen; the other is still new
		assertEquals("Free coffee", text(R.id.coupons__txt_title));
		assertEquals("One free coffee at Kopi Corner", text(R.id.coupons__txt_desc));
		// Checks only the "Ex:" prefix and a 20xx year, so the test does not depend on the exact
		// date format.
		assertTrue(text(R.id.coupons__txt_expiry).matches("Ex:.*20\\d\\d.*"));
		// The chosen coupon carries the selector on its selected overlay, and the unviewed one
		// carries the new badge on its normal overlay.
		assertEquals(R.drawable.coupon_thumbnail_overlay_selector, overlayOf(0, R.id.coupon_item_selected_overlay));
		assertEquals(R.drawable.coupon_thumbnail_overlay_new, overlayOf(1, R.id.coupon_item_overlay));
		ImageView banner = (ImageView) screen.findViewById(R.id.coupons__img_banner);
		// The banner loads asynchronously, so this waits until its drawable is a decoded bitmap.
		assertTrue(AppHost.waitFor(() -> banner.getDrawable() instanceof BitmapDrawable, 10000));

		// another listener reserves: refresh shows the server's new count
		int reserved = Integer.parseInt(text(R.id.coupons__txt_reserved));
		// A different device ID, so the server accepts this reservation rather than treating it as
		// a repeat.
		assertEquals(0, reserveElsewhere("listener-other", "c1").getInt("error"));
		click(R.id.coupons__btn_refresh);
		// Worked case: if the screen showed 3 before, the refresh must bring 4.
		assertTrue(AppHost.waitFor(() -> text(R.id.coupons__txt_reserved).equals(String.valueOf(reserved + 1)), 10000));

		// This row is built before the tap and passed back later as convertView, to check that a
		// recycled row drops its badge.
		View row = gallery().getAdapter().getView(1, null, gallery());
		gallery().performItemClick(null, 1, 1);
		assertEquals("Cinema tickets", text(R.id.coupons__txt_title));
		assertEquals(0, overlayOf(1, R.id.coupon_item_overlay));
		// its row redrawn loses the new badge
		gallery().getAdapter().getView(1, row, gallery());
		assertNull(((ImageView) row.findViewById(R.id.coupon_item_overlay)).getDrawable());
	}

	@Test
	public void emptyTypeSaysSoAndCloses() {
		open(XMainViewController.MENU_SURVEYS);
		// The controller closes itself: the stack empties, a toast explains why, the main view
		// returns and the controller field is cleared.
		assertTrue(AppHost.waitFor(() -> main.view_stackable.stack.isEmpty(), 10000));
		assertEquals("No surveys at the moment.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, main.view_main.getVisibility());
		assertNull(main.couponsViewController);
	}

	@Test
	public void reserveChangesCountsAndShowsTheMessage() {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		int reserved = Integer.parseInt(text(R.id.coupons__txt_reserved));
		click(R.id.coupons__btn_redeem);
		waitForDialogAndTapOk("Reserved! Show this screen at the counter.");
		assertEquals(String.valueOf(reserved + 1), text(R.id.coupons__txt_reserved));
		// After reserving, the first row's normal overlay changes to the reserved badge.
		assertEquals(R.drawable.coupon_thumbnail_overlay_reserved_1, overlayOf(0, R.id.coupon_item_overlay));
	}

	@Test
	public void reservingAgainIsRefused() throws Exception {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		// the same listener reserved in another session since the list came
		assertEquals(0, reserveElsewhere(RadioactiveApp.DEVICE_ID, "c1").getInt("error"));
		String reserved = text(R.id.coupons__txt_reserved);
		click(R.id.coupons__btn_redeem);
		waitForDialogAndTapOk("You have already reserved this coupon.");
		// After the refusal the count text is exactly what it was before.
		assertEquals(reserved, text(R.id.coupons__txt_reserved));
	}

	@Test
	public void redeemRefusesAWrongPinAndRedeemsWithTheRightOne() {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		click(R.id.coupons__btn_redeem);
		waitForDialogAndTapOk("Reserved! Show this screen at the counter.");
		int redeemed = Integer.parseInt(text(R.id.coupons__txt_redeemed));

		// With the coupon already reserved, the same button now opens the PIN form on the stack.
		click(R.id.coupons__btn_redeem);
		EditText pin = (EditText) stack().findViewById(R.id.coupon_registration_edit_password);
		pin.setText("0000");
		click(R.id.coupon_registration_btn_submit);
		waitForDialogAndTapOk("Wrong PIN. Please try again.");
		// After a wrong PIN the form stays open as the stack's only child.
		assertEquals(1, stack().getChildCount());

		pin.setText("1234");
		click(R.id.coupon_registration_btn_submit);
		waitForDialogAndTapOk("Coupon redeemed.");
		assertEquals(0, stack().getChildCount());
		assertEquals(String.valueOf(redeemed + 1), text(R.id.coupons__txt_redeemed));
		// A successful redeem closes the form, raises the redeemed count by one and disables the
		// redeem button.
		assertFalse(screen.findViewById(R.id.coupons__btn_redeem).isEnabled());
	}

	@Test
	public void registerAsksTheRequiredFieldsThenReserves() {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		// Selects the second coupon, which asks for registration before it can be reserved.
		gallery().performItemClick(null, 1, 1);
		int reserved = Integer.parseInt(text(R.id.coupons__txt_reserved));
		click(R.id.coupons__btn_redeem);
		LinearLayout form = (LinearLayout) stack().findViewById(R.id.coupon_registration_content_layout);
		// Four form rows; in each row, child 0 is the label and child 1 is the input.
		assertEquals(4, form.getChildCount());
		EditText email = (EditText) ((ViewGroup) form.getChildAt(0)).getChildAt(1);
		EditText password = (EditText) ((ViewGroup) form.getChildAt(1)).getChildAt(1);
		RadioGroup gender = (RadioGroup) ((ViewGroup) form.getChildAt(2)).getChildAt(1);
		assertEquals("Email", ((TextView) ((ViewGroup) form.getChildAt(0)).getChildAt(0)).getText().toString());
		// Password and gender are filled but email is left empty, to trigger the required-field
		// check.
		password.setText("secret");
		((RadioButton) gender.getChildAt(1)).setChecked(true);

		click(R.id.coupon_registration_btn_submit);
		waitForDialogAndTapOk("Please fill in every required field.");
		assertEquals(1, stack().getChildCount());

		email.setText("ann@example.com");
		click(R.id.coupon_registration_btn_submit);
		waitForDialogAndTapOk("Coupon reserved.");
		assertEquals(0, stack().getChildCount());
		// Makes sure the form closed through the reservation and not through cancellation.
		assertNotEquals("Registration cancelled", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(reserved + 1), text(R.id.coupons__txt_reserved));
		// the password went in the request's body, not in its URL
		String request = AppHost.server().lastRequest("/api/users/register.php");
		// The request text must contain the email parameter and must not contain the word
		// "password" anywhere.
		assertTrue(request, request.contains("email=ann") && !request.contains("password"));
	}

	@Test
	public void termsAndFaqOpenAsWebPagesAndBackLeavesThemThenTheScreen() {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		click(R.id.coupons__btn_terms);
		WebView page = (WebView) stack().findViewById(R.id.common_view_web);
		assertEquals("http://www.fm913.example/coupons/terms.html", shadowOf(page).getLastLoadedUrl());
		// The first back closes only the web page, leaving the coupons screen.
		back();
		assertEquals(0, stack().getChildCount());

		click(R.id.coupons__btn_faq);
		page = (WebView) stack().findViewById(R.id.common_view_web);
		assertEquals("http://www.fm913.example/coupons/faq.html", shadowOf(page).getLastLoadedUrl());
		back();
		assertEquals(0, stack().getChildCount());
		// The coupons controller is still on the stack after both pages are closed.
		assertTrue(main.view_stackable.stack.contains(main.couponsViewController));

		// The third back closes the coupons screen itself and clears the controller field.
		back();
		assertTrue(main.view_stackable.stack.isEmpty());
		assertNull(main.couponsViewController);
	}

	@Test
	public void contestsLeaveOutAnUnreadableCouponAndShowOneWithoutEndDate() {
		openAndWaitForList(XMainViewController.MENU_CONTESTS);
		// Two entries remain once the unreadable coupon is left out.
		assertEquals(2, gallery().getAdapter().getCount());
		gallery().performItemClick(null, 1, 1);
		assertEquals("Listener survey prize", text(R.id.coupons__txt_title));
		// A coupon with no end date shows an empty expiry label.
		assertEquals("", text(R.id.coupons__txt_expiry));
	}

	@Test
	public void registrationGoesOnToTheRedeemFormOfACouponWithoutPictures() {
		openAndWaitForList(XMainViewController.MENU_CONTESTS);
		gallery().performItemClick(null, 1, 1);
		click(R.id.coupons__btn_redeem);
		LinearLayout form = (LinearLayout) stack().findViewById(R.id.coupon_registration_content_layout);
		((EditText) ((ViewGroup) form.getChildAt(0)).getChildAt(1)).setText("bob@example.com");
		click(R.id.coupon_registration_btn_submit);
		// the registration form closes and the redeem form opens
		assertTrue(AppHost.waitFor(() -> stack().findViewById(R.id.coupon_registration_edit_password) != null, 10000));
		// Exactly one child shows that the redeem form replaced the registration form rather than
		// stacking on top of it.
		assertEquals(1, stack().getChildCount());
		assertNull(stack().findViewById(R.id.coupon_registration_content_layout));

		((EditText) stack().findViewById(R.id.coupon_registration_edit_password)).setText("777");
		click(R.id.coupon_registration_btn_submit);
		waitForDialogAndTapOk("Prize claimed.");
		assertEquals(0, stack().getChildCount());
	}

	@Test
	public void registeringAfterTheSessionExpiredGetsANewOneAndKeepsThePasswordOutOfTheUrl() throws Exception {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		// Takes the second coupon straight from the coupon manager, bypassing the UI.
		Coupon cinema = main.couponMgr.getCoupons(Coupon.TYPE_COUPON)[1];
		// the listener's session elsewhere makes the app's expire
		api("/coupons/list.php?app=913fm&client=fm913&deviceType=android&type=1&deviceId=" + RadioactiveApp.DEVICE_ID);
		// Passes the values in the form's row order; a return of 0 is taken as success.
		assertEquals(0, cinema.register(new String[] {"cy@example.com", "secret", "1", "Cy"}));
		String request = AppHost.server().lastRequest("/api/users/register.php");
		assertTrue(request, request.contains("email=cy") && !request.contains("password"));
	}

	@Test
	public void anAnswerTheAppCannotReadLeavesTheCouponAsItWas() throws Exception {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		Coupon coffee = main.couponMgr.getCoupons(Coupon.TYPE_COUPON)[0];
		// An answer whose status the app cannot read must leave the title untouched.
		coffee.update(new JSONObject("{\"id\": \"c1\", \"title\": \"Free tea\", \"status\": \"paused\"}"));
		assertEquals("Free coffee", coffee.title);
	}

	@Test
	public void aConfigOfAnotherAppFetchesItsCoupons() throws Exception {
		openAndWaitForList(XMainViewController.MENU_COUPONS);
		// The toString round-trip makes a copy, so editing it leaves the shared config unchanged
		// until onConfigUpdated receives it.
		JSONObject config = new JSONObject(RadioactivePrefs.shared().config.toString());
		config.getJSONObject("coupons").put("app", "914fm");
		main.onConfigUpdated(config, false);
		assertTrue(AppHost.server().lastRequest("/api/coupons/list.php").contains("app=914fm"));
	}
}
