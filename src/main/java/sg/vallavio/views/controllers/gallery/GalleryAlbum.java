/*
 * Builds albums from JSON. The array loader hands each element to the single-object loader. That
 * loader reads the title and the item list, and it takes the album thumbnail from the first parsed
 * item.
 */
package sg.vallavio.views.controllers.gallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import sg.vallavio.utils.StringUtils;

public class GalleryAlbum {
    public final String title;
    public final String url_thumbnail;
    public final List<GalleryItem> items;

    public GalleryAlbum (String _title,String _url_thumbnail,List<GalleryItem> list) {
        title = StringUtils.EmptyIfNull(_title);
        url_thumbnail = StringUtils.EmptyIfNull(_url_thumbnail);
        items = list==null?new ArrayList<GalleryItem>():list;
    }

    public static GalleryAlbum LoadFromJSON(JSONObject json) {
        List<GalleryItem> items = GalleryItem.LoadFromJSON(json.optJSONArray("items"));
        // The album thumbnail is the first item's thumbnail URL; an album with no items passes
        // null, which the constructor turns into empty text.
        return new GalleryAlbum(json.optString("title"),items!=null&&items.size()>0?items.get(0).url_thumbnail:null, items);
    }

    public static List<GalleryAlbum> LoadFromJSON(JSONArray json) {
        List<GalleryAlbum> items = new ArrayList<GalleryAlbum>();
        int numItems = json.length();
        for(int i=0;i<numItems;i++) {
            try {
                JSONObject json_item = json.getJSONObject(i);
                GalleryAlbum album = LoadFromJSON(json_item);
                items.add(album);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }
}
