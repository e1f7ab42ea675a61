/*
 * Flattens a podcast feed into a single list, with a date header row for each entry followed by
 * one row per episode. Every lookup walks the entries in the same order to map a list position to
 * a header or an item. Header and item rows use different layouts and holders, so recycled views
 * are reused only when their holder type matches. Only item rows are enabled, and getSelectedItem
 * turns a tapped position back into a PodcastItem.
 */
package sg.vallavio.views.controllers.podcast;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.StringUtils;

public class PodcastsFeedListAdapter extends BaseAdapter
{
    public final static SimpleDateFormat dateFmt   = new SimpleDateFormat( "dd/MM/yyyy" );

    public final RadioactiveActivity mainActivity;
    public final LayoutInflater mInflater;

    private PodcastsViewFeed feed;

    public PodcastsFeedListAdapter( final Context _context, final PodcastsViewFeed _feed )
    {
        this.mainActivity = (RadioactiveActivity) _context;
        this.mInflater = LayoutInflater.from( _context );
        this.feed = _feed;
    }

    /**
     * Each entry adds one header row plus its items. For example, entries holding 3 and 1 items
     * give 4 + 2 = 6 rows.
     */
    public int getCount()
    {
        int count = 0;

        for ( final PodcastsViewFeed.Entry entry: this.feed.entries )
        {
            count += entry.items.size() + 1;
        }

        return ( count );
    }

    /**
     * Returns the position itself rather than the row object; getSelectedItem resolves the actual
     * episode.
     */
    public Object getItem( final int position )
    {
        return ( position );
    }

    public long getItemId( final int position )
    {
        return ( position );
    }

    static class HeaderViewHolder
    {
        TextView  title;
    }

    private View getView( final PodcastsViewFeed.Entry feedEntry, final View _convertView )
    {
        View convertView = _convertView;

        // A recycled view of the other row kind has the wrong layout, so it is discarded and a new
        // one is inflated.
        if ( convertView != null )
        {
            if ( !convertView.getTag().getClass().equals( HeaderViewHolder.class ) )
            {
                convertView = null;
            }
        }

        final HeaderViewHolder holder;

        if ( convertView == null )
        {
            convertView = this.mInflater.inflate( RadioactiveApp.shared.getLayoutIdForName( "common_list_header" ), null );

            holder = new HeaderViewHolder();

            holder.title = (TextView) convertView.findViewById(
                RadioactiveApp.shared.getViewIdForName( "title" ) );

            convertView.setTag( holder );
        }
        else
        {
            holder = (HeaderViewHolder) convertView.getTag();
        }

        this.mainActivity.themesManager.themeTextLabel( holder.title, "podcasts_feed_section_header" );
        // The header text is the entry's date in day/month/year form.
        holder.title.setText( dateFmt.format( feedEntry.date ) );

        return ( convertView );
    }

    static class ItemViewHolder
    {
        TextView  title;
        ImageView thumbnail;
    }

    private View getView( final PodcastItem item, final View _convertView )
    {
        View convertView = _convertView;

        if ( convertView != null )
        {
            if ( !convertView.getTag().getClass().equals( ItemViewHolder.class ) )
            {
                convertView = null;
            }
        }

        final ItemViewHolder holder;

        if ( convertView == null )
        {
            convertView = this.mInflater.inflate( RadioactiveApp.shared.getLayoutIdForName( "podcasts_feed_list_item" ), null );

            holder = new ItemViewHolder();

            holder.title = (TextView) convertView.findViewById( RadioactiveApp.shared.getViewIdForName( "title" ) );

            holder.thumbnail = (ImageView) convertView.findViewById(
                RadioactiveApp.shared.getViewIdForName( "thumbnail" ) );

            convertView.setTag( holder );
        }
        else
        {
            holder   = (ItemViewHolder) convertView.getTag();
        }

        this.mainActivity.themesManager.themeTextLabel( holder.title, "podcasts_feed_item_title" );
        holder.title.setText( item.title );

        Drawable img = null;

        // Uses the cached thumbnail file when the URL resolves to one, and otherwise falls back to
        // the theme's default thumbnail. A recycled row therefore never keeps a previous item's
        // image.
        if ( !StringUtils.IsNullOrEmpty( item.thumbnailUrl ) )
        {
            final String fileName = RadioactiveCacheManager.GetAbsoluteFilenameFromUrl( item.thumbnailUrl );

            if ( !StringUtils.IsNullOrEmpty( fileName ) )
            {
                img = RadioactiveCacheManager.GetFileDrawable( fileName, true );
            }
        }

        if ( img == null )
        {
            holder.thumbnail.setImageDrawable( this.mainActivity.themesManager.getImageDrawable( "podcast__defaultthumbnail" ) );
        }
        else
        {
            holder.thumbnail.setImageDrawable( img );
        }

        return ( convertView );
    }

    /**
     * Returning false makes the list consult isEnabled for each row, which is how the headers are
     * made unselectable.
     */
    public boolean areAllItemsEnabled()
    {
        return ( false );
    }

    /**
     * Walks headers and items in display order, counting rows. With entries of 3 and 1 items,
     * position 0 is the first header, 1 to 3 are its items, 4 is the second header and 5 is its
     * item. A position past the end yields null.
     */
    private synchronized Object getItemAtPosition( final int position )
    {
        int pos = 0;

        for ( final PodcastsViewFeed.Entry entry: this.feed.entries )
        {
            if ( pos++ == position )
            {
                return ( entry );
            }

            for ( final PodcastItem item: entry.items )
            {
                if ( pos++ == position )
                {
                    return ( item );
                }
            }
        }

        return ( null );
    }

    public boolean isEnabled( final int position )
    {
        // Only episode rows are enabled; header rows and out-of-range positions are not.
        final Object obj = getItemAtPosition( position );

        return ( ( obj == null ) ? false : obj.getClass().equals( PodcastItem.class ) );
    }

    public View getView( final int position, final View convertView, final ViewGroup parent )
    {
        View view = null;
        final Object obj = this.getItemAtPosition( position );

        // An unresolvable position leaves the view null.
        if ( obj != null )
        {
            if ( obj instanceof PodcastItem )
            {
                view = getView( (PodcastItem) obj, convertView );
            }
            else
            if ( obj instanceof PodcastsViewFeed.Entry )
            {
                view = getView( (PodcastsViewFeed.Entry) obj, convertView );
            }
        }

        return ( view );
    }

    /**
     * Replaces the whole feed. onDataSetUpdated only redraws the current feed, for example after
     * thumbnails have arrived.
     */
    public synchronized void onDataSetChanged( final PodcastsViewFeed _feed )
    {
        this.feed = _feed;
        this.notifyDataSetChanged();
    }

    public synchronized void onDataSetUpdated()
    {
        this.notifyDataSetChanged();
    }

    public final PodcastItem getSelectedItem( final int position )
    {
        final Object obj = getItemAtPosition( position );

        return ( ( ( obj != null ) && ( obj instanceof PodcastItem ) ) ? ( (PodcastItem) obj ) : null );
    }
}
