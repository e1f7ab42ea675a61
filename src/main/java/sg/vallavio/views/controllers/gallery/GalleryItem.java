/*
 * Parses gallery entries from a JSON array into immutable items of video or photo type, keeping
 * only the entries that parse; a failing entry is logged and skipped.
 */
package sg.vallavio.views.controllers.gallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GalleryItem {
    public final String id;
    public final Type type;
    public final String url_media;
    public final String url_thumbnail;
    public final String title;
    public final String description;

    public GalleryItem (String _id,Type _type,String _url_media,String _url_thumbnail,String _title,String _description) {
        id = _id;
        type = _type;
        url_media = _url_media;
        url_thumbnail = _url_thumbnail;
        title = _title;
        description = _description;
    }

    public enum Type {video,photo}

    public static List<GalleryItem> LoadFromJSON(JSONArray json) {
        List<GalleryItem> items = new ArrayList<GalleryItem>();
        int numItems = json.length();
        for(int i=0;i<numItems;i++) {
            try {
                JSONObject json_item = json.getJSONObject(i);
                // valueOf requires the exact lowercase constant name "video" or "photo"; any other
                // text throws and the entry is dropped.
                Type type = Type.valueOf(json_item.getString("type"));
                // id, type, media and thumbnail are required, since getString throws when they are
                // absent, while a missing title or description falls back to the empty string
                // through optString.
                items.add( new GalleryItem(json_item.getString("id"),type,json_item.getString("media"),json_item.getString("thumbnail"),json_item.optString("title"),json_item.optString("description")));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
