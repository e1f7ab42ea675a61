/*
 * Drives the coupon screen for one coupon type: a Gallery of thumbnails above a detail panel run
 * by CouponViewController. The constructor wires up the views, registers with the coupon manager
 * and the service, and starts UpdateTask to refresh coupons in the background. The displayed list
 * changes only through the couponsUpdated and couponUpdated callbacks, which drop other types,
 * choose the selection, update the detail panel and adapter, and request thumbnail downloads. When
 * a download finishes without error for a url tracked in couponDownloadingUrls, the gallery
 * redraws so the adapter can pick up the cached image.
 */
package sg.vallavio.views.controllers.coupon;

import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashSet;

import sg.vallavio.R;
import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;
import views.web.WebContentViewController;

public class CouponsViewController extends TitleViewController implements
		CouponManager.ICouponsListener {

	/**
	 * Static, so urls requested by any instance count when a download-completed callback is
	 * checked.
	 */
	protected static HashSet<String> couponDownloadingUrls = new HashSet<String>();
	protected Coupon selectedCoupon = null;
	protected CouponManager couponMgr = null;
	protected ImageButton btn_refresh = null;
	protected Gallery gallery_coupon = null;
	protected LoadingViewController view_loading = null;
	protected CouponViewController view_coupon = null;
	protected int couponType;
	protected ProgressDialog progressDlg = new ProgressDialog(mainActivity);
	protected ImageButton btn_faq;

	public CouponsViewController(RadioactiveActivity activity,
			View _controllerView, IRadioactiveViewListener _listener,
			TitleBar _title, CouponManager _couponMgr, int _couponType) {
		super(activity, _controllerView, _listener, false, _title);

		couponMgr = _couponMgr;
		couponMgr.registerListener(this);
		couponType = _couponType;

		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		// initialize loading screen
		view_loading = new LoadingViewController(mainActivity, inflater
				.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"),
						(ViewGroup) findViewById((RadioactiveApp.shared.getViewIdForName("coupons__loading")))),
				this, true);
		// initialize coupon screen
		view_coupon = new CouponViewController(mainActivity, controllerView,
				this, null, null, _couponMgr);

		gallery_coupon = (Gallery) findViewById(R.id.coupons__gallery);
		gallery_coupon.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				CouponsListAdapter madapter = ((CouponsListAdapter) (gallery_coupon
						.getAdapter()));

				// getSelectedItem already marks the coupon viewed and sets the adapter's
				// selection, and it returns null for non-coupon entries.
				Coupon item = madapter.getSelectedItem(pos);
				madapter.notifyDataSetChanged();

				// On a null result the detail panel keeps showing the previous coupon.
				if (item != null) {
					selectedCoupon = item;
					view_coupon.updateCoupon(item);
				}
			}
		});

		gallery_coupon.setAdapter(new CouponsListAdapter(mainActivity,
				couponMgr, couponType));

		btn_viewClose = (ImageButton) findViewById(R.id.coupons__btn_back);
		btn_faq = (ImageButton) findViewById(R.id.coupons__btn_faq);
		btn_refresh = (ImageButton) findViewById(R.id.coupons__btn_refresh);
		setOnClickListener(btn_viewClose, btn_faq, btn_refresh);

		// Needed to receive the file-download completion callbacks handled below.
		mainActivity.service.registerListener(this);

		initViewImages();
		// fetch coupons
		new UpdateTask().execute();
	}

	@Override
	public void initViewImages() {
		super.initViewImages();

		// background
		ImageView viewFrameBtm = (ImageView) findViewById(R.id.coupons__img_frame_btm);
		// The layout variant is detected by the bottom frame view: without it, a single frame and
		// background image are used, and with it, split top and bottom frames over a flat
		// background colour.
		if (viewFrameBtm == null) {
			((ImageView) findViewById(R.id.coupons__img_frame))
					.setImageDrawable(mainActivity.themesManager
							.getImageDrawable("coupon_frame_bg"));
			((ImageView) findViewById(R.id.coupons__img_bg))
					.setImageDrawable(mainActivity.themesManager
							.getImageDrawable("coupon_bg"));
		} else {
			((ImageView) findViewById(R.id.coupons__img_frame))
					.setImageDrawable(mainActivity.themesManager
							.getImageDrawable("coupon_frame_top"));
			viewFrameBtm.setImageDrawable(mainActivity.themesManager
					.getImageDrawable("coupon_frame_bottom"));
			((ImageView) findViewById(R.id.coupons__img_frame_btm))
					.setImageDrawable(mainActivity.themesManager
							.getImageDrawable("coupon_frame_bottom"));
			((ImageView) findViewById(R.id.coupons__img_bg))
					.setBackgroundColor(Color.parseColor("#ececec"));
		}

		// theme labels
		mainActivity.themesManager
				.themeTextLabel(
						(TextView) findViewById(R.id.coupons__lbl_reservedTitle),
						"coupons_lbl_reservedTitle." + couponType);

		mainActivity.themesManager
				.themeTextLabel(
						(TextView) findViewById(R.id.coupons__lbl_redeemedTitle),
						"coupons_lbl_redeemedTitle." + couponType);

		btn_viewClose.setImageDrawable(mainActivity.themesManager
				.getButtonDrawable("coupon_btn_back"));
		btn_faq.setImageDrawable(mainActivity.themesManager
				.getButtonDrawable("coupon_btn_faq"));
		btn_refresh.setImageDrawable(mainActivity.themesManager
				.getButtonDrawable("coupon_btn_refresh"));
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		if (v == btn_faq) {
			// The FAQ opens the manager's support url in a web view pushed onto the detail
			// controller's stack.
			view_coupon.addViewOnStack(new WebContentViewController(
					mainActivity, this, null, couponMgr.supportUrl));
		} else if (v == btn_refresh) {
			// The dialog is shown only for a manual refresh, and UpdateTask dismisses it when the
			// refresh finishes.
			progressDlg.setMessage(mainActivity.themesManager
					.getText("Coupon__inProgress"));

			progressDlg.show();
			new UpdateTask().execute();
		}
	}

	/**
	 * Keeps the previous selection by id but swaps in the new instance; otherwise it picks the
	 * first unviewed coupon, otherwise the first coupon. For example, with [A viewed, B unviewed,
	 * C] and C selected before, the loop notes B, keeps scanning and reselects the new C; if the
	 * previous selection is missing, B is chosen; if everything is viewed and nothing was
	 * selected, A is chosen.
	 */
	public void update(Coupon[] _coupons) {

		if (_coupons.length > 0) {
			Coupon newCoupon = null;
			boolean isFound = false;
			for (Coupon coupon : _coupons) {
				if (selectedCoupon != null
						&& coupon.id.equals(selectedCoupon.id)) {
					selectedCoupon = coupon;
					isFound = true;
					break;
				} else if (newCoupon == null) {
					if (!couponMgr.isCouponViewed(coupon.id)) {
						newCoupon = coupon;
						// With no previous selection there is nothing left to match, so the first
						// unviewed coupon ends the scan.
						if (selectedCoupon == null)
							break;
					}
				}
			}

			if (!isFound) {
				if (newCoupon != null) {
					selectedCoupon = newCoupon;
				} else {
					selectedCoupon = _coupons[0];
				}
			}

			view_coupon.updateCoupon(selectedCoupon);
			((CouponsListAdapter) gallery_coupon.getAdapter())
					.setSelectedCoupon(selectedCoupon);

			downloadImages(_coupons, mainActivity.service);
		} else {
			// An empty list shows a type-specific message and closes the screen.
			showToast(mainActivity.themesManager.getText("Coupon__empty."
					+ couponType));
			onCloseRequired();
		}

		((CouponsListAdapter) gallery_coupon.getAdapter())
				.notifyDataSetChanged();

		// Setting it to null ensures the loading view is removed only once, on the first list
		// update.
		if (view_loading != null) {
			view_loading.deflate();
			view_loading = null;
		}
	}

	public void update(Coupon _coupon) {
		// The detail panel refreshes only when this coupon is the selected one, but the gallery
		// always redraws so its badge and thumbnail stay current.
		if (selectedCoupon != null && _coupon.id.equals(selectedCoupon.id)) {
			view_coupon.updateCoupon(_coupon);
		}

		((CouponsListAdapter) gallery_coupon.getAdapter())
				.notifyDataSetChanged();
	}

	public static void downloadImages(Coupon[] coupons,
			RadioactiveServiceConnection serviceConnection) {
		for (Coupon coupon : coupons) {
			// Coupons without a thumbnail url are skipped; the rest are tracked and requested with
			// caching enabled.
			if (!StringUtils.IsNullOrEmpty(coupon.getUrl_thumbnail())) {
				couponDownloadingUrls.add(coupon.getUrl_thumbnail());
				serviceConnection.doDownloadAndStoreToCache(
						coupon.getUrl_thumbnail(), true);
			}
		}
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(
			String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl,
				bCompletedWithError);

		// Failed downloads and urls not requested through downloadImages cause no redraw.
		if (!bCompletedWithError && couponDownloadingUrls.contains(fileUrl)) {
			((CouponsListAdapter) gallery_coupon.getAdapter())
					.notifyDataSetChanged();
		}
	}

	@Override
	public void couponUpdated(Coupon coupon) {
		// The manager is shared across coupon types, so updates for other types are ignored.
		if (coupon != null && coupon.type == couponType) {
			update(coupon);
		}
	}

	@Override
	public void couponsUpdated(Coupon[] coupons, int type) {
		if (type == couponType) {
			update(coupons);
		}
	}

	@Override
	public boolean onBackButtonPressed() {
		// The back button is handled first by the detail controller, which may have web views
		// stacked on it.
		return view_coupon.onBackButtonPressed();
	}

	private class UpdateTask extends AsyncTask<Void, Void, Coupon[]> {
		@Override
		protected Coupon[] doInBackground(Void... params) {
			// Runs the manager's refresh off the UI thread; its result is not used to update the
			// list.
			return couponMgr.updateCoupons(couponType);
		}

		@Override
		protected void onPostExecute(Coupon[] coupons) {
			// The dialog is checked first because the fetch started in the constructor never shows
			// it.
			if (progressDlg.isShowing())
				progressDlg.dismiss();
		}
	}

}
