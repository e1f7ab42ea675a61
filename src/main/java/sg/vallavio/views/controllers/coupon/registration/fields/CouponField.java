package sg.vallavio.views.controllers.coupon.registration.fields;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.json.JSONUtils;

/**
 * One field of a coupon's registration form, read from the coupon's "registration_required_fields":
 * {"id", "label", "type", "maxlen", "optional", "kind", and "values" for a list}.
 */
public class CouponField {
	// type: how the field is entered
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_PASSWORD = 1;
	public static final int TYPE_LIST = 2;

	// kind: what a text or password field holds
	public static final int KIND_TEXT = 0;
	public static final int KIND_NUMBER = 1;
	public static final int KIND_EMAIL = 2;
	public static final int KIND_PHONE = 3;

	protected final String id;
	protected final String label;
	protected final int type;
	// 0: no limit
	protected final int maxlen;
	protected final boolean optional;
	protected final int kind;

	public CouponField(String _id, String _label, int _type, int _maxlen, boolean _optional, int _kind) {
		id = _id;
		label = _label;
		type = _type;
		maxlen = _maxlen;
		optional = _optional;
		kind = _kind;
	}

	public String getId() {
		return id;
	}

	public String getLabel() {
		return label;
	}

	public int getType() {
		return type;
	}

	public int getMaxLength() {
		return maxlen;
	}

	public boolean isOptional() {
		return optional;
	}

	public int getKind() {
		return kind;
	}

	/**
	 * Only "id" is required, and "values" for a list; a field missing either throws, which drops
	 * the coupon.
	 */
	public static CouponField[] createAllCouponFieldFromJSON(JSONObject couponJSON) throws JSONException {
		final JSONArray fieldsJSON = couponJSON.getJSONArray("registration_required_fields");
		final CouponField[] fields = new CouponField[fieldsJSON.length()];
		for (int i = 0; i < fields.length; i++) {
			final JSONObject json = fieldsJSON.getJSONObject(i);
			final String id = json.getString("id");
			final String label = json.optString("label", id);
			final int type = json.optInt("type", TYPE_TEXT);
			final int maxlen = json.optInt("maxlen", 0);
			final boolean optional = json.optBoolean("optional", false);
			final int kind = json.optInt("kind", KIND_TEXT);

			if (type == TYPE_LIST)
				fields[i] = new ListCouponField(id, label, type, maxlen, optional, kind, JSONUtils.toStringArray(json.getJSONArray("values")));
			else
				fields[i] = new CouponField(id, label, type, maxlen, optional, kind);
		}
		return fields;
	}
}
