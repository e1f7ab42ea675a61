package sg.vallavio.service;

import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.service.IRadioactiveServiceCallback;

// Client -> service commands, implemented by RadioactiveService.m_binder.
interface IRadioactiveService {
	void doQuit();
	void doChangeStation(in byte[] musicStation);
	void doStartPlayback();
	void doStartPlaybackWithStation(in byte[] musicStation);
	void doStopPlayback();
	void activateStopPlaybackTimer(long durationInMillis);
	void deactivateStopPlaybackTimer();
	void enableAdsWizzParsing(String adsWizzBaseUrl, int prerollZoneIdForImage, int midrollZoneIdForImage, int prerollZoneIdForText, int midrollZoneIdForText);
	void doDownloadAndStoreToCache(String url, boolean bUseCache);
	void doPingUrl(String url);
	void registerCallback(IRadioactiveServiceCallback cb);
	void unregisterCallback(IRadioactiveServiceCallback cb, int timeSpentInLaylioMillis);
	String Session__getValue(String key);
	void Session__setValue(String key, String strValue);
	void Session__reset();
	void Analytics__ReportViewOpened(String view_name);
	void Analytics__ReportViewOpenedWithMeta(String view_name, String station_id, String artist, String title);
	void Analytics__ReportShareMeta(String campaign, String station_id, String artist, String title);
	void Analytics__ReportAdDisplayed(String ad_type);
	void Analytics__ReportStationContact(String station_id, String contact_path);
	DataUsage DataCounter__getDataUsage(String intfName);
}
