/*
 * Converts Java values into org.json values and back. toJSON chooses a conversion by runtime type
 * and recurses into arrays, maps and collections; encode applies it to each entry of a map. The
 * to* methods read a JSONObject's names() or a JSONArray's positions into plain maps and arrays,
 * leaving nested values as org.json objects.
 */
package sg.vallavio.utils.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;

@SuppressWarnings("rawtypes")
public abstract class JSONUtils
{
	public static Object toJSON(Object o)
	{
		Object result = o;
		// Null becomes an empty string, not JSONObject.NULL; types with no branch below, such as
		// strings and numbers, pass through unchanged.
		if(o == null)
			return "";
		try
		{
			if( o instanceof IJSONifyableObject ) {
				result = ( (IJSONifyableObject)o ).toJSON();
			} else if( o instanceof Boolean ) {
				// Booleans are emitted as 1 or 0, not true or false.
				result = ((Boolean)o).booleanValue() ? 1 : 0;
			} else if( o instanceof Date ) {
				result = DateUtils.MakeSQLTime( (Date)o );
			} else if (o.getClass().isArray()) {
				result = new JSONArray();
				// A primitive array such as int[] passes isArray but fails this cast; the
				// exception is caught below and the original array is returned.
				for(Object obj:(Object[])o) {
					((JSONArray)result).put(toJSON(obj));
				}
			} else if( o instanceof Map ) {
				result = new JSONObject();
				Map m = (Map)o;
				for( Object k:m.keySet() ) {
					if(k instanceof String ) {
						String sK = (String)k;
						((JSONObject)result).put( sK, toJSON( m.get(k) ) );
					} else {
						// One non-String key makes the whole map come back unconverted, and the
						// partly built object is dropped.
						return o;
					}
				}
			} else if (o instanceof Collection) {
				result = new JSONArray();
				for(Object obj:(Collection)o) {
					((JSONArray)result).put(toJSON(obj));
				}
			} 
		} 
		catch (Exception e) { 
			// On any exception the unconverted input is returned rather than a partial result.
			return o;
		}

		return result;
	}

	public static JSONObject encode(HashMap<String,Object> map)
	{
		JSONObject obj = new JSONObject();
		for(Iterator<Map.Entry<String,Object>> it = map.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry<String,Object> et = it.next();
			Object o = et.getValue();

			try {
				// A JSONException drops only this entry; the remaining entries are still added.
				obj.put(et.getKey(), toJSON(o));
			} catch (JSONException e) {
			}
		}
		return obj;
	}


	public static HashMap<String,Object> toMap(JSONObject json)
	{
		HashMap<String,Object> kv = new HashMap<String,Object>();

		JSONArray keys = json.names();
		// names() is null for an object without keys
		if(keys == null)
			return kv;
		int numKeys = keys.length();

		for(int i=0; i<numKeys; i++)
		{
			try {
				String key = keys.getString(i);
				// get keeps the raw value, so nested objects and arrays stay JSONObject and
				// JSONArray.
				kv.put(key, json.get(key));
			} catch (JSONException e) {
			}
		}
		return kv;
	}

	public static HashMap<String,String> toStringMap(JSONObject json)
	{
		HashMap<String,String> kv = new HashMap<String,String>();

		JSONArray keys = json.names();
		// names() is null for an object without keys
		if(keys == null)
			return kv;
		int numKeys = keys.length();

		for(int i=0; i<numKeys; i++)
		{
			try {
				String key = keys.getString(i);
				// optString turns nested values into their string form and yields an empty string
				// when a value cannot be read.
				kv.put(key, json.optString(key));
			} catch (JSONException e) {
			}
		}
		return kv;
	}

	public static Object[] toArray(JSONArray json)
	{
		ArrayList<Object> values = new ArrayList<Object>();

		if(json != null)
		{ 
			int numKeys = json.length();

			for(int i=0; i<numKeys; i++)
			{
				// opt keeps JSONObject.NULL entries as they are; a null array gives an empty
				// result.
				values.add( json.opt(i) );
			}
		}

		return values.toArray(new Object[0]);
	}

	public static String[] toStringArray(JSONArray json)
	{
		ArrayList<String> values = new ArrayList<String>();

		if(json != null)
		{ 
			int numKeys = json.length();

			for(int i=0; i<numKeys; i++)
			{
				values.add( json.optString(i) );
			}
		}

		return values.toArray(new String[0]);
	}

	public static JSONObject createJSONObject(IJSONifyableObject o)
	{
		JSONObject obj = new JSONObject();
		try {
			// Only the simple class name is stored, so same-named classes in different packages
			// produce the same tag.
			obj.put("objClass", o.getClass().getSimpleName());
		} catch (Exception e)
		{
		}

		return obj;
	}

	public static String getNullableString(JSONObject json, String name) throws JSONException {
		// isNull is true both for a missing key and for an explicit JSON null, so both return null
		// here.
		if (json.isNull(name)) {
			return null;
		} else {
			return json.getString(name);
		}
	}

	public static String optNullableString(JSONObject json, String name) {
		if (json.isNull(name)) {
			// Unlike getNullableString, a missing or null value gives an empty string and nothing
			// is thrown.
			return "";
		} else {
			return json.optString(name);
		}
	}
}
