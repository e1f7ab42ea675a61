/*
 * Shows one podcast feed as a list of dated sections and reports taps on episodes to its Listener.
 * The controller owns the list adapter, binds it to the list view, and keeps a map from thumbnail
 * URLs to item indices. It registers with the service, so a completed, error-free download of one
 * of those thumbnails redraws the list, and the new image then comes out of the cache.
 */
package sg.vallavio.views.controllers.podcast;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.HashMap;

import sg.vallavio.app.common.IRadioactiveViewListener;
import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveViewController;
import sg.vallavio.views.controllers.title.TitleBar;
import sg.vallavio.views.controllers.title.TitleViewController;

public class PodcastsFeedViewController extends TitleViewController
{
    public static interface Listener extends IRadioactiveViewListener
    {
        /**
         * Called with the tapped episode and this controller, so the listener can open the
         * episode's view.
         */
        public void MoreSectionsList__openView_sectionItem( final PodcastItem item, final RadioactiveViewController controller );
    }

    /**
     * Keys are thumbnail URLs and values are running item indices over all entries; only whether a
     * URL is present is checked later.
     */
    private final HashMap<String, Integer> itemsUrls = new HashMap<String, Integer>();

    public final PodcastsViewFeed feed;

    public final ListView list_sections;
    protected final ImageView img_bg;
    final PodcastsFeedListAdapter adapter;

    public PodcastsFeedViewController( final RadioactiveActivity activity, final View _controllerView,
                                       final Listener _listener, final TitleBar _title, final PodcastsViewFeed _feed )
    {
        // The constructor takes a Listener, which is what allows the click handler below to cast
        // the stored listener back to it.
        super( activity, _controllerView, _listener, true, _title );

        this.feed = _feed;
        this.adapter = new PodcastsFeedListAdapter( mainActivity, feed );

        if ( RadioactiveApp.shared != null )
        {
            this.list_sections = (ListView) findViewById( RadioactiveApp.shared.getViewIdForName( "list_sections" ) );

            this.list_sections.setOnItemClickListener( new AdapterView.OnItemClickListener()
            {
                @Override
                public void onItemClick( AdapterView<?> parent, View v, int pos, long id )
                {
                    // The adapter is read back from the list, and getSelectedItem yields null for
                    // header rows, so taps on headers are ignored.
                    final PodcastsFeedListAdapter madapter = ( (PodcastsFeedListAdapter) PodcastsFeedViewController.this.list_sections
                        .getAdapter() );
                    final PodcastItem item = madapter.getSelectedItem( pos );
                    final IRadioactiveViewListener m_listener = PodcastsFeedViewController.this.listener.get();

                    if ( ( item != null ) && ( m_listener != null ) )
                    {
                        ( (Listener) m_listener ).MoreSectionsList__openView_sectionItem( item,
                            PodcastsFeedViewController.this );
                    }
                }
            } );

            this.list_sections.setAdapter( adapter );
            // Fills the URL map before any download callback can arrive; this only happens when
            // the views exist.
            this.onDataSetChanged();

            final View view = findViewById( RadioactiveApp.shared.getViewIdForName( "podcasts_feed__img_bg" ) );
            // The instanceof test also covers a missing view, because null fails it.
            this.img_bg = ( ( view instanceof ImageView ) ? ( (ImageView) view ) : null );
        }
        else
        {
            this.list_sections = null;
            this.img_bg = null;
        }

        // Registering with the service is what routes download completions to the callback below.
        mainActivity.service.registerListener( this );
        this.initViewImages();
    }

    @Override
    public void setBackgroudDrawable( final Drawable image )
    {
        if ( this.img_bg != null )
        {
            if ( image != null )
            {
                this.img_bg.setImageDrawable( image );
            }
            else
            {
                this.img_bg.setVisibility( View.GONE );
            }
        }
        else
        {
            super.setBackgroudDrawable( image );
        }
    }

    @Override
    public void RadioactiveService__onFileDownloadOperationCompleted( final String fileUrl,
                                                                      final boolean bCompletedWithError )
    {
        super.RadioactiveService__onFileDownloadOperationCompleted( fileUrl, bCompletedWithError );

        // Failed downloads cause no redraw. Successful ones redraw only when the URL belongs to
        // one of this feed's thumbnails.
        if ( !bCompletedWithError )
        {
            int itemPos = ( ( this.itemsUrls.get( fileUrl ) == null ) ? -1 : this.itemsUrls.get( fileUrl ) );

            if ( itemPos != -1 )
            {
                this.adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Rebuilds the URL map from the current feed. For example, entries with 2 and 1 items give
     * indices 0, 1 and 2. A URL shared by several items keeps the index of the last one.
     */
    protected void onDataSetChanged()
    {
        this.itemsUrls.clear();
        int i = 0;

        for ( final PodcastsViewFeed.Entry entry: feed.entries )
        {
            for ( final PodcastItem item: entry.items )
            {
                itemsUrls.put( item.thumbnailUrl, i );
                i += 1;
            }
        }
    }
}
