/*
 * Builds the query string for a VAST ad request for one station. The station and companion flags
 * come first, then the listener id, station language, stored player tags, player and user-agent
 * identity, a timestamp in seconds, stored coordinates and, when a user is given, gender and
 * birthdate fields. Each optional pair is appended only when its source value is present, so the
 * order of pairs is fixed but their count varies.
 */
package sg.vallavio.adswizz;

import com.facebook.android.FacebookUser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.joda.time.format.DateTimeFormat;
import org.json.JSONArray;

import sg.vallavio.api.StationLanguage;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveService;
import sg.vallavio.utils.StringUtils;

public class AdswizzParams {
	public static String getAdswizzParamsForVAST(String stationId, FacebookUser fbUser) {
        StringBuilder adswizzParams = new StringBuilder();
		adswizzParams.append("stationid=").append(stationId);
		adswizzParams.append("&companionads=true");
		
		// The stored ad id is URL-encoded, and a missing or empty value leaves out the listenerid
		// pair entirely.
		String advertiserId = RadioactivePrefs.shared().getServicePrefs().getString(RadioactiveService.PREFS_KEY_AD_ID, null);
		if(!StringUtils.IsNullOrEmpty(advertiserId)) {
			adswizzParams.append("&listenerid=").append(StringUtils.URLEncode(advertiserId));
		}
		
		StationLanguage mapping = new StationLanguage();
		JSONArray languageArray = mapping.getStationLanguage(stationId);
		
		if(languageArray != null) {
			// The whole JSON array text, brackets included, is encoded as a single value.
			adswizzParams.append("&setLanguage=true&lan=").append(StringUtils.URLEncode(languageArray.toString()));
		}
		String tags = RadioactivePrefs.shared().getPlayerTags();
		
		if(!StringUtils.IsNullOrEmpty(tags)) {
			// Every colon in the stored tags becomes '=', so "genre:rock&mood:calm" is appended as
			// "genre=rock&mood=calm", without encoding.
			adswizzParams.append("&").append(tags.replace(":", "="));
		}
		
		adswizzParams.append("&aw_0_1st.stationid=").append(StringUtils.URLEncode(stationId));
		adswizzParams.append("&playerid=").append(StringUtils.URLEncode(RadioactiveApp.shared.getAppName() + "_android"));
		adswizzParams.append("&useragent=").append(StringUtils.URLEncode(System.getProperty("http.agent")));
		// Epoch seconds, not milliseconds: 1700000000123 ms is sent as 1700000000.
		adswizzParams.append("&aw_0_1st.ts=").append(System.currentTimeMillis()/1000);
		
		// Coordinates are appended as stored, without encoding, and only when non-empty.
		String lat = RadioactivePrefs.shared().getServicePrefs().getString("device.lat", "");
		if(!StringUtils.IsNullOrEmpty(lat)) {
			adswizzParams.append("&lat=").append(lat);
		}
		
		String lon = RadioactivePrefs.shared().getServicePrefs().getString("device.lon", "");
		if(!StringUtils.IsNullOrEmpty(lon)) {
			adswizzParams.append("&lon=").append(lon);
		}
		if(fbUser != null) {
			// The raw numeric gender goes here, and its label form is added further down.
			adswizzParams.append("&gender=").append(String.valueOf(fbUser.gender));
			if(!StringUtils.IsNullOrEmpty(fbUser.birthdate)) {
				try {
					// The birthdate must be MM/dd/yyyy: "07/04/1990" is sent as
					// dob_iso=1990-07-04, and a parse failure skips only this pair.
					Date date = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).parse(fbUser.birthdate);
					String newBDFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(date);
					adswizzParams.append("&dob_iso=").append(newBDFormat);
				} 
				catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if(fbUser.gender == 1)//Male
				adswizzParams.append("&aw_0_1st.gender=").append("male");
			else if(fbUser.gender == 2)//Female
				adswizzParams.append("&aw_0_1st.gender=").append("female");
			else
				adswizzParams.append("&aw_0_1st.gender=").append("other");
			
			if(!StringUtils.IsNullOrEmpty(fbUser.birthdate)) {
				try {
					// Counts only completed years, so a birthday still ahead this year is not yet
					// counted, and any failure skips only the age pair.
					int age = Years.yearsBetween(LocalDate.parse(fbUser.birthdate, DateTimeFormat.forPattern("MM/dd/yyyy")), new LocalDate()).getYears();
					adswizzParams.append("&aw_0_1st.age=").append(age);
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
		return adswizzParams.toString();
	}
	
}
