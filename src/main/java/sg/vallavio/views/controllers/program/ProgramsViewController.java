/*
 * Shows a gallery of program logos and, for the selected entry, that program's id, subtitle and
 * description in three labels. The constructor finds each widget by name through
 * RadioactiveApp.shared and leaves a field null when the view is missing or of another type. It
 * fills the labels from the starting item, registers with the service, then themes the labels and
 * builds the adapter through initViewImages and updateItemPicture. Gallery selection callbacks
 * rewrite the labels. A successful download of any logo URL redraws the adapter.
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
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class ProgramsViewController extends TitleViewController implements AdapterView.OnItemSelectedListener {

	/**
	 * Gallery position i shows items.get(i), because updateItemPicture adds one logo URL per item
	 * in list order; onItemSelected relies on that.
	 */
	public final List<ProgramItem> items;

	public final Gallery imgs;
	public final ImageView img_bg;
	private final TextView header;
	private final TextView subTitle;
	private final TextView description;

	private PhotosViewAdapter adapter = null;
	public final List<String> imgUrls = new ArrayList<String>();

	public ProgramsViewController(final RadioactiveActivity activity,
			final View _controllerView,
			final IRadioactiveViewListener _listener, final TitleBar _title,
			final List<ProgramItem> _items, final int selectedItem) {
		super(activity, _controllerView, _listener, false, _title);

		items = _items;

		View viewTemp;

		// With no shared app, every view field stays null, so later methods skip them all and
		// updateItemPicture builds an adapter over an empty URL list.
		if (RadioactiveApp.shared != null) {

			viewTemp = findViewById(RadioactiveApp.shared.getViewIdForName("program_gallery"));
			if (viewTemp instanceof Gallery) {
				this.imgs = (Gallery) viewTemp;
				this.imgs.setOnItemSelectedListener(this);
			} else {
				this.imgs = null;
			}

			viewTemp = findViewById(RadioactiveApp.shared.getViewIdForName("photo__layout"));
			if (viewTemp instanceof ImageView) {
				this.img_bg = (ImageView) viewTemp;
			} else {
				this.img_bg = null;
			}

			viewTemp = findViewById(RadioactiveApp.shared.getViewIdForName("program__lbl_title"));
			if (viewTemp instanceof TextView) {
				this.header = (TextView) viewTemp;
				// selectedItem must be a valid index into items, or items.get throws before the
				// controller is built.
				this.header.setText(StringUtils.EmptyIfNull(items.get(selectedItem).id));
			} else {
				this.header = null;
			}

			viewTemp = findViewById(RadioactiveApp.shared.getViewIdForName("program__lbl_subtitle"));
			if (viewTemp instanceof TextView) {
				this.subTitle = (TextView) viewTemp;
				this.subTitle.setText(StringUtils.EmptyIfNull(items.get(selectedItem).subtitle));
			} else {
				this.subTitle = null;
			}
			
			viewTemp = findViewById(RadioactiveApp.shared.getViewIdForName("program__txt_description"));
			if (viewTemp instanceof TextView) {
				this.description = (TextView) viewTemp;
				this.description.setText(StringUtils.EmptyIfNull(items.get(selectedItem).description));
			} else {
				this.description = null;
			}

		} else {
			this.imgs = null;
			this.img_bg = null;
			this.header = null;
			this.subTitle = null;
			this.description = null;
		}

		// Registration is what delivers RadioactiveService__onFileDownloadOperationCompleted,
		// which redraws logos as they arrive.
		mainActivity.service.registerListener(this);

		this.initViewImages();

		// This runs after initViewImages, so updateItemPicture has already set the adapter and the
		// gallery, if the layout has one, has entries to select.
		if (this.imgs != null) this.imgs.setSelection(selectedItem);
	}

	@Override
	public void initViewImages() {
		super.initViewImages();
		if (header != null) mainActivity.themesManager.themeTextLabel(header,
				"program_lbl_title");
		if (subTitle != null) mainActivity.themesManager.themeTextLabel(subTitle,
				"program_lbl_subtitle");
		if (description != null) mainActivity.themesManager.themeTextLabel(description,
				"program_txt_description");

		updateItemPicture();
	}

	@Override
	public void setBackgroudDrawable(final Drawable image) {
		// With a dedicated background ImageView, a null image hides that view instead of clearing
		// it. Without one, the drawable goes on the controller's root view.
		if (img_bg != null) {
			if (image != null) {
				img_bg.setImageDrawable(image);
			} else {
				img_bg.setVisibility(View.GONE);
			}
		} else {
			controllerView.setBackgroundDrawable(image);
		}
	}

	/**
	 * Rebuilds imgUrls from each item's url_logo, but only when a gallery exists. The first call
	 * creates the adapter and attaches it to the gallery; later calls pass the refreshed list to
	 * the existing adapter.
	 */
	public void updateItemPicture() {
		imgUrls.clear();
		// get data set

		if (imgs != null) {

			for (final ProgramItem curItem : items) {
				imgUrls.add(curItem.url_logo);
			}
		}
		// send to adapter
		if (adapter == null) {
			this.adapter = new PhotosViewAdapter(mainActivity, imgUrls);
			if (imgs != null) imgs.setAdapter(this.adapter);
		} else {
			this.adapter.onDataSetChanged(imgUrls);
		}
	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(
			final String fileUrl, final boolean bCompletedWithError) {

		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl,
				bCompletedWithError);

		// Only successful downloads of a URL in imgUrls trigger a redraw. contains scans the list
		// linearly.
		if (!bCompletedWithError && imgUrls.contains(fileUrl)) {
			adapter.onDataSetUpdated();
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes items directly, because gallery entries follow items order.
		if (header != null) {
			header.setText(StringUtils.EmptyIfNull(items.get(position).id));
		}
		if (subTitle != null) {
			subTitle.setText(StringUtils.EmptyIfNull(items.get(position).subtitle));
		}
		if (description != null) {
			description.setText(StringUtils.EmptyIfNull(items.get(position).description));
		}

	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Blanks all three labels rather than keeping the last selection's text.
		if (header != null) {
			header.setText("");
		}
		if (subTitle != null) {
			subTitle.setText("");
		}
		if (description != null) {
			description.setText("");
		}

	}

}
