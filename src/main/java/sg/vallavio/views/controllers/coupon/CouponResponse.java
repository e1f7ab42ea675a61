/*
 * Fetches a coupon server reply and holds its parts. getResponse downloads the URL, parses the
 * body as a JSON object and keeps the integer "error" code, the optional "data" and "errorContext"
 * objects, and a register flag taken from "user_emailpasswordprovided". The CR_* constants name
 * the values that code is compared with elsewhere. The one-argument overload passes no form body,
 * so it always uses GET. Fields are set only by the constructor and are read through the getters.
 */
package sg.vallavio.views.controllers.coupon;

import org.json.JSONObject;

import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;

public class CouponResponse
{
	/**
	 * errorCode holds the server's "error" value, matched against the constants below; data and
	 * errorContext stay null when the reply lacks those objects.
	 */
	protected int errorCode;
	protected JSONObject data, errorContext;
	protected boolean showRegister;
	
	/* CR_ERROR Constants */
	public static final int UNKNOWN_ERROR                      = -1;
	/**
	 * Codes group by hundreds: 1xx session and password checks, 2xx bad request or parameters,
	 * 404/500/501 server side, 7xx reservation state, 8xx availability, PIN and threshold, 9xx
	 * registration. Callers such as the coupon view's tasks return UNKNOWN_ERROR when they have
	 * nothing to send.
	 */
	public static final int CR_NO_ERROR                        = 0;
	public static final int CR_MAINTENANCE                     = 101;
	public static final int CR_UNAUTHROIZED_TRANSC_SESSION     = 110;
	public static final int CR_UNAUTHROIZED_TRANSC_PASSWORD    = 120;
	public static final int CR_INVALID_REQUEST_PAYLOAD         = 201;
	public static final int CR_INVALID_RESPONSE         = 202;
	public static final int CR_INVALID_PARAM_API_METHOD        = 210;
	public static final int CR_INVALID_PARAM_API_TYPE          = 211;
	public static final int CR_INVALID_SESSION_TOKEN           = 220;
	public static final int CR_EXPIRED_SESSION_TOKEN           = 221;
	public static final int CR_INVALID_PARAM_COUPON            = 230;
	public static final int CR_INVALID_PARAM_APP               = 240;
	public static final int CR_INVALID_PARAM_DEVICE            = 250;
	public static final int CR_INVALID_PARAM_CLIENT            = 260;
	public static final int CR_INVALID_PARAM_PASSWORD          = 270;
	public static final int CR_INVALID_PARAM_TYPE              = 280;
	public static final int CR_DATA_NOT_FOUND                  = 404;
	public static final int CR_INTERNAL_ERROR                  = 500;
	public static final int CR_SERVER_BUSY                     = 501;
	public static final int CR_ALREADY_RESERVED                = 700;
	public static final int CR_ALREADY_REDEEMED                = 701;
	public static final int CR_MUST_RESERVE_FIRST              = 702;
	public static final int CR_REGISTRATION_REQUIRED           = 900;
	public static final int CR_INVALID_REGISTRATION_FIELD      = 901;
	public static final int CR_NOT_AVAILABLE                   = 800;
	public static final int CR_INVALID_PIN                     = 801;
	public static final int CR_THRESHOLD_NOT_REACHED           = 802;
	
	public CouponResponse(int errorCode, JSONObject data, JSONObject errorContext,boolean showRegister)
	{
		this.errorCode = errorCode;
		this.data      = data;
		this.errorContext = errorContext;
		this.showRegister = showRegister;
	}
	
	
	public static CouponResponse getResponse(String url)
	{
		return getResponse(url, null);
	}
	
	/**
	 * Returns null when the URL is empty or when any step fails: the network call, JSON parsing,
	 * or a missing integer "error" field. Callers must handle null. "data" and "errorContext" may
	 * be absent and then stay null. A form body (e.g. "password=...", kept out of the URL) is
	 * POSTed; without one the URL is fetched with GET.
	 */
	public static CouponResponse getResponse(String url, String formBody)
	{
		CouponResponse response = null;
		if (!StringUtils.IsNullOrEmpty(url))
		{
			try {			
				String strJSON = (formBody == null ? HttpUtils.GET(url, false) : HttpUtils.POST(formBody, url, "application/x-www-form-urlencoded", 0)).contentToString();
				JSONObject json = new JSONObject(strJSON);			
				JSONObject jsonData = json.optJSONObject("data");
				// optString gives an empty string for an absent field, so showRegister is false
				// only when the field is missing or empty; any other value, including "0", sets it
				// true.
				String strShowRegister = json.optString("user_emailpasswordprovided");
				boolean showRegister = false;
				if(strShowRegister == null || !strShowRegister.equals(""))
					showRegister = true;
				
				// getInt throws when "error" is missing or not numeric; the catch below then
				// leaves response null.
				response = new CouponResponse(json.getInt("error"), jsonData, json.optJSONObject("errorContext"),showRegister);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return response;
	}
	
	@Override
	public String toString() {
		// Yields the code, a colon and errorContext, then a comma and data only when data exists;
		// e.g. code 221 with both objects absent gives "221:null".
		return String.valueOf(errorCode) + ":" + errorContext + (data == null ? "" : ("," + data.toString()));
	}
	public int getErrorCode() {
		return errorCode;
	}

	public JSONObject getData() {
		return data;
	}

	public JSONObject getErrorContext() {
		return errorContext;
	}
	public boolean getShowRegister(){
		return showRegister;
	}
}
