/*
 * Shows one album's items as a grid and opens the chosen item. A photo opens either a single-photo
 * view or an album photo view, depending on useGallery. A video goes to an external viewer through
 * an Android intent. The constructor builds one grid entry per item, carrying the item as the
 * entry's payload, then refreshes the grid and applies themed images. getViewForItem reads that
 * payload back to decide what to open.
 */
package sg.vallavio.views.controllers.gallery;

import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.common.grid.GridViewController;
import sg.vallavio.views.controllers.common.grid.GridViewItem;
import sg.vallavio.views.controllers.program.PhotoViewController;
import sg.vallavio.views.controllers.program.PhotosViewController;
import sg.vallavio.views.controllers.title.TitleBar;

public class GalleryAlbumViewController extends GridViewController {
    public final GalleryAlbum galleryAlbum;
    public final boolean useGallery;

    public GalleryAlbumViewController(RadioactiveActivity activity, IRadioactiveViewListener _listener,TitleBar _title,GalleryAlbum _galleryAlbum) {
        this(activity,_listener,_title,_galleryAlbum,false);
    }

    public GalleryAlbumViewController(RadioactiveActivity activity, IRadioactiveViewListener _listener,TitleBar _title,GalleryAlbum _galleryAlbum,boolean useGallery) {
        // The same placeholder, chosen by the first item's type (video when the album is empty),
        // is passed for both drawable arguments. The album must be non-null, because it is read
        // here before being stored.
        super(activity,_listener,_title,
                RadioactiveApp.shared.getLayoutIdForName("program_gallery"),
                RadioactiveApp.shared.getLayoutIdForName("program_item"),
                activity.themesManager.getImageDrawable((_galleryAlbum.items.size() > 0 && _galleryAlbum.items.get(0).type == GalleryItem.Type.photo?"photo__defaultthumbnail":"video__defaultthumbnail")),
                activity.themesManager.getImageDrawable((_galleryAlbum.items.size() > 0 && _galleryAlbum.items.get(0).type == GalleryItem.Type.photo?"photo__defaultthumbnail":"video__defaultthumbnail")),
                "",
                false);
        mainActivity.service.registerListener(this);
        galleryAlbum = _galleryAlbum;
        this.useGallery = useGallery;

        for(GalleryItem item : galleryAlbum.items) {
            // Each grid entry holds the item's thumbnail URL and the GalleryItem itself;
            // getViewForItem casts that payload back, so the entries must keep it.
            items.add(new GridViewItem(null, item.url_thumbnail,item));
        }

        onDataSetChanged();
        initViewImages();
    }

    @Override
    protected RadioactiveViewController getViewForItem(GridViewItem item, int index) {
        GalleryItem galleryItem = (GalleryItem)item.obj;
        if(galleryItem != null) {
            RadioactiveViewController vwController = null;
            if (galleryItem.type == GalleryItem.Type.photo) {
                if(useGallery) {
                    // With useGallery, the photo view receives the whole album plus the chosen
                    // index instead of a single item.
                    vwController = new PhotosViewController(mainActivity,
                            LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("photo"), null),
                            this,
                            title,
                            galleryAlbum,
                            index);

                } else {
                    vwController = new PhotoViewController(mainActivity,
                            LayoutInflater.from(mainActivity).inflate(RadioactiveApp.shared.getLayoutIdForName("photo"), null),
                            this,
                            title,
                            galleryItem);
                }
            } else if(galleryItem.type == GalleryItem.Type.video) {
                // A video is handed to whichever app handles ACTION_VIEW for its media URL, and
                // null is returned so that no in-app view is produced.
                mainActivity.startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(galleryItem.url_media)));
            }

            return vwController;
        } else {
            return null;
        }
    }
}
