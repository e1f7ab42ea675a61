/*
 * Shows one ProgramItem. The constructor looks up the title, subtitle, description, extra-info,
 * banner and frame views by resource name and fills their text. For gallery or chart templates it
 * also wires a ListView adapter over the item's extras list. Thumbnails and the program logo are
 * read from the file cache, and a missing thumbnail triggers a download through the activity's
 * service, with its URL remembered in urls_thumbnail. Because the constructor registers this
 * controller with the service, the download callback can later refresh the banner or make the
 * matching adapter redraw. Tapping the description or the flipper advances the flipper.
 */
package sg.vallavio.views.controllers.program;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.gallery.GalleryItem;
import sg.vallavio.views.controllers.program.chart.ChartInfo;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class ProgramViewController extends TitleViewController {

/**
 * Optional banner from the arguments. initViewImages falls back to a theme default when it is
 * null.
 */
private final Drawable banner;
private final ProgramItem item;

private final ImageView showframe;
private final ImageView showImg;
private final ImageView img_bg;
private final TextView header;
private final TextView subtitle;
private final TextView description;
private final TextView extra_info;
private final ViewFlipper flipper_showframe;
public final LayoutInflater mInflater;

/**
 * Thumbnail URLs whose download either adapter requested. The download callback refreshes a list
 * only for URLs in this set.
 */
HashSet<String> urls_thumbnail;

/**
 * Set only for a Gallery item with non-null extras, and chart below only for a Chart item. Both
 * are the item's own extras list, cast and not copied.
 */
final List<GalleryItem> gallery;
final ListView gallery_list;

final List<ChartInfo> chart;
final ListView chart_list;

public ProgramViewController(ProgramViewControllerArguments args) {
	this(args.getMainActivity(),args.getControllerView(),args.getRadioactiveViewListener(),args.getTitleBar(),args.getProgramBanner(),args.getProgramItem());
}

public ProgramViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener, TitleBar _title, Drawable _banner, ProgramItem _item) {
	super(activity,_controllerView,_listener,false,_title);
	banner=_banner;
	item=_item;
	this.mInflater = LayoutInflater.from(mainActivity);

	//RETRIEVE UI ELEMENTS
	if(RadioactiveApp.shared!=null) {
		View viewImg = findViewById(RadioactiveApp.shared.getViewIdForName("program__img_frame"));
		// Each lookup is type-checked, so a layout that lacks the view, or has another widget
		// under that name, leaves the field null instead of failing.
		if(viewImg instanceof ImageView) showframe = (ImageView)viewImg; else showframe = null;
		
		viewImg = findViewById(RadioactiveApp.shared.getViewIdForName("program__img_banner"));
		if(viewImg instanceof ImageView) showImg = (ImageView)viewImg; else showImg = null;
		
		viewImg = findViewById(RadioactiveApp.shared.getViewIdForName("program__img_bg"));
		if(viewImg instanceof ImageView) img_bg = (ImageView)viewImg; else img_bg = null;
		
		View viewTxt = findViewById(RadioactiveApp.shared.getViewIdForName("program__lbl_title"));
		if(viewTxt instanceof TextView) { header = (TextView)viewTxt; header.setText(StringUtils.IsNullOrEmpty(_item.id)?"":_item.id); } else header = null;
		
		viewTxt = findViewById(RadioactiveApp.shared.getViewIdForName("program__lbl_subtitle"));
		if(viewTxt instanceof TextView) { subtitle = (TextView)viewTxt; subtitle.setText(StringUtils.IsNullOrEmpty(_item.subtitle)?"":_item.subtitle); } else subtitle = null;
		
		viewTxt = findViewById(RadioactiveApp.shared.getViewIdForName("program__txt_description"));
		if(viewTxt instanceof TextView) { description = (TextView)viewTxt; description.setText(StringUtils.IsNullOrEmpty(_item.description)?"":_item.description); } else description = null;
		
		// For Chart items extra_info stays null, which also skips its scroll background and
		// theming in initViewImages.
		if(_item.template != ProgramItem.Template.Chart) {
			viewTxt = findViewById(RadioactiveApp.shared.getViewIdForName("program__txt_extra_info"));
			if(viewTxt instanceof TextView) { extra_info = (TextView)viewTxt; extra_info.setText(StringUtils.IsNullOrEmpty(_item.extra_info)?"":_item.extra_info); } else extra_info = null;
		}
		else extra_info = null;
		
		flipper_showframe = (ViewFlipper) findViewById(RadioactiveApp.shared.getViewIdForName("program__flipper_showframe"));
		
		//SETUP FLIP ON CLICK
		setOnClickListener(description,flipper_showframe);
		
		//GALLERY
		urls_thumbnail = new HashSet<String>();
		if(_item.template == ProgramItem.Template.Gallery && _item.extras!=null) {
			gallery = (List<GalleryItem>) _item.extras;
			gallery_list = (ListView)findViewById(RadioactiveApp.shared.getViewIdForName("program__gallery_list")); 
			gallery_list.setAdapter(new BaseAdapter() {
				RadioactiveServiceConnection serviceConnection = ProgramViewController.this.mainActivity.service;
				@Override public long getItemId(int position) { return position; }
				@Override public Object getItem(int position) { gallery.get(position); return null; }
				@Override public int getCount() { return gallery.size(); }
				
				@Override public View getView(int position, View convertView, ViewGroup parent) {
					//inflates item
					View resultView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("program__gallerylist_item"), null);
					ImageView imgView = (ImageView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("img"));
					
					GalleryItem galleryItem = gallery.get(position);

					Drawable img = null;
					if(!StringUtils.IsNullOrEmpty(galleryItem.url_thumbnail))
					{
						String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(galleryItem.url_thumbnail);
						if(!StringUtils.IsNullOrEmpty(fileName)) img = RadioactiveCacheManager.GetFileDrawable(fileName,true);
					}
					// With no cached file, the thumbnail download is requested and its URL
					// recorded so the completed download can redraw this row. Until then a
					// placeholder is shown: the no-video image for videos and the no-photo image
					// otherwise.
					if(img == null) {
						serviceConnection.doDownloadAndStoreToCache(galleryItem.url_thumbnail,true);
						urls_thumbnail.add(galleryItem.url_thumbnail);
						String s = (galleryItem.type==GalleryItem.Type.video) ? "program__gallery_novideo" : "program__gallery_nophoto";
						imgView.setImageDrawable(mainActivity.themesManager.getImageDrawable(s));
					}
					else imgView.setImageDrawable(img);
					return resultView;
				}
			});
			
			gallery_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
					GalleryItem galleryItem = gallery.get(pos);

					if(galleryItem!=null) {
						// Photos push a PhotoViewController onto the main view stack. Videos hand
						// url_media to whatever app handles ACTION_VIEW. Any other type does
						// nothing.
						if(galleryItem.type==GalleryItem.Type.photo) {
							mainActivity.view_main.showView(getSelectedView(pos),MainViewController.ShowType.STACK_ADD);
						}
						else if(galleryItem.type==GalleryItem.Type.video)
							mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(galleryItem.url_media)));	
					}
				}
			});
		}
		else { gallery = null; gallery_list = null; } 
		
		//CHART
		if(_item.template == ProgramItem.Template.Chart && _item.extras!=null) {
			chart = (List<ChartInfo>) _item.extras;
			// Same cache-or-download pattern as the gallery, with each row also showing title,
			// artist and a rank prefixed with '#'.
			chart_list = (ListView)findViewById(RadioactiveApp.shared.getViewIdForName("chart_list")); 
			chart_list.setAdapter(new BaseAdapter() {
				RadioactiveServiceConnection serviceConnection = ProgramViewController.this.mainActivity.service;
				@Override public long getItemId(int position) { return position; }
				@Override public Object getItem(int position) { chart.get(position); return null; }
				@Override public int getCount() { return chart.size(); }
				
				@Override public View getView(int position, View convertView, ViewGroup parent) {
					//inflates item
					View resultView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("chart_list_item"), null);
					ImageView imgView = (ImageView)resultView.findViewById(RadioactiveApp.shared.getViewIdForName("img"));
					
					ChartInfo chartItem = chart.get(position);
					Drawable img = null;
					if(!StringUtils.IsNullOrEmpty(chartItem.url_thumbnail))
					{
						String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(chartItem.url_thumbnail);
						if(!StringUtils.IsNullOrEmpty(fileName)) img = RadioactiveCacheManager.GetFileDrawable(fileName,true);
					}
					if(img == null) {
						serviceConnection.doDownloadAndStoreToCache(chartItem.url_thumbnail,true);
						urls_thumbnail.add(chartItem.url_thumbnail);
						imgView.setImageDrawable(mainActivity.themesManager.getImageDrawable("program__gallery_nophoto"));
					}
					else imgView.setImageDrawable(img);
					//sets title & artist
					((TextView)resultView.findViewById(RadioactiveApp.shared.getViewIdForName("title"))).setText(chartItem.title);
					((TextView)resultView.findViewById(RadioactiveApp.shared.getViewIdForName("artist"))).setText(chartItem.artist);

					((TextView)resultView.findViewById(RadioactiveApp.shared.getViewIdForName("rank"))).setText("#"+chartItem.position);
					
					//sets voting icon
					if(chartItem.previous!=0) {
						// A previous of zero keeps the layout's own vote icon. Because zero is
						// excluded, positive values get the up icon and negative values get the
						// down icon.
						String s = (chartItem.previous>=0) ? "chart_ico_voteup" : "chart_ico_votedwn";
						((ImageView) resultView.findViewById(RadioactiveApp.shared.getViewIdForName("img_vote_ico"))).setImageDrawable(mainActivity.themesManager.getImageDrawable(s));
					}
						
					return resultView;
				}
			});
		}
		else { chart = null; chart_list = null; }
	}
	else {
		// Same null state as a failed lookup, so every method below sees nulls and skips those
		// views.
		showframe = null;
		showImg = null; 
		img_bg = null; 
		header = null;
		subtitle = null;
		extra_info = null;
		description = null;
		flipper_showframe = null;
		gallery_list = null;
		gallery = null;
		chart_list = null;
		chart = null; 
	}
	
	// Theme images go first so the default banner is in place before updateItemPicture swaps in a
	// cached logo, if one exists.
	initViewImages();
	updateItemPicture();
	
	// Registration routes RadioactiveService__onFileDownloadOperationCompleted to this controller
	// for the thumbnail downloads the adapters request.
	mainActivity.service.registerListener(this);
}

@Override
public void initViewImages() {
	super.initViewImages();
	
	//SET UI IMAGES
	if(chart_list!=null)chart_list.setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("program__info_bg"));
	
	if(extra_info!=null) { //SETS BG ON THE EXTRA INFO SCROLL VIEW
		View v = findViewById(RadioactiveApp.shared.getViewIdForName("program__scr_extra_info"));
		if(v!=null)
			v.setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("program__info_bg"));
	}
	
	// A banner passed in the arguments wins over the theme default image.
	if(showImg!=null) 	if(banner!=null) showImg.setImageDrawable(banner); else showImg.setImageDrawable(mainActivity.themesManager.getImageDrawable("program__img_default"));
	if(showframe!=null) showframe.setImageDrawable(mainActivity.themesManager.getImageDrawable("program__frame"));
	
	//SET UI TEXT COLOR
	if(header != null) mainActivity.themesManager.themeTextLabel(header,"program_lbl_title");
	if(subtitle != null) mainActivity.themesManager.themeTextLabel(subtitle, "program_lbl_subtitle");
	if(description != null) mainActivity.themesManager.themeTextLabel(description,"program_txt_description");
	if(extra_info != null) mainActivity.themesManager.themeTextLabel(extra_info,"program_txt_extra_info");
}

@Override
public void setBackgroudDrawable(Drawable image) 
{
	// When this layout has its own background view, a null image hides that view. Without such a
	// view the title controller's own handling applies.
	if(img_bg!=null) if(image!=null) img_bg.setImageDrawable(image); else img_bg.setVisibility(View.GONE);
	else super.setBackgroudDrawable(image);
}

@Override
public void onClick(View v) {
	super.onClick(v);
	// Clicks on either the flipper or the description flip to the next frame, after super has
	// handled the click.
	if( (v == flipper_showframe || v == description) && flipper_showframe!=null) flipper_showframe.showNext();
}

@Override
public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
	super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);

	// Failed downloads change nothing, so placeholders stay until a later download succeeds.
	if(!bCompletedWithError) {
		// The logo URL and the thumbnail URLs are checked separately, so one URL can refresh both
		// the banner and a list.
		if(fileUrl.equals(item.url_logo))
			updateItemPicture();
		
		if(urls_thumbnail.contains(fileUrl)){
			// Notifying the adapter makes getView run again, and this time it finds the downloaded
			// thumbnail in the cache.
			if( item.template == ProgramItem.Template.Gallery) ((BaseAdapter)gallery_list.getAdapter()).notifyDataSetChanged();
			else if( item.template == ProgramItem.Template.Chart) ((BaseAdapter)chart_list.getAdapter()).notifyDataSetChanged();
		}
	}
}

public void updateItemPicture() {
	// Only a cached logo replaces the banner. When the file is absent, the current banner or the
	// default stays.
	Drawable d = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(item.url_logo),true);
	if(d!=null &&  showImg!=null) showImg.setImageDrawable(d);
}

RadioactiveViewController getSelectedView(int pos){
	// Opens the tapped gallery item in a newly inflated photo layout, passing this controller as
	// listener and the same title bar.
	return new PhotoViewController(mainActivity,LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("photo"), null),this,title,gallery.get(pos)); 
}

}
