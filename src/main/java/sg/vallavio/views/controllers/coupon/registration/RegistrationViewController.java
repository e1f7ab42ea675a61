/*
 * Builds a coupon registration form from the coupon's required field list, one RegistrationItem
 * per field, and sends the entered values to the coupon API on a background task. The constructor
 * finds the views and starts a loading view; initFields then fills the content layout and removes
 * that loading view. Submit opens a progress dialog and runs SendInformationTask, which checks
 * required values, builds the query string and the password body, and sends them through
 * CouponResponse.getResponse. On success the coupon is updated from the response data and the
 * listener set by setRegistrationListener gets onRegistrationCompleted. Failures only show an Ok
 * dialog and the form stays open, while the cancel button calls onRegistrationCanceled.
 */
package sg.vallavio.views.controllers.coupon.registration;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.net.URLEncoder;
import java.util.ArrayList;

import sg.vallavio.R;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.Base64Coder;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.coupon.Coupon;
import sg.vallavio.views.controllers.coupon.CouponManager;
import sg.vallavio.views.controllers.coupon.CouponResponse;
import sg.vallavio.views.controllers.coupon.registration.fields.CouponField;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class RegistrationViewController extends TitleViewController {
	protected Coupon coupon;
	protected CouponManager couponMgr;
	/**
	 * Kept in the same order as the field array and as the views in view_content;
	 * SendInformationTask reads the values from this list.
	 */
	protected ArrayList<RegistrationItem> registrationItems = new ArrayList<RegistrationItem>();
	protected final ImageButton btn_submit;
	protected final ImageView img_bg;
	protected LoadingViewController view_loading = null;
	protected ViewGroup view_content = null;
	protected ProgressDialog progressDlg = null; 
	protected IRegistrationListener registrationListener = null;
	public static interface IRegistrationListener
	{
		public void onRegistrationCompleted(Coupon coupon);
		public void onRegistrationCanceled(Coupon coupon);
	}
	public RegistrationViewController(RadioactiveActivity activity,
			View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, Coupon _coupon, CouponManager _couponMgr) {
		super(activity, _controllerView, _listener, false, _title);
		this.coupon = _coupon;
		this.couponMgr = _couponMgr;
		this.btn_viewClose = (ImageButton) this.findViewById(R.id.coupon_registration_btn_cancel);
		this.btn_submit = (ImageButton) this.findViewById(R.id.coupon_registration_btn_submit);
		this.img_bg = (ImageView) this.findViewById(R.id.coupon_registration_bg);
		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		// The loading view is inflated into the "coupons__loading" container and is removed by
		// initFields before the constructor returns.
		this.view_loading = new LoadingViewController(mainActivity,inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"), (ViewGroup) this.findViewById(RadioactiveApp.shared.getViewIdForName("coupons__loading"))),this,true);
		this.view_content = (ViewGroup) this.findViewById(R.id.coupon_registration_content_layout); 
		// Must follow the lookup of view_content, because initFields clears and fills it; _coupon
		// must be non-null here.
		this.initFields(_coupon.registration_required_fields);
		this.initViewImages();
		this.setOnClickListener(this.btn_submit,this.btn_viewClose);
	}
	@Override
	public void initViewImages() {
		super.initViewImages();
		this.btn_viewClose.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_ppup_btn_cancel"));
		this.btn_submit.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_ppup_btn_submit"));
		this.img_bg.setImageDrawable(mainActivity.themesManager.getButtonDrawable("coupon_ppup_information_img_bg"));
	}
	public void initFields(CouponField[] _couponFields) {
		// Views and items are cleared together so they stay in step, which lets initFields be
		// called again to rebuild the form; a null array leaves the form empty.
		this.view_content.removeAllViews();
		this.registrationItems.clear();
		if (_couponFields != null) {
			for(int i=0; i< _couponFields.length; i++) {
				CouponField field = _couponFields[i];
				RegistrationItem item = RegistrationItemFactory.getRegistrationItem(mainActivity, field, i);
				this.registrationItems.add(item);
				this.view_content.addView(item.getView());
			}
		}
		// The loading view is deflated and nulled on the first call, so later calls skip this
		// block.
		if (this.view_loading != null) {
	    	this.view_loading.deflate();
	    	this.view_loading = null;
	    }
	}
	
	@Override
	public void onClick(View v) {
		if (v == this.btn_submit) {	
			// A new progress dialog is created for each submit and kept in the field so
			// onPostExecute can dismiss it.
			this.progressDlg = new ProgressDialog(mainActivity);
			this.progressDlg.setMessage(mainActivity.themesManager.getText("Coupon__inProgress"));
			this.progressDlg.show();
			new SendInformationTask().execute();
		}
		else if (v == this.btn_viewClose) {
			if (registrationListener != null) {
				registrationListener.onRegistrationCanceled(coupon);
			}
		}
	}
	public void setRegistrationListener(IRegistrationListener _registrationListener) {
		this.registrationListener = _registrationListener;
	}
	private class SendInformationTask extends AsyncTask<Void, Void, CouponResponse> {
		@Override
        protected CouponResponse doInBackground(final Void... params)  {
			String fullUrl = couponMgr.getApiUrl() + RadioactiveApp.shared.getString(R.string.Coupon__register_url);
			String fields = "";
			String passwordBody = null;
			for(RegistrationItem item: registrationItems) {
				String value = item.getValue();
				// When registration is required, an empty value in a non-optional field ends the
				// loop and returns a fixed error response without sending anything; otherwise
				// empty values are simply left out.
				if (coupon.registration_required && !item.field.isOptional() && StringUtils.IsEmpty(value)) {
					return new CouponResponse(230,null,null,false);
				}
				if (!StringUtils.IsEmpty(value)) {
					if ("password".equals(item.getCouponField().getId())) {
						// The password is Base64-encoded and then URL-encoded; a second password
						// item would overwrite the first.
						passwordBody = "password="+StringUtils.URLEncode(Base64Coder.encodeString(value));
					}
					else if ("email".equals(item.getCouponField().getId())) {
						fields += "&email="+StringUtils.URLEncode(value);
					}
					else if ("gender".equals(item.getCouponField().getId())) {
						// Any value other than "0" is sent as 2, e.g. "0" gives "&f_gender=1" and
						// "1" gives "&f_gender=2".
						fields += "&f_gender="+("0".equals(value)? 1:2);
					}
					else {
						// Other fields get an "f_" prefix on their id, e.g. id "city" with value
						// "New York" becomes "&f_city=New+York"; every piece starts with "&", so a
						// non-empty fields string does too.
						fields += "&f_"+item.getCouponField().getId()+"="+URLEncoder.encode(value);
					}
				}
			}
			
			// the collected fields replace the +FIELDS placeholder of the API url; the password is
			// POSTed in the body, out of the URL
			CouponResponse response = CouponResponse.getResponse(coupon.prepareAPIUrl(fullUrl).replace("+FIELDS", fields), passwordBody);
			return response;
		}

		@Override
        protected void onPostExecute(CouponResponse response) {
			if (progressDlg != null) {
	        	progressDlg.dismiss();
	        }
			// A null response shows only the generic error text, since there is no error code to
			// build a specific key from.
			if(response == null) {
			
				showDialog(mainActivity.themesManager.getText("Coupon__error"));
			} else {
				if (response.getErrorCode() == CouponResponse.CR_NO_ERROR) {
					
					if (response.getData() != null) {
						// The coupon is refreshed from the "coupon" object of the response data
						// before the listener runs, so the callback sees the updated coupon.
						coupon.update(response.getData().optJSONObject("coupon"));
					}
					if (registrationListener != null) {
						
						registrationListener.onRegistrationCompleted(coupon);
					}
				}
				else {
					// Errors only show a dialog whose Ok button closes it, so the form stays open
					// for another attempt; e.g. code 230 on a coupon of type "gift" looks up
					// "Coupon__error_230.gift".
					showDialog(mainActivity.themesManager.getText("Coupon__error_"+response.getErrorCode()+"."+coupon.type));
				}
			}
		}
	}
	/**
	 * Unlike the redeem view's dialog, pressing Ok here calls no listener and never closes the
	 * form.
	 */
	protected void showDialog(String message) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this.mainActivity);
		builder
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		final AlertDialog alert = builder.create();
		
		alert.show();
	}
	

}
