/*
 * Shows every gallery from the app config as a sectioned list of albums and opens an album grid
 * when an album row is tapped. Construction wires the click handler and themed labels and
 * registers with the service. It then runs onConfigUpdated with the stored config, which rebuilds
 * the gallery list, creates the adapter on first use, toggles the empty label and refreshes the
 * rows. Static helpers parse galleries from config and queue thumbnail downloads. A finished
 * download redraws the rows when its URL is an album thumbnail.
 */
package sg.vallavio.views.controllers.gallery;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.views.controllers.common.MainViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class GalleryAlbumListViewController extends TitleViewController
{
    /**
     * The same list instance is handed to the adapter, and it is cleared and refilled in place on
     * each config update.
     */
    public final ArrayList<Gallery> galleries = new ArrayList<Gallery>();
    /**
     * Maps each album thumbnail URL to a row position; only its presence is checked, to tell
     * whether a finished download concerns a shown album.
     */
    private final HashMap<String,Integer> itemsUrls = new HashMap<String, Integer>();
    private GalleryAlbumListAdapter adapter = null;
    public final ListView list_sections;
    protected final TextView lbl_empty;

    /**
     * useGallery is passed on to each album controller opened from this list.
     */
    public GalleryAlbumListViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener,TitleBar _title,final boolean useGallery) {
        super(activity,_controllerView,_listener,true,_title);
        list_sections = (ListView) findViewById(RadioactiveApp.shared.getViewIdForName("list_sections"));
        list_sections.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View vw, int pos, long id) {
                // The lookup uses the adapter's flat list, so a header row yields null and the tap
                // is ignored.
                GalleryAlbumListAdapter myAdapter = (GalleryAlbumListAdapter)list_sections.getAdapter();
                GalleryAlbum album = myAdapter.getSelectedItem(pos);
                if(album != null) {
                    mainActivity.view_main.showView(new GalleryAlbumViewController(mainActivity,GalleryAlbumListViewController.this,title,album,useGallery), MainViewController.ShowType.STACK_ADD);
                }
            }
        });
        View v = findViewById(RadioactiveApp.shared.getViewIdForName("event_header"));
        if(v instanceof  TextView) {
            final TextView tv = (TextView)v;
            mainActivity.themesManager.themeTextLabel(tv,"gallery_header");
        }
        v = findViewById(RadioactiveApp.shared.getViewIdForName("gallery__lbl_empty"));
        if(v instanceof TextView) {
            lbl_empty = (TextView)v;
        } else {
            lbl_empty = null;
        }

        // Registers for service callbacks, including the file-download completion handled below.
        mainActivity.service.registerListener(this);

        // Populates the list from the stored config right away; the adapter is first created
        // inside this call.
        onConfigUpdated(RadioactivePrefs.shared().config,true);
        initViewImages();
    }

    public GalleryAlbumListViewController(RadioactiveActivity activity, View _controllerView, IRadioactiveViewListener _listener,TitleBar _title) {
        this(activity,_controllerView,_listener,_title,false);
    }

    @Override
    public void initViewImages() {
        super.initViewImages();
        if(lbl_empty != null) {
            mainActivity.themesManager.themeTextLabel(lbl_empty,"gallery_lbl_empty");
        }
    }

    /**
     * Each key of the config's "galleries" object becomes a gallery titled with that key, using
     * the key's array as its albums. A key whose array is missing or empty is skipped; e.g.
     * "galleries": {"Events": [...], "Old": []} gives only "Events".
     */
    public static ArrayList<Gallery> fromConfig(JSONObject config) {
        ArrayList<Gallery> galleries = new ArrayList<Gallery>();
        JSONObject json_galleries = config.optJSONObject("galleries");
        if(json_galleries != null) {
            JSONArray sectionNames = json_galleries.names();
            if(sectionNames!=null) {
                int i;
                int numSections = sectionNames.length();
                for(i=0;i<numSections;i++) {
                    try {
                        final String galleryName = sectionNames.getString(i);
                        final JSONArray json_albums = json_galleries.optJSONArray(galleryName);
                        if(json_albums != null && json_albums.length() > 0) {
                            final Gallery gallery = Gallery.LoadFromJSON(galleryName,json_albums);
                            if(gallery!=null) {
                                galleries.add(gallery);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return galleries;
    }

    @Override
    public void onConfigUpdated(JSONObject config,boolean bFromCache) {
        super.onConfigUpdated(config,bFromCache);
        galleries.clear();
        galleries.addAll(fromConfig(config));

        // UPDATE THE LIST
        if(adapter==null) {
            adapter = new GalleryAlbumListAdapter(mainActivity,galleries);
            list_sections.setAdapter(adapter);
        }

        // The empty label exists only when the layout provides it, so both branches check it for
        // null.
        if(galleries.size() == 0 && lbl_empty!=null) {
            lbl_empty.setVisibility(View.VISIBLE);
        } else if(lbl_empty!=null) {
            lbl_empty.setVisibility(View.GONE);
        }

        onDataSetChanged();
    }

    /**
     * Parses the config on its own, independent of any view, and asks the service to cache each
     * item thumbnail not yet stored. Items with a null or empty thumbnail URL are skipped.
     */
    public static void downloadImages(JSONObject config,RadioactiveServiceConnection serviceConnection) {
        ArrayList<Gallery> galleries = fromConfig(config);
        for(Gallery gallery : galleries) {
            for(GalleryAlbum album : gallery.albums) {
                for(GalleryItem item: album.items) {
                    if(!StringUtils.IsNullOrEmpty(item.url_thumbnail) && !RadioactiveCacheManager.IsFileExistFromUrl(item.url_thumbnail)){
                        serviceConnection.doDownloadAndStoreToCache(item.url_thumbnail,true);
                    }
                }
            }
        }
    }

    @Override
    public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
        super.RadioactiveService__onFileDownloadOperationCompleted(fileUrl,bCompletedWithError);
        // Only a successful download of a URL in the map, meaning an album thumbnail (its first
        // item's), redraws the rows; other item thumbnails are ignored here.
        if(!bCompletedWithError) {
            Integer pos = itemsUrls.get(fileUrl);
            if(pos != null) {
                adapter.onDataSetUpdated();
            }
        }
    }

    /**
     * Positions match the adapter's flat row indexes, counting one header row per gallery. E.g. A
     * with a1 and a2, then B with b1: a1→1, a2→2, B's header takes 3, b1→4. Albums sharing a URL
     * keep the later position.
     */
    protected void onDataSetChanged() {
        int pos = 0;
        itemsUrls.clear();
        for(Gallery gallery : galleries) {
            for(GalleryAlbum album : gallery.albums) {
                pos++;
                itemsUrls.put(album.url_thumbnail,pos);
            }
            pos++;
        }

        adapter.onDataSetChanged(galleries);
    }
}
