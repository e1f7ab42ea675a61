package server;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the station's servers: the coupons API under the config's coupons api-url.
 * Coupons come from coupons.json ("pin" is the shop's PIN, "pin_in_app" hands it to the app as
 * confirmation_pin); the units, each device's reservations and registrations, and the sessions are
 * its state. Every answer is {"error":code, "data":{…}, "errorContext":{…}, "user_emailpasswordprovided":…}.
 */
@SuppressWarnings("unchecked")
final class Coupons
{
	static final String API_VERSION = "1.0.0";

	private final List<Map<String, Object>> coupons;
	private final Map<String, Object> settings;
	long sessionMillis;

	// token -> {deviceId, issue time}; the newest token of a device is the only live one
	private final Map<String, Object[]> sessions = new HashMap<>();
	private final Map<String, String> newestSession = new HashMap<>();
	// coupon id -> {reserved, consumed}
	private final Map<String, int[]> units = new HashMap<>();
	// deviceId + "/" + coupon id -> "reserved" | "redeemed"
	private final Map<String, String> users = new HashMap<>();
	// deviceId -> registered fields
	private final Map<String, Map<String, String>> registered = new HashMap<>();
	private final SecureRandom random = new SecureRandom();

	Coupons(List<Map<String, Object>> _coupons, Map<String, Object> _settings, long _sessionMillis) {
		coupons = _coupons;
		settings = _settings;
		sessionMillis = _sessionMillis;
		for (Map<String, Object> c : coupons)
			units.put((String) c.get("id"), new int[2]);
	}

	/** The answer for a path under the api-url, or null for a path the API does not have. */
	synchronized Map<String, Object> answer(String path, Map<String, String> q) {
		if (path.equals("/coupons/list.php"))
			return list(q);
		if (!path.equals("/coupons/reserve.php") && !path.equals("/coupons/redeem.php") && !path.equals("/users/register.php"))
			return null;

		if (!API_VERSION.equals(q.get("api")))
			return error(210, "unknown api version");
		Object[] session = sessions.get(q.get("sess"));
		if (session == null)
			return error(220, "invalid session");
		String device = (String) session[0];
		if (!q.get("sess").equals(newestSession.get(device)) || System.currentTimeMillis() - (Long) session[1] > sessionMillis)
			return error(221, "session expired");

		Map<String, Object> c = null;
		String couponId = q.get("coupon");
		if (couponId != null) {
			c = coupon(couponId);
			if (c == null)
				return error(230, "unknown coupon");
		}
		if (path.equals("/users/register.php"))
			return register(device, c, q);
		if (c == null)
			return error(230, "no coupon");
		if (!open(c))
			return error(800, "coupon not available");

		String key = device + "/" + couponId;
		String user = users.get(key);
		int[] u = units.get(couponId);
		boolean bNeedsRegistration = bool(c.get("registration_required")) && !registered.containsKey(device);
		if (path.equals("/coupons/reserve.php")) {
			if (user != null)
				return error(700, "already " + user);
			if (bNeedsRegistration)
				return error(900, "registration required");
			if (num(c.get("max_reserved_units")) > 0 && u[0] >= num(c.get("max_reserved_units")))
				return error(800, "fully reserved");
			u[0]++;
			users.put(key, "reserved");
		} else {
			boolean bConfirmsNow = user == null && bool(c.get("reserved_means_confirmed"));
			if ("redeemed".equals(user))
				return error(701, "already redeemed");
			if (user == null && !bConfirmsNow)
				return error(702, "reserve first");
			if (bNeedsRegistration)
				return error(900, "registration required");
			if (u[0] + (bConfirmsNow ? 1 : 0) < num(c.get("activation_threshold")))
				return error(802, "threshold not reached");
			if (num(c.get("initial_units")) > 0 && u[1] >= num(c.get("initial_units")))
				return error(800, "fully redeemed");
			if (!String.valueOf(c.get("pin")).equals(q.get("pin")))
				return error(801, "wrong pin");
			if (bConfirmsNow)
				u[0]++;
			u[1]++;
			users.put(key, "redeemed");
		}
		return ok(device, "coupon", view(c, device));
	}

	private Map<String, Object> list(Map<String, String> q) {
		if (!String.valueOf(settings.get("app")).equals(q.get("app")))
			return error(240, "unknown app");
		if (!String.valueOf(settings.get("client")).equals(q.get("client")))
			return error(260, "unknown client");
		String device = q.get("deviceId");
		if (device == null || device.isEmpty())
			return error(250, "no device");
		int type;
		try {
			type = Integer.parseInt(q.get("type"));
		} catch (NumberFormatException e) {
			type = -1;
		}
		if (!((List<?>) settings.get("available_types")).contains((long) type))
			return error(280, "unknown type");

		// lower-case hex: the app's URL placeholders are upper-case words
		String token = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
		sessions.put(token, new Object[] {device, System.currentTimeMillis()});
		newestSession.put(device, token);

		List<Object> l = new ArrayList<>();
		for (Map<String, Object> c : coupons)
			if (num(c.get("type")) == type)
				l.add(view(c, device));
		Map<String, Object> answer = ok(device, "coupons", l);
		((Map<String, Object>) answer.get("data")).put("sess", token);
		return answer;
	}

	private Map<String, Object> register(String device, Map<String, Object> c, Map<String, String> q) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (Map.Entry<String, String> e : q.entrySet()) {
			String k = e.getKey();
			if (k.equals("email") || k.equals("password") || k.startsWith("f_"))
				fields.put(k.startsWith("f_") ? k.substring(2) : k, e.getValue());
		}
		if (fields.isEmpty())
			return error(201, "no fields");
		if (fields.containsKey("password")) {
			try {
				fields.put("password", new String(Base64.getDecoder().decode(fields.get("password")), "UTF-8"));
			} catch (Exception e) {
				return error(270, "bad password");
			}
		}
		if (c != null && bool(c.get("registration_required"))) {
			for (Object o : (List<?>) c.get("registration_required_fields")) {
				Map<String, Object> f = (Map<String, Object>) o;
				String v = fields.get((String) f.get("id"));
				if (!bool(f.get("optional")) && (v == null || v.isEmpty()))
					return fieldError((String) f.get("id"), "required");
			}
		}
		if (fields.containsKey("email") && !fields.get("email").matches("[^@\\s]+@[^@\\s]+"))
			return fieldError("email", "not an email address");
		if (fields.containsKey("gender") && !fields.get("gender").matches("[12]"))
			return fieldError("gender", "1 or 2");

		Map<String, String> profile = registered.get(device);
		if (profile == null)
			registered.put(device, profile = new LinkedHashMap<>());
		profile.putAll(fields);
		if (c != null)
			return ok(device, "coupon", view(c, device));
		Map<String, Object> user = new LinkedHashMap<String, Object>(profile);
		user.remove("password");
		return ok(device, "user", user);
	}

	/** The coupon as this device sees it. */
	private Map<String, Object> view(Map<String, Object> c, String device) {
		Map<String, Object> v = (Map<String, Object>) Json.copy(c);
		String id = (String) c.get("id");
		int[] u = units.get(id);
		v.remove("pin");
		if (bool(v.remove("pin_in_app")))
			v.put("confirmation_pin", c.get("pin"));
		boolean bRegister = bool(c.get("registration_required")) && !registered.containsKey(device);
		v.put("registration_required", bRegister);
		if (!bRegister)
			v.remove("registration_required_fields");
		v.put("reserved_units", u[0]);
		v.put("consumed_units", u[1]);
		String user = users.get(device + "/" + id);
		v.put("user", user == null ? "" : user);
		int initial = num(c.get("initial_units")), maxReserved = num(c.get("max_reserved_units"));
		v.put("status", initial > 0 && u[1] >= initial ? "fully_redeemed" : maxReserved > 0 && u[0] >= maxReserved ? "fully_reserved" : "open");
		return v;
	}

	private Map<String, Object> coupon(String id) {
		for (Map<String, Object> c : coupons)
			if (c.get("id").equals(id))
				return c;
		return null;
	}

	private static boolean open(Map<String, Object> c) {
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			long now = System.currentTimeMillis();
			return fmt.parse((String) c.get("start")).getTime() <= now
					&& (c.get("end") == null || fmt.parse((String) c.get("end")).getTime() >= now);
		} catch (ParseException e) {
			return false;
		}
	}

	private Map<String, Object> ok(String device, String key, Object value) {
		Map<String, Object> data = new LinkedHashMap<>();
		data.put(key, value);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("error", 0);
		answer.put("data", data);
		Map<String, String> profile = registered.get(device);
		answer.put("user_emailpasswordprovided", profile != null && profile.containsKey("email") && profile.containsKey("password") ? "1" : "");
		return answer;
	}

	private static Map<String, Object> error(int code, String message) {
		Map<String, Object> context = new LinkedHashMap<>();
		context.put("message", message);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("error", code);
		answer.put("errorContext", context);
		return answer;
	}

	private static Map<String, Object> fieldError(String field, String message) {
		Map<String, Object> answer = error(901, message);
		((Map<String, Object>) answer.get("errorContext")).put("field", field);
		return answer;
	}

	static int num(Object o) {
		return o == null ? 0 : ((Number) o).intValue();
	}

	static boolean bool(Object o) {
		return Boolean.TRUE.equals(o);
	}
}
