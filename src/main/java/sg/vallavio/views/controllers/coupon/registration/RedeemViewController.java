/*
 * Shows a coupon redeem popup where the user types a PIN, then runs the redemption on a background
 * task and shows a themed message dialog chosen by the result code. Submit shows the progress
 * dialog, reads the PIN and starts PerformRedeemTask. Its onPostExecute dismisses the progress
 * dialog, sets bRedeemed on success and calls showDialog. Pressing Ok in that dialog reports to
 * the listener set by setRedeemListener: onRedeemCompleted when bRedeemed is set, otherwise
 * onRedeemCanceled, unless the dialog was opened with toClose false. The cancel button reports
 * onRedeemCanceled directly.
 */
package sg.vallavio.views.controllers.coupon.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import sg.vallavio.R;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.views.controllers.coupon.Coupon;
import sg.vallavio.views.controllers.coupon.CouponManager;
import sg.vallavio.views.controllers.coupon.CouponResponse;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class RedeemViewController extends TitleViewController {
	/**
	 * Callbacks that hand control back once the coupon is redeemed or the user gives up; both
	 * receive the coupon this controller was built with.
	 */
	public static interface IRedeemListener extends IRadioactiveViewListener
	{
		public void onRedeemCompleted(Coupon coupon);
		public void onRedeemCanceled(Coupon coupon);
	}
	protected Drawable background_image = null;
	protected final ImageButton btn_submit;
	protected final EditText edit_pin;
	protected final ImageView img_bg;
	protected Coupon coupon;
	protected CouponManager couponMgr;
	/**
	 * One dialog instance is made per controller and reused for every submit; onPostExecute
	 * dismisses it only when it is still showing.
	 */
	protected ProgressDialog progressDlg = new ProgressDialog(mainActivity); 
	protected IRedeemListener redeemListener = null;
	/**
	 * Set only after a successful redemption; showDialog reads it when Ok is pressed to choose
	 * between the completed and canceled callbacks.
	 */
	protected boolean bRedeemed = false;
	public RedeemViewController(RadioactiveActivity activity, View _controllerView,
			IRadioactiveViewListener _listener, TitleBar _title, Coupon _coupon, CouponManager _couponMgr) {
		super(activity, _controllerView, _listener, false, _title);
		coupon = _coupon;
		couponMgr = _couponMgr;
		
		this.btn_viewClose = (ImageButton) findViewById(R.id.coupon_registration_btn_cancel);
		this.btn_submit = (ImageButton) findViewById(R.id.coupon_registration_btn_submit);
		this.edit_pin = (EditText) findViewById(R.id.coupon_registration_edit_password);
		// When the PIN field gains focus the soft keyboard is requested with SHOW_IMPLICIT, so the
		// user can type without tapping again.
		this.edit_pin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
				  InputMethodManager mgr = (InputMethodManager) mainActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
			      mgr.showSoftInput(edit_pin, InputMethodManager.SHOW_IMPLICIT);
				}
			}
		});
		this.img_bg = (ImageView) findViewById(R.id.coupon_registration_bg);
		
		// Runs after all views are found, because initViewImages sets drawables on img_bg and both
		// buttons.
		initViewImages();
		
		this.setOnClickListener(this.btn_submit, this.btn_viewClose);
	}
	@Override
	public void initViewImages() {
		super.initViewImages();
		this.img_bg.setImageDrawable(mainActivity.themesManager.getImageDrawable("coupon_ppup_confirmation_img_bg"));
		this.btn_viewClose.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_ppup_btn_cancel"));
		this.btn_submit.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_ppup_btn_submit"));
	}
	
	
	@Override
	public void onClick(View v) {
		if (v == this.btn_submit) {	
			this.progressDlg.setMessage(mainActivity.themesManager.getText("Coupon__inProgress"));
			this.progressDlg.show();
			String pin = edit_pin.getText().toString();
			// The PIN is read on the UI thread and passed as the task's single parameter, so
			// doInBackground does not touch views.
			new PerformRedeemTask().execute(pin);
		}
		else if (v == this.btn_viewClose) {
			if (redeemListener != null) {
				
				redeemListener.onRedeemCanceled(coupon);
			}
		}
	}
	/**
	 * With toClose false the view stays open after Ok so the user can retry; with toClose true the
	 * Ok press ends the flow through the listener, and nothing happens when no listener is set.
	 */
	public void showDialog(String message, final boolean toClose) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
		builder
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				
				if (toClose) {
					if (redeemListener != null) {
						if (bRedeemed)
							redeemListener.onRedeemCompleted(coupon);
						else
							redeemListener.onRedeemCanceled(coupon);
					}
				}
			}
		});
		final AlertDialog alert = builder.create();

		alert.show();
	}

	private class PerformRedeemTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected Integer doInBackground(String... params)  {
			// A missing coupon yields UNKNOWN_ERROR without any call; otherwise the coupon's
			// redeemAndUpdate returns the response code for the given PIN.
			return coupon == null ? CouponResponse.UNKNOWN_ERROR : coupon.redeemAndUpdate(params[0]);
		}

		@Override
		protected void onPostExecute(final Integer errorCode) {
			if (progressDlg.isShowing()) {
	        	progressDlg.dismiss();
	        }
			Log.d(RadioactiveApp.LOG_TAG," Redeem CouponResponse: "+errorCode+" for coupon:"+coupon.id);
			if (errorCode == CouponResponse.CR_NO_ERROR) {
				bRedeemed = true;
				// The message key combines the result with the coupon type, e.g. a coupon of type
				// "gift" shows "Coupon__redeemed.gift"; error keys follow "Coupon__error_" plus
				// the code, a dot and the type.
				showDialog(mainActivity.themesManager.getText("Coupon__redeemed."+coupon.type),true);
				
			}
			else if (errorCode == CouponResponse.CR_INVALID_PIN) {
				// this error keeps the redeem view open
				showDialog(mainActivity.themesManager.getText("Coupon__error_"+errorCode+"."+coupon.type),false);
			}
			else {
				showDialog(mainActivity.themesManager.getText("Coupon__error_"+errorCode+"."+coupon.type),true);
			}
		}
	}
	
	public void setRedeemListener(IRedeemListener _redeemListener) {
		this.redeemListener = _redeemListener;
	}

}
