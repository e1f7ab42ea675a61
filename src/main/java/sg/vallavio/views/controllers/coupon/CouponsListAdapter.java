/*
 * Supplies the gallery rows for one coupon type, reading the coupon array from CouponManager on
 * every call instead of keeping a copy, so the row count and items follow whatever the manager
 * currently holds. Each row shows a thumbnail, a status badge and a selection highlight for the
 * single coupon whose id matches selectedCouponId. Selecting a coupon through getSelectedItem or
 * setSelectedCoupon records it as viewed in the manager and then redraws, which removes its "new"
 * badge on the next getView.
 */
package sg.vallavio.views.controllers.coupon;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import sg.vallavio.R;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class CouponsListAdapter extends BaseAdapter {
	private int couponType;
	private CouponManager couponMgr;
	/**
	 * Static, so it is shared by every adapter instance, and each constructor reloads it from the
	 * themes manager.
	 */
	private static Drawable selectedImage;
	RadioactiveActivity mainAct;
	private LayoutInflater mInflater;
	/**
	 * Stays null until a coupon is selected, so until then no row shows the selector.
	 */
	private String selectedCouponId = null;

	public CouponsListAdapter(Context _context, CouponManager _couponMgr,
			int _type) {
		super();
		mainAct = (RadioactiveActivity) (_context);
		mInflater = LayoutInflater.from(_context);
		couponMgr = _couponMgr;
		couponType = _type;

		selectedImage = mainAct.themesManager
				.getImageDrawable("coupon_thumbnail_overlay_selector");
	}

	@Override
	public int getCount() {
		// A null array from the manager counts as zero rows.
		return couponMgr.getCoupons(couponType) != null ? couponMgr
				.getCoupons(couponType).length : 0;
	}

	@Override
	public Object getItem(int position) {
		return getItemAtPosition(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a coupon when the array changes.
		return position;
	}

	/**
	 * Nothing checks the bounds here, so the position must be below getCount for the array the
	 * manager holds now.
	 */
	private synchronized Object getItemAtPosition(int position) {
		return couponMgr.getCoupons(couponType)[position];
	}

	@Override
	public boolean isEnabled(int position) {
		Object obj = getItemAtPosition(position);
		// Only entries whose class is exactly Coupon are clickable; null entries and subclasses
		// are disabled.
		return obj == null ? false : obj.getClass().equals(Coupon.class);
	}

	@Override
	public View getView(int position, View _convertView, ViewGroup parent) {
		View convertView = null;

		Coupon coupon = (Coupon) getItemAtPosition(position);

		// An empty slot gets no view at all.
		if (coupon == null) {
			return convertView;
		}

		convertView = _convertView;
		ItemViewHolder holder;

		// discard the convert view if its tag isn't an item holder
		if (convertView != null)
			if (!convertView.getTag().getClass().equals(ItemViewHolder.class))
				convertView = null;

		// check if we need to create a new one
		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.coupon_list_item, null);

			holder = new ItemViewHolder();
			holder.thumbnail = (ImageView) convertView
					.findViewById(R.id.coupon_item_thumbnail);
			holder.overlay = (ImageView) convertView
					.findViewById(R.id.coupon_item_overlay);
			holder.selected = (ImageView) convertView
					.findViewById(R.id.coupon_item_selected_overlay);
			convertView.setTag(holder);
		} else {
			holder = (ItemViewHolder) convertView.getTag();
		}

		// Thumbnail choice: with a url whose cache file name resolves, the cached drawable is
		// used; with a url but no file name, the default image; with no url, or a cached drawable
		// that comes back null, the loading placeholder set below.
		Drawable img = null;
		if (!StringUtils.IsNullOrEmpty(coupon.getUrl_thumbnail())) {
			String fileName = RadioactiveCacheManager
					.GetAbsoluteFilenameFromUrl(coupon.getUrl_thumbnail());
			if (!StringUtils.IsNullOrEmpty(fileName)) {
				img = RadioactiveCacheManager.GetFileDrawable(
						fileName, true);
			} else {
				img = mainAct.themesManager
						.getImageDrawable("coupon_thumbnail_default");
			}
		}

		if (img == null) {
			holder.thumbnail
					.setImageDrawable(mainAct.themesManager
							.getImageDrawable("coupon_thumbnail_loading_default"));
		} else
			holder.thumbnail.setImageDrawable(img);

		// update overlay: redeemed (3), reserved (2), new if not yet viewed, else none
		if (coupon.userStatus == Coupon.USER_STATUS_REDEEMED) {
			holder.overlay
					.setImageDrawable(mainAct.themesManager
							.getImageDrawable("coupon_thumbnail_overlay_redeemed_"
									+ coupon.type));
		} else if (coupon.userStatus == Coupon.USER_STATUS_RESERVED) {
			holder.overlay
					.setImageDrawable(mainAct.themesManager
							.getImageDrawable("coupon_thumbnail_overlay_reserved_"
									+ coupon.type));
		} else if (!couponMgr.isCouponViewed(coupon.id)) {
			holder.overlay.setImageDrawable(mainAct.themesManager
					.getImageDrawable("coupon_thumbnail_overlay_new"));
		} else {
			// a recycled row may still hold another coupon's badge
			holder.overlay.setImageDrawable(null);
		}

		// update selector
		if (coupon.id.equals(selectedCouponId)) {
			holder.selected.setImageDrawable(selectedImage);
			holder.selected.setVisibility(View.VISIBLE);
		} else {
			holder.selected.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Synchronized on the adapter, the same lock that getItemAtPosition takes.
	 */
	public synchronized void onDataSetUpdated() {
		notifyDataSetChanged();
	}

	/**
	 * Returns null for entries that are not exactly Coupon and leaves the current selection
	 * unchanged.
	 */
	public final Coupon getSelectedItem(int position) {
		Coupon selectedCoupon = null;

		Object obj = getItemAtPosition(position);
		if (obj != null && obj.getClass().equals(Coupon.class)) {
			selectedCoupon = (Coupon) obj;
			setSelectedCoupon(selectedCoupon);
		}

		return selectedCoupon;
	}

	public void setSelectedCoupon(Coupon _item) {
		if (_item != null) {
			// The coupon is marked viewed before the redraw, so its row loses the "new" badge in
			// that same pass.
			couponMgr.addCouponViewed(_item.id);
			selectedCouponId = _item.id;
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps the row's three image views so that recycled rows skip findViewById.
	 */
	static class ItemViewHolder {
		ImageView thumbnail;
		ImageView overlay;
		ImageView selected;
	}

}
