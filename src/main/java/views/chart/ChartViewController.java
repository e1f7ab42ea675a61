/*
 * Runs a title-bar screen that lists chart songs from the "charts" array in the app config.
 * Construction shows a loading view, adds an empty list footer, wires row taps to open a song info
 * view, registers with the service and fills the list. updateChart builds a new adapter, queues
 * the cover downloads and removes the loading view. When a download completes, the rows are
 * redrawn if that URL belongs to a chart cover, so cached art replaces the default thumbnail.
 */
package views.chart;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.selsadex.R;

import org.json.JSONArray;
import org.json.JSONException;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.views.controllers.common.LoadingViewController;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

import views.song.XSongInfoViewController;

public class ChartViewController extends TitleViewController
{
	/**
	 * Non-null only until the first updateChart call, which deflates the view and clears this
	 * field.
	 */
	protected LoadingViewController view_loading = null;
	protected final ListView list_chartItem;
	protected final TextView lbl_empty;
	protected ImageView img_bg;


	public ChartViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title)
	{
		super(activity, _controllerView, _listener, false, _title);

		LayoutInflater inflater = LayoutInflater.from(mainActivity);
		view_loading = new LoadingViewController(
				mainActivity,
				inflater.inflate(R.layout.common_loading, ((ViewGroup) findViewById(R.id.chart__loading))),
				this,
				true);
		view_loading.setVisibility(View.VISIBLE);

		this.list_chartItem = (ListView) findViewById(R.id.chart_items);

		// The footer takes the list position after the last item, which is why the click handler
		// checks the position against the item count.
		this.list_chartItem.addFooterView
				(View.inflate(activity, R.layout.common_list_emptyfooter, null));

		this.list_chartItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// Once a footer is added, ListView wraps the adapter in a WrapperListAdapter, so
				// it must be unwrapped to reach ChartListAdapter.
				ChartListAdapter adapter =
						(ChartListAdapter) ((WrapperListAdapter) ChartViewController.this.list_chartItem
								.getAdapter()).getWrappedAdapter();
				// The empty footer (pos == getCount()) has no entry
				if (pos >= adapter.getCount())
					return;
				ChartItem selectedItem = adapter.getSelectedItem(pos);
				// Copies the tapped item's fields into the map that MusicMeta is built from for
				// the info view.
				Map<String, String> values = new HashMap<String, String>();
				values.put("id", selectedItem.id);
				values.put("artist", selectedItem.artist);
				values.put("title", selectedItem.title);
				values.put("cover-url", selectedItem.url_albumArt);
				values.put("clip-url", selectedItem.clipUrl);
				values.put("lyrics", selectedItem.lyrics);

				TitleBar viewTitle = new TitleBar("", "subcont_hdr_songinfo", "", "",
						TitleBar.DISPLAY_IMAGE_FROM_RES, TitleBar.BUTTON_FUNC_NONE);
				// The info view also receives the current station and is pushed onto the main
				// view's stack with STACK_ADD, above this list.
				RadioactiveViewController view_info =
						new XSongInfoViewController(ChartViewController.this.mainActivity,
								LayoutInflater.from(ChartViewController.this.mainActivity)
										.inflate(R.layout.info, null),
								ChartViewController.this, false, viewTitle,
								ChartViewController.this.mainActivity.audioState.getCurrentStation(),
								new MusicMeta(values), false);

				ChartViewController.this.mainActivity.view_main
						.showView(view_info, MainViewController.ShowType.STACK_ADD);
			}
		});

		// lbl_empty stays null when the layout has no TextView with this id; every later use
		// checks for that.
		View emptyView = findViewById(R.id.chart__lbl_empty);
		if (emptyView instanceof TextView)
			lbl_empty = (TextView) emptyView;
		else
			lbl_empty = null;

		// Registering is what routes the service's download-completed callbacks to this
		// controller.
		mainActivity.service.registerListener(this);

		initViewImages();

		try
		{
			// If the config has no "charts" array, the exception is only printed, and the list
			// keeps no adapter while the loading view stays up.
			updateChart(RadioactivePrefs.shared().config.getJSONArray("charts"));
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void initViewImages()
	{
		super.initViewImages();
		mainActivity.themesManager.themeTextLabel((TextView) findViewById(R.id.txt_banner), "chart_txt_banner");
		if (lbl_empty != null)
		{
			mainActivity.themesManager.themeTextLabel(lbl_empty, "chart_lbl_empty");
		}
	}

	@Override
	public void setBackgroudDrawable(Drawable image)
	{
		// A set image shows the background view and a null image hides it; with no background
		// view, the base class handles it.
		if (this.img_bg != null)
		{
			if (image != null)
			{
				this.img_bg.setImageDrawable(image);
				this.img_bg.setVisibility(View.VISIBLE);
			}
			else
			{
				this.img_bg.setVisibility(View.GONE);
			}
		}
		else
		{
			super.setBackgroudDrawable(image);
		}
	}

	/**
	 * Holds the cover URLs from the most recent updateChart; it is replaced on each call, so
	 * callbacks for older charts are ignored.
	 */
	protected HashSet<String> chartsAlbumArtDownloadingUrls;

	public void updateChart(JSONArray chartsJson)
	{
		List<ChartItem> chartItems = ChartItem.LoadFromJSON(chartsJson);
		this.chartsAlbumArtDownloadingUrls = new HashSet<String>();
		// Each cover is queued for download into the cache; duplicate URLs collapse to one entry
		// in the set.
		for (ChartItem item : chartItems)
		{
			this.chartsAlbumArtDownloadingUrls.add(item.url_albumArt);
			mainActivity.service.doDownloadAndStoreToCache(item.url_albumArt, true);
		}
		ChartItem[] items = chartItems.toArray(new ChartItem[0]);
		if (lbl_empty != null)
		{
			if (items.length == 0)
			{
				lbl_empty.setVisibility(View.VISIBLE);
			}
			else
			{
				lbl_empty.setVisibility(View.GONE);
			}
		}

		// Each update builds a new adapter over the new array instead of changing the old one.
		ChartListAdapter chartListAdapter =
				new ChartListAdapter(mainActivity, items, R.drawable.common__nocover);
		this.list_chartItem.setAdapter(chartListAdapter);
		chartListAdapter.onDataSetUpdated();
		this.list_chartItem.invalidateViews();

		if (view_loading != null)
		{
			view_loading.deflate();
			view_loading = null;
		}

	}

	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError)
	{
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		// Only a successful download of a current chart cover triggers a redraw; invalidateViews
		// makes getView run again so the cached image replaces the default.
		if (!bCompletedWithError
				&& chartsAlbumArtDownloadingUrls != null
				&& chartsAlbumArtDownloadingUrls.contains(fileUrl))
		{
			this.list_chartItem.invalidateViews();
		}
	}
}
