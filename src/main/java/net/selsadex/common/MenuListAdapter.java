/*
 * Feeds a list of MenuItem entries to an Android list view. Each row is inflated from the
 * "menu_item" layout only when no recycled view is passed in, and its image view is kept in a
 * ViewHolder tag so reuse skips the lookup. getView then sets or hides the row image from the
 * item's flag byte. The list is kept by reference, so callers that change it then call
 * onDataSetUpdated to refresh the view.
 */
package net.selsadex.common;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.List;

import net.selsadex.XMainActivity;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;

public class MenuListAdapter extends BaseAdapter {
	private final Context context;
	private List<MenuItem>  menuItems;
	
	public MenuListAdapter(Context _context, List<MenuItem> _menuItems){
		super();
		this.context   = _context;
		this.menuItems = _menuItems;
	}
	
	public int getCount() {
		return this.menuItems.size();
	}

	public Object getItem(int position) { 
		return this.menuItems.get(position);
	}

	public long getItemId(int position) { 
		return position; 
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem menuItem = this.menuItems.get(position);
        ViewHolder holder;
        
        //only modify layout if is it a new one, otherwise reuse the old one
        if (null == convertView) {
        	LayoutInflater mInflater = LayoutInflater.from(this.context);
        	// With a null parent, the layout params on the row's root element are not applied.
        	convertView = mInflater.inflate(RadioactiveApp.shared.getLayoutIdForName("menu_item"), null);
        	
        	holder = new ViewHolder();
        	
        	View view = convertView.findViewById(RadioactiveApp.shared.getViewIdForName("menu__img"));
        	// If the layout has no ImageView with this id, holder.image stays null and the image
        	// step below is skipped for this row.
        	if (view instanceof ImageView){
        		holder.image = (ImageView)view;
        	}
        	
        	convertView.setTag(holder);
        } else {
        	 holder = (ViewHolder)convertView.getTag();
        }
        
        if (null != holder.image){
        	// The resource bit is tested first, so a flag byte of 6 (2 | 4) loads from the theme
        	// manager and never from the cache.
        	if ((menuItem.getImageResType() & MenuItem.DISPLAY_IMAGE_FROM_RES) == MenuItem.DISPLAY_IMAGE_FROM_RES){
        		// This cast means the adapter works only when built with an XMainActivity; any
        		// other Context throws ClassCastException here.
        		holder.image.setImageDrawable(((XMainActivity)this.context).themesManager.getImageDrawable(menuItem.getImageId()));
        		holder.image.setVisibility(View.VISIBLE);
        	} else if ((menuItem.getImageResType() & MenuItem.DISPLAY_IMAGE_FROM_CACHE) == MenuItem.DISPLAY_IMAGE_FROM_CACHE){
    		    Drawable img = RadioactiveCacheManager.GetFileDrawable(menuItem.getImageId(), true);
    		    if (null != img){
    			    holder.image.setImageDrawable(img);
    		 	    holder.image.setVisibility(View.VISIBLE);
    		    } else { //hide image
    		 	    // Visibility is set on every path because a recycled row may still show the
    		 	    // previous item's image.
    		 	    holder.image.setVisibility(View.GONE);
    		    }
        	} else {
        		holder.image.setVisibility(View.GONE);
        	}
        }

        return convertView;
	}
	
	public MenuItem getSelectedItem(int pos){
		return this.menuItems.get(pos);
	}
	
	public synchronized void onDataSetUpdated() {
        notifyDataSetChanged();
    }
	
	static class ViewHolder {
		ImageView image;
	}
}
