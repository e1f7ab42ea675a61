/*
 * Shows one coupon's details (texts, unit bars, expiry, banner) and drives its register, reserve
 * and redeem steps from the redeem button. Sub-screens such as the registration form, the redeem
 * form and the terms page are pushed onto stack, and only the top one is attached inside
 * view_stack; back presses and the form callbacks pop them. Reservation and PIN redemption run in
 * AsyncTasks that call the coupon's reserveAndUpdate or redeemAndUpdate off the UI thread, then
 * show a themed dialog keyed by error code and coupon type. updateCoupon requests the banner
 * download, and the service callback swaps the image in.
 */
package sg.vallavio.views.controllers.coupon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import sg.vallavio.R;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.coupon.registration.RedeemViewController;
import sg.vallavio.views.controllers.coupon.registration.RegistrationViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;
import views.web.WebContentViewController;

public class CouponViewController extends TitleViewController implements RegistrationViewController.IRegistrationListener, RedeemViewController.IRedeemListener
{
	/* Views in layout */
	public final View view_stack;
	/**
	 * Each view is final and resolved once in the constructor; a field is null when
	 * RadioactiveApp.shared is null, the id is missing, or the view has another type, so uses
	 * check for null first.
	 */
	public final ProgressBar bar_redeemed, bar_reserved;
	public final ImageButton btn_redeem, btn_terms;
	public final ImageView img_banner;
	public final TextView txt_title, txt_description, txt_reserved, txt_redeemed, txt_expiry, txt_update;
	
	/**
	 * The coupon being shown, replaced only by a non-null argument to updateCoupon. Both async
	 * tasks read this field in onPostExecute for the type and messages, not the coupon given to
	 * execute.
	 */
	protected Coupon coupon;
	/**
	 * Handed to the registration and redeem controllers pushed from here.
	 */
	protected final CouponManager couponMgr;
	
	/* date format */
	public static final String DISPLAY_DATE_FORMAT_STRING = "MMM dd, yyyy hh:mm aa";
	
	/* stack */
	public final ArrayList<RadioactiveViewController> stack = new ArrayList<RadioactiveViewController>();
	
	/* view */	
	protected ProgressDialog progressDlg = new ProgressDialog(mainActivity);
	
	/**
	 * Views must be assigned before updateCoupon runs, since it writes into them. The service
	 * listener is registered first, so the banner download started by updateCoupon reports back to
	 * RadioactiveService__onFileDownloadOperationCompleted.
	 */
	public CouponViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, Coupon _coupon, CouponManager _couponMgr)
	{
		super(activity, _controllerView, _listener, false, _title);
		
		couponMgr = _couponMgr;
		
		if (null != RadioactiveApp.shared)
		{
			// Looked up as a plain View; showViewOnStack and popController cast it to ViewGroup to
			// host the top sub-screen.
			view_stack = findViewById(RadioactiveApp.shared.getViewIdForName("coupon_stack"));
			
			// retrieve views:
			final View barRedeemedView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__bar_redeemed"));
			// instanceof is false for a null lookup, so a missing view and a view of the wrong
			// type both leave the field null.
			if (barRedeemedView instanceof ProgressBar)
				bar_redeemed = (ProgressBar) barRedeemedView;
			else
				bar_redeemed = null;		
			final View barReservedView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__bar_reserved"));
			if (barReservedView instanceof ProgressBar)
				bar_reserved = (ProgressBar) barReservedView;
			else
				bar_reserved = null;		
			final View redeemButtonView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__btn_redeem"));
			if (redeemButtonView instanceof ImageButton)
				btn_redeem = (ImageButton) redeemButtonView;
			else
				btn_redeem = null;		
			final View termsButtonView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__btn_terms"));
			if (termsButtonView instanceof ImageButton)
				btn_terms = (ImageButton) termsButtonView;
			else
				btn_terms = null;		
			final View bannerView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__img_banner"));
			if (bannerView instanceof ImageView)
				img_banner = (ImageView) bannerView;
			else
				img_banner = null;		
			final View titleView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__txt_title"));
			if (titleView instanceof TextView)
				txt_title = (TextView) titleView;
			else
				txt_title = null;		
			final View descriptionView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__txt_desc"));
			if (descriptionView instanceof TextView)
				txt_description = (TextView) descriptionView;
			else
				txt_description = null;		
			final View reservedTextView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__txt_reserved"));
			if (reservedTextView instanceof TextView)
				txt_reserved = (TextView) reservedTextView;
			else
				txt_reserved = null;		
			final View redeemedTextView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__txt_redeemed"));
			if (redeemedTextView instanceof TextView)
				txt_redeemed = (TextView) redeemedTextView;
			else
				txt_redeemed = null;		
			final View expiryView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__txt_expiry"));
			if (expiryView instanceof TextView)
				txt_expiry = (TextView) expiryView;
			else
				txt_expiry = null;		
			final View updateView = findViewById(RadioactiveApp.shared.getViewIdForName("coupons__txt_update"));
			if (updateView instanceof TextView)
				txt_update = (TextView) updateView;
			else
				txt_update = null;
		}
		else
		{
			view_stack = null;
			
			bar_redeemed = null;
			bar_reserved = null;
			btn_redeem = null;
			btn_terms = null;
			img_banner = null;
			txt_title = null;
			txt_description = null;
			txt_reserved = null;
			txt_redeemed = null;
			txt_expiry = null;
			txt_update = null;
		}
		
		setOnClickListener(btn_redeem, btn_terms);
		
		mainActivity.service.registerListener(this);
		updateCoupon(_coupon);
	}
	
	@Override
	public void onClick(View v)
	{
		super.onClick(v);
		
		// The redeem button advances the coupon flow. The terms button opens coupon.tos_url in a
		// web controller, and initViewImages keeps that button disabled when the URL is empty.
		if (v == btn_redeem)
		{
			performNextAction(coupon);
		}
		else if (v == btn_terms)
		{
			addViewOnStack(new WebContentViewController(mainActivity, this, null, coupon.tos_url));
		}
	}
	
	/**
	 * Any value other than the three action constants does nothing, so a press then has no visible
	 * effect.
	 */
	protected void performNextAction(Coupon _coupon)
	{
		// 1: registration, 2: reservation, 4: redemption
		switch (_coupon.getNextAction())
		{
			case Coupon.ACTION_REGISTER:
				doRegistration(_coupon);
				break;
			case Coupon.ACTION_RESERVE:
				doReservation(_coupon);
				break;
			case Coupon.ACTION_REDEEM:
				doRedemption(_coupon);
				break;
			default:
				break;
		}
	}
	
	/**
	 * This controller is both the view listener and the registration listener, so
	 * onRegistrationCompleted or onRegistrationCanceled later pops the form off the stack.
	 */
	public void doRegistration(Coupon _coupon)
	{
		RegistrationViewController registView = new RegistrationViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(R.layout.coupon_registration, null), this, title, _coupon, couponMgr);
		registView.setRegistrationListener(this);
		
		addViewOnStack(registView);
	}
	
	/**
	 * The last element of stack is the visible sub-screen; pushing makes the new controller
	 * visible at once.
	 */
	public void addViewOnStack(RadioactiveViewController viewController)
	{
		stack.add(viewController);
		showViewOnStack(viewController);
	}
	
	/**
	 * The argument is replaced by the top of stack, so the last element is shown whatever is
	 * passed; an empty stack leaves the container with no children. Clearing first keeps at most
	 * one sub-screen attached.
	 */
	public void showViewOnStack(RadioactiveViewController viewController)
	{
		((ViewGroup) view_stack).removeAllViewsInLayout();
		
		if (!stack.isEmpty())
		{
			viewController = stack.get(stack.size() - 1);
			((ViewGroup) view_stack).addView(viewController.controllerView);
			((ViewGroup) view_stack).bringChildToFront(viewController.controllerView);
		}
	}
	
	public void doReservation(Coupon _coupon)
	{
		// The dialog is shown before the task starts and is dismissed in
		// PerformReserveTask.onPostExecute on the UI thread.
		progressDlg.setMessage("Reserving coupon...");
		progressDlg.show();
		new PerformReserveTask().execute(_coupon);
	}
	
	public void doRedemption(Coupon _coupon)
	{
		// The threshold check reads this.coupon, not the argument. Example: activation_threshold
		// 10 and reserved_units 7 give 3, so the "Coupon__threshold_not_reached.<type>" text is
		// shown with NUM replaced by 3 and nothing else happens; a result of 0 or less moves on.
		int numMoreNeeded = coupon.activation_threshold - coupon.reserved_units;
		if (numMoreNeeded > 0)
		{
			String message = mainActivity.themesManager.getText("Coupon__threshold_not_reached." + coupon.type).replace("NUM", String.valueOf(numMoreNeeded));
			showDialog(message);
		}
		else if (StringUtils.IsNullOrEmpty(_coupon.confirmation_pin))
		{
			// With no stored confirmation PIN the user enters one in the redeem form; with a
			// stored PIN the redeem task runs at once, without the progress dialog.
			RedeemViewController view = new RedeemViewController(mainActivity, LayoutInflater.from(mainActivity).inflate(R.layout.redeem, null), this, title, _coupon, couponMgr);
			view.setRedeemListener(this);
			
			addViewOnStack(view);
		}
		else
		{
			new PerformRedeemTask().execute(_coupon.confirmation_pin);
		}
	}
	
	/**
	 * Pops the top controller, calls onClose and shows the one below (or the coupon). Unlike
	 * popController, it does not call onCloseRequired, and the press is consumed.
	 */
	@Override
	public boolean onBackButtonPressed()
	{
		if (stack.isEmpty())
		{
			return super.onBackButtonPressed();
		}
		else
		{
			RadioactiveViewController poppedViewController = stack.remove(stack.size() - 1);
			poppedViewController.onClose();
			showViewOnStack(poppedViewController);
			return true;
		}
	}
	
	/**
	 * Stops special media playback in every case; with an empty stack it then returns null.
	 * Otherwise it pops and returns the top sub-screen. Emptying the stack clears the container
	 * and calls onCloseRequired, which closes this controller too.
	 */
	public RadioactiveViewController popController()
	{
		RadioactiveViewController poppedViewController = null;
		
		stopSpecialMediaPlaybackIfNeeded();
		
		if (!stack.isEmpty())
		{
			poppedViewController = stack.remove(stack.size() - 1);
			poppedViewController.onClose();
			
			if (stack.isEmpty())
			{
				((ViewGroup) view_stack).removeAllViewsInLayout();
				
				onCloseRequired();
			}
			else
			{
				showViewOnStack(stack.get(stack.size() - 1));
			}
		}
		
		return poppedViewController;
	}
	
	/**
	 * A null coupon is ignored and the previous one stays. The banner download is requested into
	 * the cache. initViewImages sets the loading banner before updateItemPicture replaces it with
	 * the cached file or the default, so that order matters.
	 */
	public void updateCoupon(Coupon _coupon)
	{
		if (null != _coupon)
		{
			this.coupon = _coupon;
			
			mainActivity.service.doDownloadAndStoreToCache(coupon.getUrl_Banner(), true);
			
			// With zero initial units both bars are hidden rather than given a max of 0.
			// Otherwise, e.g. 100 initial and 40 consumed units show the redeemed bar at 40 of
			// 100.
			if (coupon.initial_units == 0)
			{
				if (bar_redeemed != null)
					bar_redeemed.setVisibility(View.INVISIBLE);
				if (bar_reserved != null)
					bar_reserved.setVisibility(View.INVISIBLE);
			}
			else
			{
				if (bar_redeemed != null)
				{
					bar_redeemed.setMax(coupon.initial_units);
					bar_redeemed.setProgress(coupon.consumed_units);
					bar_redeemed.setVisibility(View.VISIBLE);
				}
				
				if (bar_reserved != null)
				{
					// When set, the reserved bar is hidden and the reserved count below is blank;
					// otherwise the bar runs up to max_reserved_units.
					if (coupon.reserved_means_confirmed)
					{
						bar_reserved.setVisibility(View.INVISIBLE); //no one reserves coupons when the flag is set to 1
					}
					else
					{
						bar_reserved.setMax(coupon.max_reserved_units);
						bar_reserved.setProgress(coupon.reserved_units);
						bar_reserved.setVisibility(View.VISIBLE);
					}
				}
			}
			
			if (txt_title != null)
				txt_title.setText(StringUtils.IsNullOrEmpty(coupon.title) ? "" : coupon.title);

			if (txt_description != null)
				txt_description.setText(StringUtils.IsNullOrEmpty(coupon.description) ? "" : coupon.description);
			
			if (txt_redeemed != null)
				txt_redeemed.setText(String.valueOf(coupon.consumed_units));
			
			if(txt_reserved != null)
			{
				if(coupon.reserved_means_confirmed)
				{
					txt_reserved.setText("");
				}
				else
				{
					txt_reserved.setText(String.valueOf(coupon.reserved_units));
				}
			}
			
			// Expiry reads "Ex:" plus end in DISPLAY_DATE_FORMAT_STRING, or stays blank when end
			// is null.
			if (txt_expiry != null)
				txt_expiry.setText(coupon.end == null ? "" : "Ex:" + new SimpleDateFormat(DISPLAY_DATE_FORMAT_STRING).format(coupon.end));
			
			if (txt_update != null)
			{
				// The themed text carries a DATE placeholder, which is replaced by lastUpdateTime
				// in the same format.
				String text = mainActivity.themesManager.getText("coupon_txt_update");
				text = text.replace("DATE", new SimpleDateFormat(DISPLAY_DATE_FORMAT_STRING).format(coupon.lastUpdateTime));
				txt_update.setText(text);
			}
			
			initViewImages();
			updateItemPicture();
			controllerView.invalidate(); //Force to refresh views after change image
		}
	}
	
	/**
	 * Blanks the details and titles the view with "Coupon__empty.<type>" for the given type.
	 * this.coupon is kept, so initViewImages still styles the buttons from it when one was set.
	 */
	public void setCouponToEmpty(int type)
	{
		if (bar_redeemed != null)
			bar_redeemed.setVisibility(View.INVISIBLE);
		if (bar_reserved != null)
			bar_reserved.setVisibility(View.INVISIBLE);
		
		if (txt_title != null)
			txt_title.setText(mainActivity.themesManager.getText("Coupon__empty." + type));
		
		if (txt_description != null)
			txt_description.setText("");
		
		if (txt_redeemed != null)
			txt_redeemed.setText("");
		
		if (txt_reserved != null)
			txt_reserved.setText("");
		
		if (txt_expiry != null)
			txt_expiry.setText("");
		
		if (txt_update != null)
			txt_update.setText("");
		
		initViewImages();
		controllerView.invalidate(); //Force to refresh views after change image
	}
	
	/**
	 * Resets the banner to the loading image and picks the redeem button's image and enabled state
	 * from couponStatus and userStatus, with each drawable key ending in coupon.type.
	 */
	@Override
	public void initViewImages()
	{
		super.initViewImages();
		
		if (img_banner != null)
			img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("coupon_banner_loading_default"));
		
		if (btn_redeem != null)
		{
			if (coupon != null)
			{
				btn_redeem.setEnabled(true);
				// Open coupon: a new user sees redeem when reserving counts as confirmed, else
				// reserve; a reserved user sees redeem; a redeemed user sees the redeemed image on
				// a disabled button.
				if (coupon.couponStatus == Coupon.COUPON_STATUS_OPEN) //both need for reservation of coupon and coupons registration
				{
					if (coupon.userStatus == Coupon.USER_STATUS_NEW)
					{
						if (coupon.reserved_means_confirmed)
						{
							btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_btn_redeem_" + coupon.type));	
						}
						else
						{
							btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_btn_reserve_" + coupon.type));
						}
					}
					else if (coupon.userStatus == Coupon.USER_STATUS_RESERVED) //For only coupons reservation
					{
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_btn_redeem_" + coupon.type));
					}
					else if (coupon.userStatus == Coupon.USER_STATUS_REDEEMED) //For coupons
					{
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_img_redeemed_" + coupon.type));
						btn_redeem.setEnabled(false);
					}
				}
				else if (coupon.couponStatus == Coupon.COUPON_STATUS_FULLY_RESERVED)
				{
					if (coupon.userStatus == Coupon.USER_STATUS_RESERVED)//For only coupons reservation
					{
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_btn_redeem_" + coupon.type));
					}
					else if (coupon.userStatus == Coupon.USER_STATUS_REDEEMED) //For coupons
					{
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_img_redeemed_" + coupon.type));
						btn_redeem.setEnabled(false);
					}
					else
					{
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_img_fullyreserved_" + coupon.type));
						btn_redeem.setEnabled(false);
					}
				}
				else if (coupon.couponStatus == Coupon.COUPON_STATUS_FULLY_REDEEMED)
				{
					btn_redeem.setEnabled(false);
					if (coupon.userStatus == Coupon.USER_STATUS_REDEEMED) //For coupons
					{			
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_img_redeemed_" + coupon.type));
					}
					else
					{
						btn_redeem.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_img_fullyredeemed_" + coupon.type));
					}
				}
				// Statuses not matched above keep the button enabled with its previous image; with
				// no coupon the button is hidden.
				btn_redeem.setVisibility(View.VISIBLE);
			}
			else
			{
				btn_redeem.setVisibility(View.INVISIBLE);
			}
		}
		
		if (btn_terms != null)
		{
			btn_terms.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_btn_terms"));
			// The terms button is enabled only with a non-empty tos_url.
			if (coupon != null)
				btn_terms.setEnabled(StringUtils.IsNullOrEmpty(coupon.tos_url) ? false : true);
			else
				btn_terms.setEnabled(false);
		}		
		
		if (coupon != null)
		{
			// Labels are styled by keys that end in the coupon type, so different coupon types can
			// look different.
			mainActivity.themesManager.themeTextLabel(txt_title, "coupon_txt_title." + coupon.type);
			mainActivity.themesManager.themeTextLabel(txt_description, "coupon_txt_desc." + coupon.type);
			mainActivity.themesManager.themeTextLabel(txt_reserved, "coupon_txt_reserved." + coupon.type);
			mainActivity.themesManager.themeTextLabel(txt_redeemed, "coupon_txt_redeemed." + coupon.type);
			mainActivity.themesManager.themeTextLabel(txt_expiry, "coupon_txt_expiry." + coupon.type);
			mainActivity.themesManager.themeTextLabel(txt_update, "coupon_txt_update." + coupon.type);
		}
	}
	
	protected void showDialog(String message)
	{
		// The dialog cannot be dismissed with the back key; only Ok closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton("Ok", new DialogInterface.OnClickListener()
		       {
		           @Override
		           public void onClick(DialogInterface dialog, int id)
		           {
		                dialog.cancel();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	public void updateItemPicture()
	{
		// The banner's cache file name is derived from its URL; when no drawable is returned, the
		// default banner is shown instead.
		Drawable d = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(coupon.getUrl_Banner()), true);
		
		if (null != d && img_banner != null) //Show item image	
		{
			img_banner.setImageDrawable(d);
		}
		else if (img_banner != null) //Show default image
		{
			img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("coupon_banner_default"));
		}
	}
	
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError)
	{
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		
		// Only a successful download whose URL equals the current banner URL refreshes the image;
		// other files and failures are ignored.
		if (!bCompletedWithError)
		{
			if (coupon != null)
			{
				final String couponImgUrl = coupon.getUrl_Banner();
				if (fileUrl.equals(couponImgUrl))
				{					
					updateItemPicture();
				}
			}
		}
	}
	
	/**
	 * Closes the registration form, then branches on this.coupon's user status but acts on the
	 * coupon passed in. Other statuses do nothing.
	 */
	@Override
	public void onRegistrationCompleted(Coupon _coupon)
	{
		onBackButtonPressed();
		if (coupon.userStatus == Coupon.USER_STATUS_NEW)
		{
			if (coupon.reserved_means_confirmed)
			{
				doRedemption(_coupon);
			}
			else
			{
				doReservation(_coupon);
			}			
		}
		else if (coupon.userStatus == Coupon.USER_STATUS_RESERVED)
		{
			doRedemption(_coupon);
		}
	}
	/**
	 * Unlike completion, a cancel only shows a toast and pops the form, leaving the coupon flow
	 * where it was.
	 */
	@Override
	public void onRegistrationCanceled(Coupon coupon) {
		showToast("Registration cancelled");
		onBackButtonPressed();
	}
	/**
	 * Closes the redeem form, as a cancel does.
	 */
	@Override
	public void onRedeemCompleted(Coupon coupon) {
		onBackButtonPressed();
	}
	
	@Override
	public void onRedeemCanceled(Coupon coupon) {
		onBackButtonPressed();
	}
	
	/**
	 * Redeems with the PIN passed to execute on a worker thread and reports on the UI thread. With
	 * no coupon it yields UNKNOWN_ERROR (-1) without calling redeemAndUpdate.
	 */
	private class PerformRedeemTask extends AsyncTask<String, Void, Integer>
	{
		@Override
		protected Integer doInBackground(String... params)
		{
			return (null == coupon) ? CouponResponse.UNKNOWN_ERROR : coupon.redeemAndUpdate(params[0]);
		}
		
		@Override
		protected void onPostExecute(Integer errorCode) {
			if (progressDlg.isShowing())
			{
				progressDlg.dismiss();
			}
			
			Log.d(RadioactiveApp.LOG_TAG, " Redeem CouponResponse: " + errorCode + " for coupon:" + coupon.id);
			
			// Redemption successful
			if(errorCode == CouponResponse.CR_NO_ERROR)
			{
				// Success shows "Coupon__redeemed.<type>"; any other code shows
				// "Coupon__error_<code>.<type>", e.g. code 801 for a type 1 coupon reads
				// "Coupon__error_801.1".
				showDialog(mainActivity.themesManager.getText("Coupon__redeemed." + coupon.type));
			}
			else if (errorCode == CouponResponse.CR_INVALID_PIN)
			{
				showDialog(mainActivity.themesManager.getText("Coupon__error_" + errorCode + "." + coupon.type));
			}
			else
			{
				showDialog(mainActivity.themesManager.getText("Coupon__error_" + errorCode + "." + coupon.type));
			}
		}
	}
	
	/**
	 * Reserves the coupon passed to execute, returning UNKNOWN_ERROR when none was given;
	 * onPostExecute then reads this.coupon for its messages.
	 */
	private class PerformReserveTask extends AsyncTask<Coupon, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Coupon... params)
		{
			return (params == null || params.length == 0) ? CouponResponse.UNKNOWN_ERROR : params[0].reserveAndUpdate();
		}
		
		@Override
		protected void onPostExecute(Integer errorCode) {
			if (progressDlg.isShowing())
			{
				progressDlg.dismiss();
			}
			
			if(errorCode == CouponResponse.CR_NO_ERROR)
			{
				// A non-empty reservation_message from the coupon takes precedence over the themed
				// "Coupon__reserved.<type>" text.
				if(coupon.reservation_message.length() > 0)
				{
					showDialog(coupon.reservation_message);
				}
				else
				{
					showDialog(mainActivity.themesManager.getText("Coupon__reserved." + coupon.type));
				}
			}
			else
			{
				// Errors use the same "Coupon__error_<code>.<type>" key as redemption, e.g. code
				// 700 gives "Coupon__error_700.<type>".
				showDialog(mainActivity.themesManager.getText("Coupon__error_" + errorCode + "." + coupon.type));
			}
		}
	}
}
