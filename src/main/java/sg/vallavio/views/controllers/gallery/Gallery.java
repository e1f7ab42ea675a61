/*
 * Holds one named section of albums built from a JSON array of album objects; the constructor
 * turns a null title into empty text and a null album list into a new empty list.
 */
package sg.vallavio.views.controllers.gallery;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import sg.vallavio.utils.StringUtils;

public class Gallery {
    public final String title;
    public final List<GalleryAlbum> albums;

    public Gallery (String _title,List<GalleryAlbum> list) {
        title = StringUtils.EmptyIfNull(_title);
        albums = list==null?new ArrayList<GalleryAlbum>():list;
    }

    public static Gallery LoadFromJSON(String title,JSONArray items) {
        return new Gallery(title, GalleryAlbum.LoadFromJSON(items));
    }
}
