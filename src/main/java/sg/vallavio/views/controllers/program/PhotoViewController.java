/*
 * Shows one gallery item full-screen: the constructor finds the photo view, an optional background
 * image view and two labels by resource name, and fills the labels from the item's title and
 * description. It then registers with the activity's service and asks the service to download the
 * item's media into the cache. Through initViewImages, the picture is drawn at once from whatever
 * the cache already holds, or from a themed placeholder. When the service later reports a
 * successful download of the same URL, the picture is redrawn from the cache.
 */
package sg.vallavio.views.controllers.program;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.gallery.GalleryItem;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class PhotoViewController extends TitleViewController {

	/**
	 * The gallery entry whose media, title and description this screen shows; it is fixed at
	 * construction.
	 */
	public final GalleryItem item;

	/**
	 * Null when the layout has no ImageView under "img_gallery" or the shared app is absent;
	 * updateItemPicture then draws nothing.
	 */
	public final ImageView img;
	public final ImageView img_bg;

	public PhotoViewController(RadioactiveActivity activity,
			View _controllerView, IRadioactiveViewListener _listener,
			TitleBar _title, GalleryItem _item) {
		super(activity, _controllerView, _listener, false, _title);

		this.item = _item;

		// Without the shared app no view id can be resolved, so both final image fields are set to
		// null in the else branch and the labels keep their inflated text.
		if (RadioactiveApp.shared != null) {
			View _img = this.findViewById(RadioactiveApp.shared
					.getViewIdForName("img_gallery"));
			if (_img instanceof ImageView)
				this.img = (ImageView) _img;
			else
				this.img = null;

			View _img_bg = this.findViewById(RadioactiveApp.shared
					.getViewIdForName("photo__layout"));
			if (_img_bg instanceof ImageView)
				this.img_bg = (ImageView) _img_bg;
			else
				this.img_bg = null;

			View _lbl_gallery_title = this.findViewById(RadioactiveApp.shared
					.getViewIdForName("lbl_gallery_title"));
			if (_lbl_gallery_title instanceof TextView) {
				TextView lbl_gallery_title = (TextView) _lbl_gallery_title;
				lbl_gallery_title.setText(StringUtils
						.EmptyIfNull(this.item.title));
			}

			View _lbl_gallery_description = this
					.findViewById(RadioactiveApp.shared
							.getViewIdForName("lbl_gallery_description"));
			if (_lbl_gallery_description instanceof TextView) {
				TextView lbl_gallery_description = (TextView) _lbl_gallery_description;
				lbl_gallery_description.setText(StringUtils
						.EmptyIfNull(this.item.description));
			}

		} else {
			this.img = null;
			this.img_bg = null;
		}

		// Registers for service events so that the download-completed callback below reaches this
		// controller.
		this.mainActivity.service.registerListener(this);

		// Starts fetching the media into the cache; the first picture shown comes from whatever is
		// already cached, and the callback redraws it when the fetch ends.
		this.mainActivity.service.doDownloadAndStoreToCache(this.item.url_media, true);

		// Runs the parent's image setup and then updateItemPicture, so an already cached copy
		// appears straight away.
		this.initViewImages();
	}

	@Override
	public void initViewImages() {
		super.initViewImages();

		this.updateItemPicture();
	}

	/**
	 * When a background image view exists, it takes the drawable, or it is hidden for null;
	 * otherwise the drawable, null included, becomes the root view's background.
	 */
	@Override
	public void setBackgroudDrawable(Drawable image) {
		if (this.img_bg != null) {
			if (image != null)
				this.img_bg.setImageDrawable(image);
			else
				this.img_bg.setVisibility(View.GONE);
		} else
			this.controllerView.setBackgroundDrawable(image);
	}

	/**
	 * Maps the media URL to its cache filename and loads it; a null drawable, such as for a file
	 * not yet downloaded, falls back to the theme's "photo__defaultthumbnail".
	 */
	public void updateItemPicture() {

		Drawable image_drawable = RadioactiveCacheManager.GetFileDrawable(
				RadioactiveCacheManager
						.GetAbsoluteFilenameFromUrl(this.item.url_media), true);

		if (this.img != null) {
			if (image_drawable != null)
				this.img.setImageDrawable(image_drawable);
			else
				this.img.setImageDrawable(this.mainActivity.themesManager
						.getImageDrawable("photo__defaultthumbnail"));
		}

	}

	// ------------- Radioactive Service Connection Events --------------

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(
			String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl,
				bCompletedWithError);

		// Only a successful download of this item's own URL triggers a redraw; other files'
		// completions are left to the parent call.
		if (!bCompletedWithError
				&& fileUrl.equals(this.item.url_media)) {

			this.updateItemPicture();
		}
	}

	// ------------------------------------------------------------------
}
