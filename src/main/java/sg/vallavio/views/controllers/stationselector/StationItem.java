/*
 * Holds one entry for the station selector: texts, theme name, an image URL and two drawables. All
 * of these are fixed at construction except the readiness flag, which the selector controller sets
 * to match the station's theme and which the list adapter reads to enable the row image.
 */
package sg.vallavio.views.controllers.stationselector;

import android.graphics.drawable.Drawable;

import sg.vallavio.utils.StringUtils;

public class StationItem {
	private final String id;
	private final String name;
	private final String desc;
	private final String themeName;
	private final String imageUrl;
	
	private final Drawable stationImage;
	private final Drawable dividerImage;

	private boolean isReady = false;
	
	public StationItem(String _id, String _name, String _desc, String _themeName, Drawable _stationImage, String _imageUrl, Drawable _dividerImage, boolean _isReady){
		id = _id;
		name = _name;
		desc = _desc;
		themeName = _themeName;
		stationImage = _stationImage;
		dividerImage = _dividerImage;
		isReady = _isReady;
		imageUrl = StringUtils.EmptyIfNull(_imageUrl);
	}
	
	/**
	 * Used for stations with no image URL; it passes null so that the URL goes through the same
	 * EmptyIfNull call as in the full constructor.
	 */
	public StationItem(String _id, String _name, String _desc, String _themeName, Drawable _stationImage, Drawable _dividerImage, boolean _isReady){
		this(_id, _name, _desc, _themeName, _stationImage, null, _dividerImage, _isReady);
	}
	
	
	public String getId(){
		return id;
	}
	
	public String getName(){
		return name;
	}

	public String getDesc() {
		return desc;
	}
	
	public String getThemeName(){
		return themeName;
	}
	
	public Drawable getStationImage(){
		return stationImage;
	}

	public Drawable getDividerImage() {
		return dividerImage;
	}

	public void setIsReady(boolean _isReady){
		this.isReady = _isReady;
	}
	public boolean getIsReady(){
		return isReady;
	}
	
	public String getImageUrl(){
		return imageUrl;
	}
}
