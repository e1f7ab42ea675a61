/*
 * Supplies app-specific values to the RadioactiveApp base. It maps StringRes and DrawableRes keys
 * to Android resource IDs, builds the Twitter callback and config URLs, names XMainActivity as the
 * main activity class, and extends the base analytics delegate list with NetRatings. Concrete
 * subclasses must provide the two NetRatings values. Unmapped resource keys resolve to 0, which
 * Android never uses as a resource ID.
 */
package net.selsadex;

import java.util.List;

import sg.vallavio.analytics.Analytics;
import sg.vallavio.analytics.NetRatings;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.StringUtils;

public abstract class XApplication extends RadioactiveApp {

	@Override
	public int app__getResourceId(StringRes sr) {
		// Each case returns the R.string constant of the same name, and any key not listed falls
		// out of the switch to 0.
		switch (sr) {
			case App__errJNIInit: {
				return R.string.App__errJNIInit;
			}
			case Audio_AAC__errSetup_codec: {
				return R.string.Audio_AAC__errSetup_codec;
			}
			case Audio_MMS__errSetup_codec: {
				return R.string.Audio_MMS__errSetup_codec;
			}
			case Audio_MMS__errSetup_packetizer: {
				return R.string.Audio_MMS__errSetup_packetizer;
			}
			case Audio_MMS__errSetup_stream: {
				return R.string.Audio_MMS__errSetup_stream;
			}
			case Audio_Native__errSetupPlayer: {
				return R.string.Audio_Native__errSetupPlayer;
			}
			case Audio_PCM__errPlayFail: {
				return R.string.Audio_PCM__errPlayFail;
			}
			case Audio_PCM__errSetupPlayer: {
				return R.string.Audio_PCM__errSetupPlayer;
			}
			case Audio__Buffering: {
				return R.string.Audio__Buffering;
			}
			case Audio__CheckingStream: {
				return R.string.Audio__CheckingStream;
			}
			case Audio__PreparingStream: {
				return R.string.Audio__PreparingStream;
			}
			case Audio__Stopped: {
				return R.string.Audio__Stopped;
			}
			case Audio__StreamReady: {
				return R.string.Audio__StreamReady;
			}
			case Audio__errConnFailed: {
				return R.string.Audio__errConnFailed;
			}
			case Audio__errConnLost: {
				return R.string.Audio__errConnLost;
			}
			case Audio__errConnTryNextURL: {
				return R.string.Audio__errConnTryNextURL;
			}
			case Audio__errDecoding: {
				return R.string.Audio__errDecoding;
			}
			case Audio__errInvalidStreamUrl: {
				return R.string.Audio__errInvalidStreamUrl;
			}
			case Audio__errWritingPCMBuffer: {
				return R.string.Audio__errWritingPCMBuffer;
			}
			case Meta__LyricsNotAvailable: {
				return R.string.Meta__LyricsNotAvailable;
			}
			case Service__NotificationMessage: {
				return R.string.Service__NotificationMessage;
			}
			case Service__NotificationNoStationName: {
				return R.string.Service__NotificationNoStationName;
			}
		}
		return 0;
	}
	
	@Override
	public int app__getResourceId(DrawableRes dr) {
		// Drawables are looked up by name at runtime instead of through R. Two keys share each
		// one: both notify keys use service__icon_notify, and both cover keys use common__nocover.
		if (dr == DrawableRes.service__icon_notify || dr == DrawableRes.serviceNotifyId) {
			return getDrawableIdForName("service__icon_notify");
		} else if (dr == DrawableRes.defaultStationLogo || dr == DrawableRes.defaultAlbumCover){
			return getDrawableIdForName("common__nocover");
		}
		return 0;
	}
	
	@Override
	public Class<?> app__getXMainActivityClass() {
		return XMainActivity.class;
	}

	@Override
	public String getTwitterCallbackUrl() {
		return "radioactive." + getDefaultStationId() + "://twitter";
	}

	@Override
	public String getFacebookAppUrl() {
		return "http://meta.station.example";
	}
	
	@Override
	public String getAppName() {
		return "";
	}
	
	@Override
	public boolean useMockConfig() {
		return super.useMockConfig();
	}
	
	@Override
	public String getConfigUrl() {
        // The production adapter URL is read from the shared string lookup under a fixed key and
        // passed through prepareUrl before it is returned.
        return prepareUrl(RadioactiveApp.shared.getString("XApp__LegacyAdapterUrl_Production"));
	}
	
	@Override
	public String getFlurryAPIKey() {
		// XXX move to app config or resources
		return getString(R.string.Analytics__FlurryApiKey);
	}
	
	@Override
	public List<Analytics.Delegate> app__getAnalyticsDelegates() {
		// The super result is ignored; this returns the analyticsDelegates field after it is
		// filled. NetRatings is added with the others, on the first call only.
		final boolean bFirstCall = analyticsDelegates.size() == 0;
		super.app__getAnalyticsDelegates();

    	// NetRatings keys - check and add
		String NetRatings_ciValue = getNetRatingsCIValue();
        String NetRatings_cgValue = getNetRatingsCGValue();    	
    	// NetRatings is added only when both values are non-empty, and only on a call that found
    	// the list empty, so repeated calls after a fill add no duplicates.
    	if (bFirstCall && !StringUtils.IsNullOrEmpty(NetRatings_cgValue) && !StringUtils.IsNullOrEmpty(NetRatings_ciValue)) {
        	analyticsDelegates.add(new NetRatings(NetRatings_ciValue, NetRatings_cgValue));
        }
    	
		return analyticsDelegates;
	}
	
	/**
	 * Subclasses return the NetRatings ci and cg values; a null or empty result from either means
	 * NetRatings is skipped.
	 */
	public abstract String getNetRatingsCIValue();
	public abstract String getNetRatingsCGValue();
}
