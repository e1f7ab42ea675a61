/*
 * Models one coupon, contest or survey entry read from server JSON, and runs the user's register,
 * reserve and redeem calls against the server. The static factories turn the JSON's string codes
 * for redemption mode, user state and coupon status into the int constants below, and drop any
 * entry they cannot read. Each action first checks local state. It then builds its URL from the
 * manager's API base, the API version, the session id and the coupon id. On success, update
 * overwrites this object's fields with the coupon the server returns and notifies the listener. An
 * expired session leads to one list refresh through the CouponManager, which renews the session
 * id, and one retry.
 */
package sg.vallavio.views.controllers.coupon;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.R;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.Base64Coder;
import sg.vallavio.utils.DateUtils;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.json.JSONUtils;
import sg.vallavio.views.controllers.coupon.registration.fields.CouponField;

public class Coupon {
    /**
     * Values returned by getNextAction; only one is returned at a time.
     */
    public static final int ACTION_NONE = 0;
    public static final int ACTION_REGISTER = 1;
    public static final int ACTION_RESERVE = 2;
    public static final int ACTION_REDEEM = 4;

    /**
     * Parsed from the JSON "user" field: empty or absent gives NEW, "reserved" and "redeemed" map
     * to the other two.
     */
    public static final int USER_STATUS_NEW = 1;
    public static final int USER_STATUS_RESERVED = 2;
    public static final int USER_STATUS_REDEEMED = 3;

    public static final int COUPON_STATUS_OPEN = 1;
    public static final int COUPON_STATUS_FULLY_RESERVED = 2;
    public static final int COUPON_STATUS_FULLY_REDEEMED = 3;

    public static final int TYPE_COUPON = 1;
    public static final int TYPE_CONTEST = 2;
    public static final int TYPE_SURVEY = 3;

    public static final int MODE_FASTEST_FINGER = 1;
    public static final int MODE_FIRST_COME_FIRST_SERVE = 2;
    public static final int MODE_OPENBAR = 3;

    /**
     * Accepted values of the JSON "redemption_mode" field; any other value makes
     * createCouponFromJSON return null.
     */
    public static final String FASTEST_FINGER_JSON = "fastest_fingers";
    public static final String FIRST_COME_FIRST_FIRST_JSON = "first_come_first_served";
    public static final String OPEN_BAR_JSON = "openbar";

    public static final String RECORDSTORE_KEY = "coupon_registered";

    //need access to couponMgr object when registering a Coupon
    private CouponManager couponMgr;

    /**
     * Filled from JSON by the constructor; all but id, type and reservation_message are replaced
     * on each update.
     */
    public String id;
    public String title;
    public String description;
    /**
     * Kept private because update deletes the cached image file for the old URL before swapping in
     * a new one.
     */
    private String banner_url;
    private String thumbnail_url;
    public int redemption_mode;
    public boolean registration_required;
    public CouponField[] registration_required_fields;
    public String tos_url;
    public Date start;
    public Date end;
    /**
     * A value of 0 in max_reserved_units or initial_units means no cap in reserve and redeem.
     */
    public int activation_threshold;
    public int initial_units;
    public int max_reserved_units;
    public int reserved_units;
    public int consumed_units;
    public boolean reserved_means_confirmed;
    public String confirmation_pin;
    public int userStatus;
    public int couponStatus;
    public String reservation_message;
    public int type;
    public JSONObject extra;

    /**
     * Set to the parse time in createCouponFromJSON and reset to now on every successful update.
     */
    public Date lastUpdateTime;

    /**
     * Returns null for null input, an unknown redemption mode, user value or status, or any
     * exception while reading (for example a missing int field for getInt), so callers must check
     * for null.
     */
    public static Coupon createCouponFromJSON(JSONObject couponInJSON, CouponManager couponManager,
            ICouponListener listener) {

        if (couponInJSON == null) {
            return null;
        }
        try {

            int redemption_mode;

            // The mode must be present; it is matched exactly, so "Openbar" or an empty string
            // returns null.
            String redemptionModeJson = JSONUtils.getNullableString(couponInJSON, "redemption_mode");

            if (FASTEST_FINGER_JSON.equals(redemptionModeJson)) {
                redemption_mode = MODE_FASTEST_FINGER;
            } else if (FIRST_COME_FIRST_FIRST_JSON.equals(redemptionModeJson)) {
                redemption_mode = MODE_FIRST_COME_FIRST_SERVE;
            } else if (OPEN_BAR_JSON.equals(redemptionModeJson)) {
                redemption_mode = MODE_OPENBAR;
            } else {
                return null;
            }

            boolean registration_required = couponInJSON.optBoolean("registration_required");

            // Stays null when registration is not required; register and getNextAction treat null
            // as nothing to register.
            CouponField[] registration_required_fields = null;
            if (registration_required) {
                registration_required_fields = CouponField.createAllCouponFieldFromJSON(couponInJSON);
            }

            String start_string = JSONUtils.getNullableString(couponInJSON, "start");
            Date start = DateUtils.ParseSQLTime(start_string);

            // The end date is optional: a null or empty "end" leaves it null, which isValid reads
            // as never ending.
            Date end = null;
            String end_string = JSONUtils.optNullableString(couponInJSON, "end");

            if (!StringUtils.IsNullOrEmpty(end_string)) {
                end = DateUtils.ParseSQLTime(end_string);
            }

            int userStatus;

            String user = JSONUtils.optNullableString(couponInJSON, "user");
            if (StringUtils.IsNullOrEmpty(user)) {
                userStatus = USER_STATUS_NEW;
            } else if (user.equals("reserved")) {
                userStatus = USER_STATUS_RESERVED;
            } else if (user.equals("redeemed")) {
                userStatus = USER_STATUS_REDEEMED;
            } else {
                return null;
            }

            int couponStatus;

            String coupon_status = JSONUtils.optNullableString(couponInJSON, "status");
            if (coupon_status.equals("open")) {
                couponStatus = COUPON_STATUS_OPEN;
            } else if (coupon_status.equals("fully_reserved")) {
                couponStatus = COUPON_STATUS_FULLY_RESERVED;
            } else if (coupon_status.equals("fully_redeemed")) {
                couponStatus = COUPON_STATUS_FULLY_REDEEMED;
            } else {
                return null;
            }

            return new Coupon(JSONUtils.getNullableString(couponInJSON, "id"), //
                    JSONUtils.getNullableString(couponInJSON, "title"), //
                    JSONUtils.getNullableString(couponInJSON, "description"), //
                    JSONUtils.getNullableString(couponInJSON, "banner_url"), //
                    JSONUtils.getNullableString(couponInJSON, "thumbnail_url"), //
                    redemption_mode, //
                    registration_required, //
                    registration_required_fields, //
                    JSONUtils.getNullableString(couponInJSON, "tos_url"), //
                    start, //
                    end, //
                    couponInJSON.getInt("activation_threshold"), //
                    couponInJSON.getInt("initial_units"), //
                    couponInJSON.getInt("max_reserved_units"), //
                    couponInJSON.getInt("reserved_units"), //
                    couponInJSON.getInt("consumed_units"), //
                    couponInJSON.getBoolean("reserved_means_confirmed"), //
                    JSONUtils.optNullableString(couponInJSON, "confirmation_pin"), //
                    userStatus, //
                    couponStatus, //
                    JSONUtils.optNullableString(couponInJSON, "reservation_message"), //
                    couponInJSON.getInt("type"), //
                    //can be null if no "extras" in coupon arr object
                    couponInJSON.optJSONObject("extras"), couponManager, new Date(), listener);

        } catch (Exception e) {
            // Every failure falls through to the null return below.
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns null only for null input; a missing "coupons" array gives an empty array.
     */
    public static Coupon[] createAllCouponFromJSON(JSONObject jsonData, CouponManager couponManager,
            ICouponListener listener) {
        if (jsonData == null) {
            return null;
        }
        // Passed to toArray so the result is typed Coupon[] and is empty if the array cannot be
        // read.
        Coupon[] coups = new Coupon[0];
        try {
            JSONArray couponArray = jsonData.getJSONArray("coupons");
            // a coupon that cannot be read is left out
            ArrayList<Coupon> readCoupons = new ArrayList<Coupon>();
            for (int i = 0; i < couponArray.length(); i++) {
                Coupon coupon = createCouponFromJSON(couponArray.optJSONObject(i), couponManager, listener);
                if (coupon != null)
                    readCoupons.add(coupon);
            }
            coups = readCoupons.toArray(coups);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return coups;
    }

    public Coupon(String id, String title, String description, String banner_url, String thumbnail_url,
            int redemption_mode, boolean registration_required, CouponField[] registration_required_fields, String tos_url,
            Date start, Date end, int activation_threshold, int initial_units, int max_reserved_units, int reserved_units,
            int consumed_units, boolean reserved_means_confirmed, String confirmation_pin, int userStatus, int couponStatus,
            String reservation_message, int type, JSONObject extra, CouponManager couponManager, Date lastUpdateTime,
            ICouponListener listener) {
        super();
        this.id = id;
        this.title = title;
        this.description = description;
        this.banner_url = banner_url;
        this.thumbnail_url = thumbnail_url;
        this.redemption_mode = redemption_mode;
        this.registration_required = registration_required;
        this.registration_required_fields = registration_required_fields;
        this.tos_url = tos_url;
        this.start = start;
        this.end = end;
        this.activation_threshold = activation_threshold;
        this.initial_units = initial_units;
        this.max_reserved_units = max_reserved_units;
        this.reserved_units = reserved_units;
        this.consumed_units = consumed_units;
        this.reserved_means_confirmed = reserved_means_confirmed;
        this.confirmation_pin = confirmation_pin;
        this.userStatus = userStatus;
        this.couponStatus = couponStatus;
        this.reservation_message = reservation_message;
        this.type = type;
        this.extra = extra;

        this.couponMgr = couponManager;
        this.lastUpdateTime = lastUpdateTime;
        this.listener = listener;
    }

    /**
     * Called by update and register; CouponManager passes itself here so its cached list follows
     * changes.
     */
    private ICouponListener listener;

    /**
     * A null or unreadable answer leaves every field unchanged. id and type are kept, which lets
     * CouponManager.couponUpdated find this coupon in its cached array by them.
     */
    public void update(JSONObject coupon_info_json) {
        if (coupon_info_json != null) {
            Coupon coupon_to_clone = createCouponFromJSON(coupon_info_json, couponMgr, listener);
            if (coupon_to_clone == null) {
                // an answer that cannot be read leaves the coupon as it was
                return;
            }
            this.title = coupon_to_clone.title;
            this.description = coupon_to_clone.description;
            if (!TextUtils.equals(banner_url, coupon_to_clone.banner_url)) {
                // The file is built from the old URL, so the image cached for it is removed before
                // the new URL replaces it.
                ResourceFile banner_in_cache = new ResourceFile(banner_url, true);
                banner_in_cache.delete();
                banner_url = coupon_to_clone.banner_url;
            }
            if (!TextUtils.equals(thumbnail_url, coupon_to_clone.thumbnail_url)) {
                ResourceFile thumbnail_in_cache = new ResourceFile(thumbnail_url, true);
                thumbnail_in_cache.delete();
                thumbnail_url = coupon_to_clone.thumbnail_url;
            }
            this.redemption_mode = coupon_to_clone.redemption_mode;
            this.registration_required = coupon_to_clone.registration_required;
            this.registration_required_fields = coupon_to_clone.registration_required_fields;
            this.tos_url = coupon_to_clone.tos_url;
            this.start = coupon_to_clone.start;
            this.end = coupon_to_clone.end;
            this.activation_threshold = coupon_to_clone.activation_threshold;
            this.initial_units = coupon_to_clone.initial_units;
            this.max_reserved_units = coupon_to_clone.max_reserved_units;
            this.reserved_units = coupon_to_clone.reserved_units;
            this.consumed_units = coupon_to_clone.consumed_units;
            this.reserved_means_confirmed = coupon_to_clone.reserved_means_confirmed;
            this.confirmation_pin = coupon_to_clone.confirmation_pin;
            this.userStatus = coupon_to_clone.userStatus;
            this.couponStatus = coupon_to_clone.couponStatus;
            this.extra = coupon_to_clone.extra;
            this.lastUpdateTime = new Date();

            // Fires only when fields were replaced, never for null input.
            triggerListener();
        }
    }

    /**
     * String.replace swaps every occurrence of each placeholder. For example, with session "abc"
     * and id "42", "x?api=API&sess=SESSION_TOKEN&id=COUPON_ID" becomes
     * "x?api=1.0.0&sess=abc&id=42". The lowercase "api" is left alone because matching is
     * case-sensitive.
     */
    public String prepareAPIUrl(String api_url) {

        return api_url.replace("API", CouponManager.API_VERSION) //
                .replace("SESSION_TOKEN", couponMgr.getSessionId())
                .replace("COUPON_ID", id);
    }

    /**
     * Reserves the coupon.
     */
    public CouponResponse reserve() {

        //first check whether the coupon has been reserved
        if (this.userStatus != USER_STATUS_NEW) {
            //the user has reserved/redeemed already
            return new CouponResponse(CouponResponse.CR_ALREADY_RESERVED, null, null, false);

        } else if ((this.max_reserved_units > 0 && this.reserved_units >= this.max_reserved_units)
                || !this.isValid()) {
            //coupon is full already
            return new CouponResponse(CouponResponse.CR_NOT_AVAILABLE, null, null, false);

        } else {
            // The reservation path comes from a string resource and is appended to the manager's
            // base URL; the server answer is returned as is, without updating this object.
            String apiUrl = couponMgr.getApiUrl() + RadioactiveApp.shared.getString(R.string.Coupon__reservation_url);
            CouponResponse response = CouponResponse.getResponse(prepareAPIUrl(apiUrl));
            return response;
        }
    }

    /**
     * Returns the server error code; CouponResponse.UNKNOWN_ERROR means no response at all.
     */
    public int reserveAndUpdate() {
        return reserveAndUpdate(false);
    }

    /**
     * Calls reserve and, on success, applies the returned "coupon" object through update. On an
     * expired session, getCouponListData stores a new "sess" value as the session id that
     * prepareAPIUrl reads, and the call repeats once; the flag stops a second retry.
     */
    private int reserveAndUpdate(boolean isUpdateSecondAttempt) {
        CouponResponse response = reserve();
        if (response == null) {
            return CouponResponse.UNKNOWN_ERROR;
        } else {
            if (response.errorCode == CouponResponse.CR_NO_ERROR) {
                JSONObject coupon = response.data.optJSONObject("coupon");
                update(coupon);

            } else if (response.errorCode == CouponResponse.CR_EXPIRED_SESSION_TOKEN && !isUpdateSecondAttempt) {
                //session has expired. request another to be updated and do the original action
                couponMgr.getCouponListData(type);
                // The retry's code is returned directly, so an expired session on the retry comes
                // back to the caller.
                return reserveAndUpdate(true);

            }

            return response.errorCode;
        }
    }

    /**
     * Local checks run in order: empty pin, then user status, then unit limit and time window.
     * Only when all pass is the server called. Example: initial_units 5 with consumed_units 5
     * returns CR_NOT_AVAILABLE without a request.
     */
    public CouponResponse redeem(String input) {

        //first check pin
        if (StringUtils.IsNullOrEmpty(input)) {
            // A null or empty pin never reaches the server.
            return new CouponResponse(CouponResponse.CR_INVALID_PIN, null, null, false);

            //then check whether coupon has been reserved; redeem is also enabled without reservation when
            //reservation means confirmation
        } else if (this.userStatus != USER_STATUS_RESERVED
                && !(this.userStatus == USER_STATUS_NEW && this.reserved_means_confirmed)) {
            //the user has not reserved
            return new CouponResponse(701, null, null, false);

            //then check whether the limit is/values are reached
        } else if ((this.initial_units > 0 && this.consumed_units >= this.initial_units) || !this.isValid()) {
            //coupon is full already
            return new CouponResponse(CouponResponse.CR_NOT_AVAILABLE, null, null, false);

        } else {
            String apiUrl = couponMgr.getApiUrl() + RadioactiveApp.shared.getString(R.string.Coupon__redemption_url);
            // The pin replaces CONFIRMATION_PIN after the other placeholders, unencoded.
            CouponResponse response = CouponResponse.getResponse(prepareAPIUrl(apiUrl).replace("CONFIRMATION_PIN", input));
            return response;
        }

    }

    /**
     * Same flow as reserveAndUpdate, with the pin carried into the retry.
     */
    public int redeemAndUpdate(String input) {
        return redeemAndUpdate(input, false);
    }

    /**
     * On success the "coupon" object from the response data is applied through update; an expired
     * session causes one list refresh and one retry.
     */
    private int redeemAndUpdate(String input, boolean isUpdateSecondAttempt) {
        CouponResponse response = redeem(input);
        if (response == null) {
            return CouponResponse.UNKNOWN_ERROR;
        } else {
            if (response.errorCode == CouponResponse.CR_NO_ERROR) {
                JSONObject coupon = response.data.optJSONObject("coupon");
                update(coupon);

            } else if (response.errorCode == CouponResponse.CR_EXPIRED_SESSION_TOKEN && !isUpdateSecondAttempt) {
                //session has expired. request another to be updated and do the original action
                couponMgr.getCouponListData(type);
                // The flag set to true means a second expired session is returned rather than
                // retried.
                return redeemAndUpdate(input, true);

            }

            return response.errorCode;
        }
    }

    /**
     * Returns CR_NO_ERROR at once when there are no fields to register.
     */
    public int register(String[] userInputs) {
        return register(userInputs, false);
    }

    /**
     * userInputs is read by the same index as registration_required_fields, so it needs at least
     * as many entries.
     */
    public int register(String[] userInputs, boolean isAttemptedUpdate) {
        if (this.registration_required_fields == null) {
            //no registration required so no processing need to be done
            return CouponResponse.CR_NO_ERROR;
        }

        // This URL is built by hand rather than through prepareAPIUrl and carries no coupon id.
        String apiUrl = couponMgr.getApiUrl() + "/users/register.php?api=" //
                + CouponManager.API_VERSION + "&sess=" + couponMgr.getSessionId();
        // the password is POSTed in the body, out of the URL
        String passwordBody = null;

        for (int i = 0; i < this.registration_required_fields.length; i++) {
            if ("password".equals(this.registration_required_fields[i].getId())) {
                // The password is Base64-encoded, then URL-encoded, and sent as the request body;
                // a later password field overwrites an earlier one.
                passwordBody = "password="
                        + StringUtils.URLEncode(Base64Coder.encodeString(userInputs[i]));

            } else if ("email".equals(this.registration_required_fields[i].getId())) {
                apiUrl += "&email=" + StringUtils.URLEncode(userInputs[i]);

            } else if ("gender".equals(this.registration_required_fields[i].getId())) {
                // Input "0" is sent as 1 and any other value, including null, as 2.
                apiUrl += "&f_gender=" + ("0".equals(userInputs[i]) ? 1 : 2);

            } else {
                // Other fields are sent with an "f_" prefix on their id.
                apiUrl += "&f_" + this.registration_required_fields[i].getId() + "="
                        + StringUtils.URLEncode(userInputs[i]);
            }
        }

        // passwordBody stays null when no field has the id "password".
        CouponResponse response = CouponResponse.getResponse(apiUrl, passwordBody);
        if (response == null) {
            return CouponResponse.UNKNOWN_ERROR;
        } else {
            if (response.errorCode == CouponResponse.CR_NO_ERROR) {
                JSONObject coupon = response.data.optJSONObject("coupon");
                // update already notifies the listener when a coupon is returned; the extra call
                // below also covers an answer with no coupon.
                update(coupon);
                // Note a user may have just registered but may not have performed any actual coupon action, hence trigger
                // listener
                triggerListener();

            } else if (response.errorCode == CouponResponse.CR_EXPIRED_SESSION_TOKEN && !isAttemptedUpdate) {
                //session has expired. request another, then register again
                couponMgr.getCouponListData(type);
                // Listeners are notified before the retry, which then runs with the session id the
                // refresh stored.
                triggerListener();
                return register(userInputs, true);

            }
            return response.errorCode;
        }
    }

    /**
     * Checks to see if the coupon is still within the time limit defined by the start and end times.
     * 
     * @return true if the coupon is active, otherwise false
     */
    private boolean isValid() {
        //compare in GMT only
        Calendar systemCalendar = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        // after and before compare the instants held, so the time zone of each calendar does not
        // change the result.
        Calendar startTime = java.util.Calendar.getInstance();
        startTime.setTime(this.start);
        //check if campaign has started
        if (startTime.after(systemCalendar)) {
            // A start later than now means the campaign has not begun; reserve and redeem then
            // return CR_NOT_AVAILABLE.
            return false;
        }

        // With no end date, any time from start on is valid.
        if (end == null) {
            return true;
        } else {
            Calendar endTime = java.util.Calendar.getInstance();
            endTime.setTime(this.end);
            //check if campaign has ended
            if (endTime.before(systemCalendar)) {
                return false;
            } else {
                return true;
            }
        }
    }

    private void triggerListener() {
        if (listener != null) {
            listener.couponUpdated(this);
        }
    }

    public String getUrl_thumbnail() {
        return thumbnail_url;
    }

    public void setUrl_thumbnail_size(String dimension) {
        //implement this when know how
        this.thumbnail_url = thumbnail_url;
    }

    public String getUrl_Banner() {
        return banner_url;
    }

    public void setUrl_banner_size(String dimension) {
        //implement this when know how
        this.banner_url = banner_url;
    }

    /**
     * Registration comes first while required fields exist. A new user whose reservation counts as
     * confirmed goes straight to redeem. Example: a new user, no fields and
     * reserved_means_confirmed false gives ACTION_RESERVE, while a redeemed user gives
     * ACTION_NONE.
     */
    public int getNextAction() {
        if (this.userStatus == USER_STATUS_NEW) {
            if (this.registration_required && this.registration_required_fields != null
                    && this.registration_required_fields.length > 0) {
                return ACTION_REGISTER;
            } else if (this.reserved_means_confirmed) {
                return ACTION_REDEEM;
            } else {
                return ACTION_RESERVE;
            }

        } else if (this.userStatus == USER_STATUS_RESERVED) {
            if (this.registration_required && this.registration_required_fields != null
                    && this.registration_required_fields.length > 0) {
                return ACTION_REGISTER;
            } else {
                return ACTION_REDEEM;
            }

        } else {
            return ACTION_NONE;
        }
    }

    /**
     * Implemented by CouponManager, which passes itself in createAllCouponFromJSON so that updates
     * reach its cache and its own listeners.
     */
    public interface ICouponListener {
        public void couponUpdated(Coupon coupon);

    }
}
