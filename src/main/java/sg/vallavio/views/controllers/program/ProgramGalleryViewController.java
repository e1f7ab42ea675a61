/*
 * Builds a grid of program tiles from the "programs" array in the app config and opens a detail
 * controller for a tapped tile. onConfigUpdated rebuilds the shared prefs map of available
 * programs, the grid items and the parallel programItems list. It also queues downloads of each
 * program's logo, meta file and small logo, and only the small logos are tracked, so their
 * completion redraws the grid. getViewForItem picks a layout from the program's template and
 * returns either a swipeable ProgramsViewController over all programs or a single
 * ProgramViewController, depending on useGallery. The constructor finds the optional background,
 * banner and empty-label views, then applies the banner and the label theme.
 */
package sg.vallavio.views.controllers.program;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.grid.GridViewController;
import sg.vallavio.views.controllers.common.grid.GridViewItem;
import sg.vallavio.views.controllers.title.TitleBar;

/**
 * Grid view controller that shows the list of programs from the config.
 */
public class ProgramGalleryViewController extends GridViewController {

	// ----------------------------------------------------------------
	// Ivars
	// ----------------------------------------------------------------

	protected HashSet<String> programThumbnailDownloadingUrls = new HashSet<String>();
	/**
	 * Filled in the same order as items, one entry per tile, so a grid index is also an index
	 * here; the whole list is handed to ProgramsViewController.
	 */
	public final ArrayList<ProgramItem> programItems = new ArrayList<ProgramItem>();

	/**
	 * Applied to img_banner by initViewImages.
	 */
	protected Drawable banner;
	/**
	 * Handed to every detail controller built in getViewForItem; childBanner goes only to the
	 * single-program form.
	 */
	protected TitleBar childTitle;
	protected Drawable childBanner;

	protected final ImageView img_bg;
	protected final ImageView img_banner;
	protected final TextView lbl_empty;

	// ----------------------------------------------------------------

	private final boolean useGallery;

	// ----------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------

	public ProgramGalleryViewController(
			final RadioactiveActivity _activity, IRadioactiveViewListener _listener, TitleBar _title, Drawable _banner, TitleBar childTitle, Drawable childBanner, boolean useGallery) {
		// The parent receives the gallery and tile layout ids, the themed loading and default tile
		// images, an empty string and false.
		super(_activity, _listener, _title, RadioactiveApp.shared.getLayoutIdForName("program_gallery"), RadioactiveApp.shared.getLayoutIdForName("program_item"), _activity.themesManager.getImageDrawable("program__img_loading"), _activity.themesManager.getImageDrawable("program__img_default"), "", false);

		this.banner = _banner;
		this.childTitle = childTitle;
		this.childBanner = childBanner;

		// Registers for service events so that download-completed callbacks reach this controller.
		mainActivity.service.registerListener(this);
		
		// Set once; it decides the detail controller type in getViewForItem.
		this.useGallery = useGallery;

		// Each optional view stays null when it is absent or of another type, and every method
		// below checks for null before using it.
		if (RadioactiveApp.shared != null)
		{
			View _img_bg = this.findViewById(RadioactiveApp.shared.getViewIdForName("program_gallery__img_bg"));
			if (_img_bg instanceof ImageView)
				this.img_bg = (ImageView)_img_bg;
			else
				this.img_bg = null;
			
			View _img_banner = this.findViewById(RadioactiveApp.shared.getViewIdForName("program_gallery__img_banner"));
			if (_img_banner instanceof ImageView)
				this.img_banner = (ImageView)_img_banner;
			else
				this.img_banner = null;
			
			View _lbl_empty = this.findViewById(RadioactiveApp.shared.getViewIdForName("program_gallery__lbl_empty"));
			if (_lbl_empty instanceof TextView)
				this.lbl_empty = (TextView)_lbl_empty;
			else
				this.lbl_empty = null;
			
		}
		else
		{
			this.img_bg = null;
			this.img_banner = null;
			this.lbl_empty = null;
		}

		// Runs last so that the banner and label views found above are already set.
		this.initViewImages(); // Refresh the images when first loaded
	}

	/**
	 * Builds from an argument bag and always uses the single-program detail form, because
	 * useGallery is passed as false.
	 */
	public ProgramGalleryViewController(ProgramGalleryViewControllerArguments args) {
		this(
				args.getMainActivity(), 
				args.getRadioactiveViewListener(), 
				args.getTitleBar(), 
				args.getBanner(), 
				args.getChildTitleBar(), 
				args.getChildBanner(),
				false);
	}
	
	/**
	 * Same as the main constructor with useGallery false.
	 */
	@Deprecated
	public ProgramGalleryViewController(
			final RadioactiveActivity _activity,
			IRadioactiveViewListener _listener, TitleBar _title, Drawable _banner, TitleBar childTitle, Drawable childBanner) {
		this(_activity, _listener, _title, _banner, childTitle, childBanner, false);
	}

	@Override
	public void initViewImages()
	{
		super.initViewImages();
		
		if (this.img_banner != null)
			this.img_banner.setImageDrawable(this.banner);
		
		if (this.lbl_empty != null)
		{
			this.mainActivity.themesManager.themeTextLabel(this.lbl_empty, "program_gallery_lbl_empty");
		}
	}
	
	@Override
	protected RadioactiveViewController getViewForItem(GridViewItem item, int index) {
		// item.obj holds the ProgramItem stored for this tile by onConfigUpdated.
		ProgramItem programItem = (ProgramItem) item.obj;

		int layoutId = 0;
		
		// The Gallery template maps to "program_wmedia", Chart maps to "chart", and any other
		// template maps to "program".
		if(programItem.template == ProgramItem.Template.Gallery)
		{
			layoutId = RadioactiveApp.shared.getLayoutIdForName("program_wmedia");
		}
		else if(programItem.template == ProgramItem.Template.Chart)
		{
			layoutId = RadioactiveApp.shared.getLayoutIdForName("chart");
		}
		else
		{
			layoutId = RadioactiveApp.shared.getLayoutIdForName("program");
		}

		// With useGallery, the detail controller gets the whole list and the tapped index so the
		// user can move between programs; otherwise it gets only the tapped program plus the child
		// banner.
		return this.useGallery ? 
					new ProgramsViewController(
							mainActivity,
							LayoutInflater.from(mainActivity).inflate(layoutId, null),
							this,
							this.childTitle,
							this.programItems,
							index)
					:
					new ProgramViewController(
							mainActivity,
							LayoutInflater.from(mainActivity).inflate(layoutId, null),
							this,
							this.childTitle,
							this.childBanner,
							programItem);
		
	}

	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		super.onConfigUpdated(config, bFromCache);

		try {
			JSONArray json_programs = config.getJSONArray("programs");

			RadioactiveServiceConnection serviceConnection = mainActivity.service;

			RadioactivePrefs prefs = RadioactivePrefs.shared();

			// The prefs map, items, tracked URLs and programItems are cleared before refilling, so
			// an update replaces rather than merges; a missing "programs" array throws earlier and
			// is only logged, which keeps the previous grid.
			prefs.availablePrograms.clear();

			int numPrograms = json_programs.length();
			this.items.clear();
			
			this.programThumbnailDownloadingUrls.clear();
			
			this.programItems.clear();
			
			for (int i = 0; i < numPrograms; i++) {
				// A malformed entry is logged and skipped, and the remaining entries still load.
				try {
					ProgramItem programItem = ProgramItem
							.LoadFromJSON(json_programs.getJSONObject(i));

					if (programItem != null) {
						// Keyed by id, so a later program with the same id replaces the earlier
						// one in prefs while both still appear in the grid.
						prefs.availablePrograms.put(programItem.id,
								programItem);

						if (!StringUtils.IsNullOrEmpty(programItem.url_logo)) {
							serviceConnection.doDownloadAndStoreToCache(
									programItem.url_logo, true);
						}

						if (!StringUtils.IsNullOrEmpty(programItem.url_meta)) {
							serviceConnection.doDownloadAndStoreToCache(
									programItem.url_meta, true);
						}

						// Stays empty when no small logo is given, and the tile then carries an
						// empty image URL.
						String thumbnailUrl = "";
						if (!StringUtils.IsNullOrEmpty(programItem.url_logo_small))
						{
							thumbnailUrl = programItem.url_logo_small;
							
							// Only small-logo URLs are tracked; logo and meta downloads never
							// trigger a grid redraw here.
							this.programThumbnailDownloadingUrls.add(thumbnailUrl);
							
							serviceConnection.doDownloadAndStoreToCache(thumbnailUrl, true);
						}
						
						GridViewItem gridItem = new GridViewItem(
								programItem.id, thumbnailUrl, programItem);

						this.items.add(gridItem);
						
						programItems.add(programItem);
						
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// For example, a config with zero loadable programs leaves items empty and shows the
			// label, while one or more programs hide it.
			if (this.lbl_empty != null)
			{
				if (this.items.size() > 0)
					this.lbl_empty.setVisibility(View.GONE);
				else
					this.lbl_empty.setVisibility(View.VISIBLE);
			}
			
			// Notifies the grid only after items and programItems both hold the new list.
			this.onDataSetChanged();

		} catch (JSONException e1) {
			e1.printStackTrace();
		}
	}

	// ------------- Radioactive Service Connection Events --------------

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(
			String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(
				fileUrl, bCompletedWithError);

		if (!bCompletedWithError
				&& this.programThumbnailDownloadingUrls.contains(fileUrl)) {

			// Any tracked thumbnail that finishes redraws every visible tile so each re-reads its
			// image.
			this.view_grid.invalidateViews();

		}
	}
	
	// ------------- Background --------------

	@Override
	public void setBackgroudDrawable(Drawable image) {
		// With a background image view, it takes the drawable or is hidden for null; otherwise the
		// parent's handling applies.
		if (this.img_bg != null)
		{
			if (image != null)
				this.img_bg.setImageDrawable(image);
			else
				this.img_bg.setVisibility(View.GONE);
		}
		else
			super.setBackgroudDrawable(image);
	}
	
	
	
	/**
	 * Compares by id and returns the position of the first match, or -1 for a null item or no
	 * match; with programs A, B, C, an item carrying B's id gives 1.
	 */
	public int getProgramIndex(ProgramItem item)
	{
		if (item != null)
		{
			for (int i = 0; i < this.items.size(); i++)
			{
				ProgramItem curItem = this.programItems.get(i);
				
				if (curItem != null && curItem.id.equals(item.id))
				{
					return i;
				}
			}
			
			return -1;
		}
		else
		{
			return -1;
		}
		
		
	}
	
}
