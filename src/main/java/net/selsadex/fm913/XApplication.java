/*
 * Supplies the 913fm build's fixed settings by overriding the base application's getters: station
 * id and app name, social service keys, the parser types for ad and station config, mock config
 * off, an empty ads config URL, no analytics key, and the two ratings values.
 */
package net.selsadex.fm913;

import sg.vallavio.app.config.parser.ParserFactory;

/**
 * Shares its simple name with net.selsadex.XApplication, hence the fully qualified superclass.
 */
public class XApplication extends net.selsadex.XApplication {

	/**
	 * Should override the following for each app
	 */
	@Override
	public String getDefaultStationId(){
		return "913fm";
	}
	
	@Override
	public String getTwitterAPIKey(){
		return "YOUR_TWITTER_API_KEY";
	}
	
	@Override
	public String getTwitterAPISecret(){
		return "YOUR_TWITTER_API_SECRET";
	}
	
	@Override
	public String getFacebookAppId(){
		return "YOUR_FACEBOOK_APP_ID";
	}
	
	@Override
	public String getFacebookAPIKey(){
		return "YOUR_FACEBOOK_API_KEY";
	}
	
	@Override
	public String getFacebookAPISecret(){
		return "YOUR_FACEBOOK_API_SECRET";
	}
	
	@Override
    public ParserFactory.ParserType getAdConfigParser() {
		return ParserFactory.ParserType.ADSMANAGER_GLOBAL;
	}
	
	@Override
	public ParserFactory.ParserType getStationConfigParser(){
		return ParserFactory.ParserType.USES_STATION_OBJECT;
	}
	
	@Override
	public boolean useMockConfig(){
		return false;
	}

	@Override
	public String getAdsConfigUrl(){
		// An empty string, not null, while getGoogleAnalyticsKey below returns null.
		return "";
	}
	
	@Override
	public String getGoogleAnalyticsKey(){
		return null;
	}
	
	@Override
	public String getNetRatingsCIValue() {
		return "sg-sph";
	}
	
	@Override
	public String getNetRatingsCGValue() {
		return "A1-HOTFM-ANDROID-FEED";
	}
	
	@Override
	public String getAppName() {
		return "913fm";
	}
}
