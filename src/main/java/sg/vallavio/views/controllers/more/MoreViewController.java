/*
 * Controls the More screen. It shows a loading view, builds the menu list from the "more" object
 * of the app config, and on a tap pushes a web-content controller for the item's url onto the main
 * view stack. The constructor wires the views, registers itself as a listener with the activity's
 * service and applies the stored config at once. onConfigUpdated parses the sections and sets a
 * new adapter, removing the loading view on success and showing an error on it otherwise.
 */
package sg.vallavio.views.controllers.more;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;
import views.web.WebContentViewControllerArguments;
import sg.vallavio.views.factory.RadioactiveViewControllerFactory;

public class MoreViewController extends TitleViewController {
	/**
	 * Set to null once a menu has been built; the finally block in onConfigUpdated treats a
	 * non-null value as a failed load.
	 */
	protected LoadingViewController view_loading = null;
	protected final ListView list_menu;
	protected final ImageView img_title, img_banner;
	/**
	 * Given to each pushed web-content controller as its title bar.
	 */
	protected TitleBar childTitle;

	//==========================================================================

	public MoreViewController(MoreViewControllerArguments args) {
		// The auto-update flag held in the arguments is not read; the other constructor always
		// passes false to super.
		this(args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args.getTitleBar(), args.getChildTitleBar());
	}

	//==========================================================================

	public MoreViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, TitleBar _childTitle) {
		super(activity, _controllerView, _listener, false, _title);

		childTitle = _childTitle;

		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		view_loading = new LoadingViewController(mainActivity,
				inflater.inflate(RadioactiveApp.shared.getLayoutIdForName("common_loading"), (ViewGroup) findViewById(RadioactiveApp.shared.getViewIdForName("more__loading"))), this, true);

		// Both image views are optional and stay null when missing or of another type;
		// initViewImages checks for null.
		View imgTitleView = findViewById(RadioactiveApp.shared.getViewIdForName("more__img_title"));
		if (imgTitleView instanceof ImageView) {
			img_title = (ImageView) imgTitleView;
		} else {
			img_title = null;
		}

		View bannerView = findViewById(RadioactiveApp.shared.getViewIdForName("more__banner"));
		if (bannerView instanceof ImageView) {
			img_banner = (ImageView) bannerView;
		} else {
			img_banner = null;
		}

		// The menu list is required: if it is missing, the next line throws NullPointerException.
		list_menu = (ListView) findViewById(RadioactiveApp.shared.getViewIdForName("more__menu_options"));
		list_menu.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int pos, long id) {
				RadioactiveViewController viewController = null;

				MoreSectionListAdapter adapter = (MoreSectionListAdapter) list_menu.getAdapter();
				// Headers are disabled through isEnabled, so clicks only reach menu rows and item
				// is not null here.
				MoreMenuItem item = adapter.getSelectedItem(pos);

				viewController = RadioactiveViewControllerFactory.GetViewController(RadioactiveViewControllerFactory.ViewControllerType.WEBCONTENT, new WebContentViewControllerArguments(mainActivity, null, MoreViewController.this, false, MoreViewController.this.childTitle, item.getUrl(), ""));

				mainActivity.view_main.pushViewOnStack(viewController);

				// Reports the click with the new controller's view after that controller is on the
				// stack.
				View__viewClicked(MoreViewController.this, viewController.controllerView);
			}

		});

		mainActivity.service.registerListener(this);
		// Applies the stored config right away, flagged as from cache, so the list can be built
		// during construction.
		onConfigUpdated(RadioactivePrefs.shared().config, true);

		// Images are applied after the config has been processed.
		initViewImages();
	}

	//==========================================================================

	@Override
	public void initViewImages() {
		super.initViewImages();

		if (img_title != null) {
			img_title.setImageDrawable(mainActivity.themesManager.getImageDrawable(
					"maintitle_more"));
		}

		if (img_banner != null) {
			img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable(
					"station__logo"));
		}
	}

	//==========================================================================

	@Override
	public void onConfigUpdated(JSONObject config, boolean bFromCache) {
		super.onConfigUpdated(config, bFromCache);

		try {
			JSONObject json = config.optJSONObject("more");
			ArrayList<MoreSectionItem> sections = new ArrayList<MoreSectionItem>();

			// Returning early when "more" or "sections" is missing leaves view_loading set, so the
			// finally block shows the download error. After an earlier success, view_loading is
			// null and the previous adapter stays in place.
			if (json == null) {
				return;
			}

			JSONArray json_sections = json.optJSONArray("sections");

			if (json_sections == null) {
				return;
			}

			int numSections = json_sections.length();
			for (int i = 0; i < numSections; i++) {
				// Each section is parsed on its own, so a bad entry is skipped without losing the
				// others.
				try {
					MoreSectionItem section = MoreSectionItem.LoadFromJSON(json_sections.getJSONObject(i), mainActivity);

					if (section != null) {
						sections.add(section);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			MoreSectionItem[] sectionsArray = sections.toArray(new MoreSectionItem[0]);

			if (sectionsArray == null) {
				return;
			}

			// A new adapter replaces any old one. An empty "sections" array still counts as
			// success: the list shows nothing and the loading view is removed.
			list_menu.setAdapter(new MoreSectionListAdapter(mainActivity, sectionsArray));
			list_menu.setVisibility(ListView.VISIBLE);

			if (view_loading != null) {
				view_loading.deflate();
				view_loading = null;
			}
		} finally {
			// finally runs on every exit, including the early returns and exceptions. It shows the
			// error message only while the loading view still exists.
			if (view_loading != null) {
				view_loading.onErrorLoading(getString(RadioactiveApp.shared.getStringIdForName("Stations__errDownloadConfig")));
			}
		}
	}

	//==========================================================================

	public ListView getListView() {
		return list_menu;
	}

	//==========================================================================
}
