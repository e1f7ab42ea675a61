/*
 * Wraps a user JSON object. The constructor reads fixed keys into final fields once and keeps the
 * original object for toJSON and toString. getAWSParamsFromFacebookProfile turns gender, birthday
 * and first name into a semicolon-separated key:value string.
 */
package com.facebook.android;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.json.IJSONifyableObject;

public class FacebookUser implements IJSONifyableObject {

	public final String id;
	public final String name;
	public final String firstName;
	public final String lastName;
	public final String profileUrl;
	public final String birthdate;
	public final Integer gender;
	
	/**
	 * This is the very object passed to the constructor, not a copy, so later changes to it show
	 * in toJSON and toString but not in the fields.
	 */
	public final JSONObject json;
	
	/**
	 * Generates a User object from the given json object.
	 * User object contains the following : id, name, first_name, last_name, link, birthday, gender.
	 */
	public FacebookUser(JSONObject _json) throws JSONException {
		json = _json;
		id = StringUtils.EmptyIfNull(json.optString("id"));
		name = StringUtils.EmptyIfNull(json.optString("name"));
		firstName = StringUtils.EmptyIfNull(json.optString("first_name"));
		lastName = StringUtils.EmptyIfNull(json.optString("last_name"));
		// optString gives an empty string for a missing key. Escaped slashes are replaced before
		// the empty check, so a birthday such as 03\/15\/1990 becomes 03/15/1990.
		profileUrl = StringUtils.NullIfEmpty(StringUtils.EmptyIfNull(json.optString("link")).replace("\\/", "/"));	//unescape escaped slashes
		birthdate = StringUtils.NullIfEmpty(StringUtils.EmptyIfNull(json.optString("birthday")).replace("\\/", "/"));
		String sGender;
		if (json.has("gender"))
			sGender = json.optString("gender");
		else
			sGender = "unknown";
		// The comparison ignores case. A missing key becomes "unknown", which maps to 0 like any
		// other unmatched value, so gender is never null.
		if ("female".equalsIgnoreCase(sGender))
			gender = 2;
		else if ("male".equalsIgnoreCase(sGender))
			gender = 1;
		else
			gender = 0;
	}
	
	@Override
	public String toString() {
		return toJSON().toString();
	}
	
	@Override
	public JSONObject toJSON() {
		return json;
	}

	/**
	 * Build AWS params string from this user data
	 */
	public String getAWSParamsFromFacebookProfile()
	{
		String separator = ";";

		StringBuilder awsParams = new StringBuilder();
		// Gender is always written first. For example, gender 2, birthday 03/15/1990 and a set
		// first name give gender:2;dob_iso:1990-03-15;first_name:<name>; with a trailing
		// separator.
		awsParams.append("gender:").append(gender).append(separator);

		if(!StringUtils.IsNullOrEmpty(birthdate))
		{
			try {
				/*
				 * The birthdate is expected in US format (i.e., MM/DD/YYYY);
				 * convert it to ISO format.
				 */
				String fbBirthdateFormat = "MM/dd/yyyy";

				DateFormat fbDateFormat = new SimpleDateFormat(fbBirthdateFormat, Locale.ENGLISH);

				// SimpleDateFormat is lenient by default, so an out-of-range month such as
				// 13/01/1990 rolls into the next year instead of failing. A ParseException only
				// leaves dob_iso out.
				Date otherDate = fbDateFormat.parse(birthdate);
				String isoBirthdateFormat = "yyyy-MM-dd";

				DateFormat isoDateFormat = new SimpleDateFormat(isoBirthdateFormat, Locale.ENGLISH);
				String newBdateString = isoDateFormat.format(otherDate);
				
				awsParams.append("dob_iso:").append(newBdateString).append(separator);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		if(!StringUtils.IsNullOrEmpty(firstName))
		{
			awsParams.append("first_name:").append(firstName).append(separator);
		}
		
		return awsParams.toString(); 
	}
}
