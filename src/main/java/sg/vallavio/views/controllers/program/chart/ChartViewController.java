/*
 * Shows one chart group: a header with the group's logo, subtitle and description, and a list of
 * ranked chart entries below it. The constructor looks up optional views by name through
 * RadioactiveApp.shared, fills them, and binds an adapter over the group's items. A row whose
 * thumbnail is not in the cache shows a placeholder, asks the service to download the image and
 * records the URL. The controller registers as a service listener, so a finished download of the
 * logo or of a recorded thumbnail redraws the header or the list. Tapping the description or the
 * flipper moves the flipper to its next child.
 */
package sg.vallavio.views.controllers.program.chart;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.HashSet;
import java.util.List;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class ChartViewController extends TitleViewController {
	private final ViewFlipper flipper_showframe;
	private final ImageView showframe, showImg,img_bg;
	private final TextView subtitle;
	private final TextView description;
	private final ChartGroup item ;
	protected final LayoutInflater mInflater ;
	HashSet<String> urls_thumbnail;
	final List<ChartInfo> chart;
	final ListView chart_list;
	public ChartViewController(ChartViewControllerArguments args){
		// Unpacks the argument bundle into the main constructor; the bundle's chart group supplies
		// the subtitle, description, logo URL and row list.
		this(args.getMainActivity(), args.getControllerView(), args.getRadioactiveViewListener(), args.getTitleBar(), args.getChartGroup());
	}
	public ChartViewController(final RadioactiveActivity activity, final View _controllerView, final IRadioactiveViewListener _listener, final TitleBar _title, final ChartGroup _item){
		super(activity, _controllerView, _listener, false, _title);
		item = _item;
		// Each view is optional. It is kept only when its name resolves to a view of the expected
		// class; otherwise the final field is set to null, and later dereferences in this class
		// test the field first.
		if (RadioactiveApp.shared != null){
			final View frameView = findViewById(RadioactiveApp.shared.getViewIdForName("program__img_frame"));
			if (frameView instanceof ImageView)
				showframe = (ImageView)frameView;
			else
				showframe = null;
			final View bannerView = findViewById(RadioactiveApp.shared.getViewIdForName("program__img_banner"));
			if (bannerView instanceof ImageView)
				showImg = (ImageView)bannerView;
			else
				showImg = null;
			final View bgView = findViewById(RadioactiveApp.shared.getViewIdForName("program__img_bg"));
			if (bgView instanceof ImageView)
				img_bg = (ImageView)bgView;
			else
				img_bg = null;
			final View subtitleView = findViewById(RadioactiveApp.shared.getViewIdForName("program__lbl_subtitle"));
			if (subtitleView instanceof TextView){
				subtitle = (TextView)subtitleView;
				// A null or empty subtitle becomes an empty string, so the label is cleared rather
				// than keeping its layout text.
				subtitle.setText(StringUtils.IsNullOrEmpty(_item.subtitle) ? "" : _item.subtitle);
			} else
				subtitle = null;
			final View descriptionView = findViewById(RadioactiveApp.shared.getViewIdForName("program__txt_description"));
			if (descriptionView instanceof TextView){
				description = (TextView)descriptionView;
				description.setText(StringUtils.IsNullOrEmpty(_item.description) ? "" : _item.description);
			} else
				description = null;
			final View flipperView = findViewById(RadioactiveApp.shared.getViewIdForName("program__flipper_showframe"));
			if (flipperView instanceof ViewFlipper){
				flipper_showframe = (ViewFlipper)flipperView;
			} else
				flipper_showframe = null;
		} else {
			// Without the shared app no view ids can be resolved, so all optional views stay null;
			// Java still requires every final field to be assigned on this path.
			showframe = null;
			showImg = null;
			img_bg = null;
			description = null;
			subtitle = null;
			flipper_showframe = null;
		}
		initViewImages();
		updateItemPicture();
		mInflater = LayoutInflater.from(mainActivity);
		// Holds every thumbnail URL a row has asked to download, so the download callback can tell
		// which completions concern this list. Repeated binds of the same row collapse into one
		// entry, and entries are never removed.
		urls_thumbnail =new HashSet<String>();
		chart = _item.items;
		chart_list = (ListView)findViewById(RadioactiveApp.shared.getViewIdForName("chart_list"));
		// Each getView call inflates a new row and ignores convertView, so every bind repeats the
		// cache lookup and, on a miss, the download request.
		chart_list.setAdapter(new BaseAdapter(){
			// Captured when the adapter is created; the same service object receives
			// registerListener at the end of the constructor.
			RadioactiveServiceConnection serviceConnection = mainActivity.service;
			@Override
			public View getView(int position, final View convertView, final ViewGroup parent) {
				View resultView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("chart_list_item"), null);
				ImageView imgView = (ImageView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("img"));
				ChartInfo chartItemInfo = chart.get(position);
				Drawable img = null;
				// The cached file name is tried first. If it is empty or the cache has no
				// drawable, the remote URL is recorded and a download requested, and the
				// placeholder shows until the completion callback refreshes the list.
				if(!StringUtils.IsNullOrEmpty(chartItemInfo.url_thumbnailFilename)){
					img = RadioactiveCacheManager.GetFileDrawable(chartItemInfo.url_thumbnailFilename, true);
				}
				if(img==null){
					String thumbnailUrl = chartItemInfo.url_thumbnail;
					urls_thumbnail.add(thumbnailUrl);
	                serviceConnection.doDownloadAndStoreToCache(thumbnailUrl, true);
	                imgView.setImageDrawable(mainActivity.themesManager.getImageDrawable("program__gallery_nophoto"));
				}else{
					imgView.setImageDrawable(img);
				}
				((TextView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("title"))).setText(chartItemInfo.title);
				((TextView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("artist"))).setText(chartItemInfo.artist);
				((TextView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("rank"))).setText("#"+chartItemInfo.position);
				// A value of 0 leaves the vote icon as the layout defines it. Because 0 is
				// excluded, the >= test sends any positive value to the up icon and any negative
				// value to the down icon: previous 3 gives chart_ico_voteup, -2 gives
				// chart_ico_votedwn.
				if(chartItemInfo.previous!=0){
					String s = (chartItemInfo.previous>=0) ? "chart_ico_voteup" : "chart_ico_votedwn";
					((ImageView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("img_vote_ico"))).setImageDrawable(mainActivity.themesManager.getImageDrawable(s));
				}
				return resultView;
			}
			@Override
			public long getItemId(int position) {
				// Row ids are positions, so an id follows the slot, not the entry.
				return position;
			}
			@Override
			public Object getItem(int position) {
				chart.get(position);
				return null;
			}
			@Override
			public int getCount() {
				// Reads the shared list each time, so notifyDataSetChanged picks up its current
				// size.
				return chart.size();
			}
		});
		setOnClickListener(description, flipper_showframe);
		// Registration comes after chart_list is assigned, and the download callback dereferences
		// that field.
		mainActivity.service.registerListener(this);
	}
	@Override
	public void setBackgroudDrawable(final Drawable image){
		// When a dedicated background view exists, a null image hides it instead of clearing it.
		// Without one, the base class handles the image.
		if (img_bg != null){
			if (image != null){
				img_bg.setImageDrawable(image);
			} else {
				img_bg.setVisibility(View.GONE);
			}
		} else
			super.setBackgroudDrawable(image);
	}
	@Override
	public void initViewImages(){
		// Runs from the constructor before chart_list is assigned, so the list background is set
		// through a fresh findViewById rather than the field.
		super.initViewImages();
		((ListView)findViewById(RadioactiveApp.shared.getViewIdForName("chart_list"))).setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("extra_info_bg"));
		if (showframe != null)
			showframe.setImageDrawable(mainActivity.themesManager.getImageDrawable("chart__frame"));
		updateItemPicture();
	}
	@Override
	public void onClick(final View v){
		super.onClick(v);
		// Either tap target advances the flipper; ViewFlipper wraps from the last child back to
		// the first.
		if((v == flipper_showframe || v == description) && flipper_showframe != null)
			flipper_showframe.showNext();
	}
	public void updateItemPicture(){
		// The logo URL is mapped to its cache file name. A null drawable, meaning the file is not
		// cached, shows the default program image until the download callback calls this method
		// again.
		final Drawable d =  RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.url_logo),true);
		if (showImg != null){
			if (d != null){
				showImg.setImageDrawable(d);
			} else {
				showImg.setImageDrawable(mainActivity.themesManager.getImageDrawable("program__img_default"));
			}
		}
	}
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		// A successful download of this group's logo URL refreshes the picture, one of a row
		// thumbnail redraws the rows.
		if (!bCompletedWithError && fileUrl.equals(item.url_logo) ){
			updateItemPicture();
		}
		// One URL can match both the logo and a thumbnail, and then both refresh.
		if (!bCompletedWithError && urls_thumbnail.contains(fileUrl))
			((BaseAdapter)chart_list.getAdapter()).notifyDataSetChanged();
	}
}
