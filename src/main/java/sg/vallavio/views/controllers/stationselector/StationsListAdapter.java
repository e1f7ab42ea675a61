/*
 * Binds a list of StationItem objects to ListView rows, inflating the row layout by resource name
 * and caching its child views in a ViewHolder stored as the row tag. Each bind prefers a cached
 * image file for the station over its own drawable, and disables the image until the station is
 * ready. It also clears the divider on the last row and starts marquee scrolling on labels. The
 * list is held by reference, so the controller changes items in place and calls onDataSetUpdated
 * to redraw.
 */
package sg.vallavio.views.controllers.stationselector;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;

public class StationsListAdapter extends BaseAdapter{
	/**
	 * Any of these stays null if the row layout lacks that id or the view has another type;
	 * getView then skips that part of the bind.
	 */
	static class ViewHolder{
		ImageView img_station;
		ImageView img_divider;
		TextView lbl_stationTitle;
		TextView lbl_stationSubTitle;
	}
	
	private final Context context;
	private final List<StationItem> stationItems;
	
	public StationsListAdapter(Context _context, List<StationItem> _stationItems){
		super();
		this.context = _context;
		this.stationItems = _stationItems;
	}
	
	@Override
	public int getCount() {
		return stationItems.size();
	}

	@Override
	public Object getItem(int position) {
		return stationItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Row ids are plain positions, so they do not follow an item when the list is replaced.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		StationItem stationItem = stationItems.get(position);
		if (convertView == null) {
			LayoutInflater mInflater = LayoutInflater.from(context);
			convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("stations_item"), null);

			holder = new ViewHolder();
			
			View stationImageView = convertView.findViewById( RadioactiveApp.shared.getViewIdForName("stations__img_select") );
			if ( stationImageView instanceof ImageView){
				holder.img_station = (ImageView) stationImageView;
			}			
			View dividerImageView = convertView.findViewById( RadioactiveApp.shared.getViewIdForName("stations__img_divider") );
			if ( dividerImageView instanceof ImageView){
				holder.img_divider = (ImageView) dividerImageView;
			}			
			View titleView = convertView.findViewById( RadioactiveApp.shared.getViewIdForName("stations__lbl_title") );
			if ( titleView instanceof TextView){
				holder.lbl_stationTitle = (TextView) titleView;
			}
			View subTitleView = convertView.findViewById( RadioactiveApp.shared.getViewIdForName("stations__lbl_subTitle") );
			if ( subTitleView instanceof TextView){
				holder.lbl_stationSubTitle= (TextView) subTitleView;
			}				
			
			// Storing the holder lets a recycled row (convertView not null) skip all four id
			// lookups.
			convertView.setTag( holder );
		}else{
			holder = (ViewHolder)convertView.getTag();
		}									
		
		if (holder.img_station != null){				
			// try fresh if it's dynamic
			String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(stationItem.getImageUrl());
			Drawable img = RadioactiveCacheManager.GetFileDrawable(fileName, true);
			
			if (img != null){
				holder.img_station.setImageDrawable(img);
			}else{
				holder.img_station.setImageDrawable(stationItem.getStationImage());	
			}
			holder.img_station.setEnabled(stationItem.getIsReady());
		}
		
		if (holder.img_divider != null){
			// With three items lastIndex is 2, so rows 0 and 1 get the divider and row 2 is
			// cleared. Clearing is needed because a recycled row may still hold a divider from
			// earlier.
			int lastIndex = stationItems.size()-1;
			if (position < lastIndex){
				holder.img_divider.setImageDrawable(stationItem.getDividerImage());
			}else{
				holder.img_divider.setImageDrawable(null);
			}			
		}
		
		if (holder.lbl_stationTitle != null){
			holder.lbl_stationTitle.setText(stationItem.getName());
			// A marquee TextView only scrolls while selected, so selection is set just for labels
			// whose layout asks for marquee ellipsizing.
			if (holder.lbl_stationTitle.getEllipsize() == TextUtils.TruncateAt.MARQUEE){
				holder.lbl_stationTitle.setSelected(true);
			}			
		}
		
		if (holder.lbl_stationSubTitle != null){
			holder.lbl_stationSubTitle.setText(stationItem.getDesc());
			if (holder.lbl_stationSubTitle.getEllipsize() == TextUtils.TruncateAt.MARQUEE){
				holder.lbl_stationSubTitle.setSelected(true);
			}
			
		}		


		return convertView;
	}

	
	public StationItem getSelectedItem(int pos){
		return stationItems.get(pos);
	}
	
	public synchronized void onDataSetUpdated(){
		notifyDataSetChanged();
	}
}
