/*
 * Shows every item of a gallery album in a swipeable Gallery, with two labels that follow the
 * selected item. The constructor finds the Gallery, an optional background image view and the
 * labels by name, and fills the labels from the item at selectedItem. It then registers with the
 * service, builds the adapter through initViewImages and selects selectedItem. updateItemPicture
 * rebuilds the shared imgUrls list from the album and starts downloads for URLs not yet cached. A
 * later successful download of any listed URL only asks the adapter to redraw, since its rows read
 * straight from the cache. Selection events copy the chosen item's text into the labels, and
 * clearing the selection blanks them.
 */
package sg.vallavio.views.controllers.program;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.gallery.GalleryAlbum;
import sg.vallavio.views.controllers.gallery.GalleryItem;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class PhotosViewController extends TitleViewController implements AdapterView.OnItemSelectedListener {

	public final GalleryAlbum item;
	/**
	 * Created by the first updateItemPicture call and reused after that, so later refreshes pass
	 * new data to the same adapter.
	 */
	private PhotosViewAdapter adapter = null;

	/**
	 * Holds one URL per album item in album order, so a Gallery position indexes both this list
	 * and item.items; it also filters download events.
	 */
	public final List<String> imgUrls = new ArrayList<String>();

	public final Gallery imgs;
	public final ImageView img_bg;

	private final TextView title;
	private final TextView description;

	public PhotosViewController(RadioactiveActivity activity,
			View _controllerView, IRadioactiveViewListener _listener,
			TitleBar _title, GalleryAlbum _item, int selectedItem) {
		super(activity, _controllerView, _listener, false, _title);

		this.item = _item;

		if (RadioactiveApp.shared != null) {
			View _img = this.findViewById(RadioactiveApp.shared
					.getViewIdForName("gallery_gallery"));
			if (_img instanceof Gallery) {
				this.imgs = (Gallery) _img;
				// Selection changes in the Gallery call onItemSelected and onNothingSelected
				// below.
				this.imgs.setOnItemSelectedListener(this);
			} else
				this.imgs = null;

			View _img_bg = this.findViewById(RadioactiveApp.shared
					.getViewIdForName("photo__layout"));
			if (_img_bg instanceof ImageView)
				this.img_bg = (ImageView) _img_bg;
			else
				this.img_bg = null;

			View _lbl_title = this.findViewById(RadioactiveApp.shared.getViewIdForName("lbl_gallery_title"));
			if (_lbl_title instanceof TextView) {
				this.title = (TextView) _lbl_title;
				// selectedItem must be a valid index into the album's items, or get throws.
				this.title.setText(StringUtils.EmptyIfNull(this.item.items.get(selectedItem).title));
			} else
				this.title = null;

			View _desc = this.findViewById(RadioactiveApp.shared.getViewIdForName("lbl_gallery_description"));
			if (_desc instanceof TextView) {
				this.description = (TextView) _desc;
				this.description.setText(StringUtils.EmptyIfNull(this.item.items.get(selectedItem).description));
			} else
				this.description = null;

		} else {
			this.imgs = null;
			this.img_bg = null;
			this.title = null;
			this.description = null;
		}

		this.mainActivity.service.registerListener(this);

		// Runs before setSelection, because initViewImages attaches the adapter that gives the
		// Gallery rows to select.
		this.initViewImages();

		this.imgs.setSelection(selectedItem);
	}

	@Override
	public void initViewImages() {
		super.initViewImages();

		this.updateItemPicture();
	}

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

	public void updateItemPicture() {

		// Cleared on every call so repeated refreshes do not append duplicates; with no Gallery
		// the list stays empty.
		this.imgUrls.clear();

		if (this.imgs != null) {
			for (GalleryItem curItem : this.item.items) {
				this.imgUrls.add(curItem.url_media);
				// Only files missing from the cache are requested; cached ones are shown as they
				// are.
				if (!RadioactiveCacheManager.IsFileExistFromUrl(curItem.url_media)) {
					this.mainActivity.service.doDownloadAndStoreToCache(curItem.url_media, true);
				}
			}
		}

		if (this.adapter == null) {
			this.adapter = new PhotosViewAdapter(this.mainActivity, this.imgUrls);
			this.imgs.setAdapter(this.adapter);
		} else {
			// The adapter keeps its own copy, so it needs this call to see the rebuilt list.
			this.adapter.onDataSetChanged(this.imgUrls);
		}

	}

	// ------------- Radioactive Service Connection Events --------------

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(
			String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl,
				bCompletedWithError);

		// Matches any album URL; for example, when the second of three photos finishes, every
		// visible row re-reads the cache and the second shows its photo instead of the
		// placeholder.
		if (!bCompletedWithError
				&& this.imgUrls.contains(fileUrl)) {

			this.adapter.onDataSetUpdated();

		}
	}

	@Override
	public void onItemSelected(AdapterView<?> adapterView, View view, int position,
			long id) {

		// The position comes from the Gallery, whose adapter mirrors item.items in order, so it
		// picks the matching item.
		if (this.title != null) {
			this.title.setText(StringUtils.EmptyIfNull(this.item.items.get(position).title));
		}
		if (this.description != null) {
			this.description.setText(StringUtils.EmptyIfNull(this.item.items.get(position).description));
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> adapterView) {
		if (this.title != null) {
			this.title.setText("");
		}
		if (this.description != null) {
			this.description.setText("");
		}
	}

}
