/*
 * Detail screen for one EventItem, showing its subtitle, description and poster banner inside
 * themed frame and background images. The constructor looks up each optional view, applies the
 * theme and shows the poster if it is already cached. It then registers with the service and asks
 * it to download the poster. When that download completes without error, the service callback
 * reloads the banner from the cache.
 */
package sg.vallavio.views.controllers.event;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class EventViewController extends TitleViewController {
	
	public final ImageView img_banner;
	public final ImageView img_frame;	
	public final ImageView img_bg;
	
	public final TextView txt_subtitle;
	public final TextView txt_description;
	
	public final EventItem item;
	
	public EventViewController(RadioactiveActivity activity, View controllerView, IRadioactiveViewListener _listener, TitleBar _title, EventItem _item) {
		super(activity, controllerView, _listener, false, _title);
		
		item = _item;
		
		// Every view field is final, so both branches assign all five. With no shared app instance
		// all of them stay null, and later steps skip them.
		if (RadioactiveApp.shared != null) {
			
			View view_ref = findViewById(RadioactiveApp.shared.getViewIdForName("event__img_frame"));
			if (view_ref instanceof ImageView)
				img_frame = (ImageView)view_ref;
			else
				img_frame = null;
			
			view_ref = findViewById(RadioactiveApp.shared.getViewIdForName("event__img_banner"));
			if (view_ref instanceof ImageView)
				img_banner = (ImageView)view_ref;
			else
				img_banner = null;
			
			view_ref = findViewById(RadioactiveApp.shared.getViewIdForName("event__img_bg"));
			if (view_ref instanceof ImageView)
				img_bg = (ImageView)view_ref;
			else
				img_bg = null;
			
			view_ref = findViewById(RadioactiveApp.shared.getViewIdForName("event__lbl_subtitle"));
			if (view_ref instanceof TextView) {
				txt_subtitle = (TextView)view_ref;
				txt_subtitle.setText((StringUtils.IsNullOrEmpty(_item.subtitle))?"":_item.subtitle); 									
			} else 
				txt_subtitle = null;
			
			view_ref = findViewById(RadioactiveApp.shared.getViewIdForName("event__txt_extra_info"));
			if (view_ref instanceof TextView) {
				txt_description = (TextView)view_ref;
				txt_description.setText((StringUtils.IsNullOrEmpty(_item.description))?"":_item.description);
			} else {
				txt_description = null;
			}
			
		} else {
			img_banner = null;
			img_frame = null;
			img_bg = null;
			
			txt_subtitle = null;
			
			txt_description = null;
		}

		// initViewImages puts the default banner in place first, so updateItemPicture can then
		// replace it with a cached poster when one exists.
		this.initViewImages();
		this.updateItemPicture();
		// The listener is registered before the download is requested, so the completion callback
		// can refresh the banner.
		mainActivity.service.registerListener(this);		
		mainActivity.service.doDownloadAndStoreToCache(_item.url_poster, true);
	}

	@Override
	public void initViewImages() {
		super.initViewImages();

		if (this.img_banner != null) {
			this.img_banner.setImageDrawable(mainActivity.themesManager.getImageDrawable("event__img_default"));
		}
		
		if (this.txt_description != null) {
			int el_scr_id = RadioactiveApp.shared.getViewIdForName("event__scr_extra_info");
			// The scroll container behind the description is themed only when its view id resolves
			// to a positive value.
			if (el_scr_id > 0) {
				findViewById(el_scr_id).setBackgroundDrawable(mainActivity.themesManager.getImageDrawable("event__info_bg"));
			}
		}
		
		if (this.img_frame != null) {
			this.img_frame.setImageDrawable(mainActivity.themesManager.getImageDrawable("event__frame"));
		}
	}
	
	@Override
	public void setBackgroudDrawable(Drawable image) {
		if (img_bg != null) {
			
			if (image != null) {
				img_bg.setImageDrawable(image);	
			} else {
				// A null image hides the background view; layouts without that view defer to the
				// superclass.
				img_bg.setVisibility(View.GONE);
			}
			
		} else {
			super.setBackgroudDrawable(image);
		}
	}
	
	public void updateItemPicture() {
		Drawable d = RadioactiveCacheManager.GetFileDrawable(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(this.item.url_poster),true); 
		
		// If the poster is not cached yet, the banner keeps its current image until the download
		// callback calls this method again.
		if (d != null && img_banner != null) {
			img_banner.setImageDrawable(d);
		}
	}
	
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl, bCompletedWithError);
		
		if (!bCompletedWithError) {
			if (fileUrl.equals(item.url_poster)) {
				updateItemPicture();
			}
		}
		
	}	
	
	

}
