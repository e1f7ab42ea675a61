/*
 * Holds an HTTP status code and raw body, with helpers that check for a non-empty 200 response and
 * turn the body into text, a JSON object or a JSON array. Parse failures yield empty JSON
 * containers instead of exceptions, and the JSON form pairs the status with the body text under
 * "payload".
 */
package sg.vallavio.utils;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.utils.json.IJSONifyableObject;

public class HttpResponse implements IJSONifyableObject
{
    public int status;
    public byte[] content;

    public HttpResponse(int status)
    {
        this(status, null);
    }

    public HttpResponse(int status, byte[] content)
    {
        this.status = status;
        this.content = content;
    }

    public boolean isValid()
    {
        // A 200 with an empty byte array is not valid.
        return status == HttpURLConnection.HTTP_OK && content != null && content.length > 0;
    }

    public String contentToString()
    {
        // Decodes with the platform default charset and trims surrounding whitespace; a null body
        // gives an empty string.
        return content != null ? new String(content).trim() : "";
    }

    public JSONObject contentToJSONObject()
    {
        JSONObject json = null;

        try
        {
            json = new JSONObject(contentToString());
        }
        catch (JSONException ex)
        {
            // An empty or non-object body ends up here, so callers get an empty object either way.
            json = new JSONObject();
        }

        return json;
    }

    public JSONArray contentToJSONArray()
    {
        JSONArray json = null;

        try
        {
            json = new JSONArray(contentToString());
        }
        catch (JSONException ex)
        {
            json = new JSONArray();
        }

        return json;
    }

    @Override
    public String toString()
    {
        return toJSON().toString();
    }

    @Override
    public JSONObject toJSON()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("status", status);
            json.put("payload", contentToString());
        }
        catch (JSONException ex)
        {
        }

        return json;
    }
}
