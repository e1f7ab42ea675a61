/*
 * Flattens an array of podcast sections into a single list, with a title header row for each
 * section followed by one row per feed it contains. Position lookups walk the sections in display
 * order. Header and feed rows use different layouts, and a recycled view is reused only when its
 * holder matches. Only feed rows are enabled, and getSelectedItem maps a tapped position back to
 * its PodcastsViewFeed.
 */
package sg.vallavio.views.controllers.podcast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import sg.vallavio.app.common.RadioactiveActivity;
import sg.vallavio.app.common.RadioactiveApp;

public class PodcastsSectionsListAdapter extends BaseAdapter
{
    public final RadioactiveActivity mainActivity;
    public final LayoutInflater mInflater;

    private PodcastsViewSection[] sections;

    public PodcastsSectionsListAdapter( final Context _context, final PodcastsViewSection[] _sections )
    {
        this.mainActivity = (RadioactiveActivity) _context;
        this.mInflater = LayoutInflater.from( _context );
        this.sections = _sections;
    }

    /**
     * Rows are counted through getItemsCount but walked through getItems, so the two must agree or
     * positions will not match. For example, sections with 2 and 4 feeds give 3 + 5 = 8 rows.
     */
    public int getCount()
    {
        int count = 0;

        for ( final PodcastsViewSection section: sections )
        {
            count += section.getItemsCount() + 1;
        }

        return ( count );
    }

    /**
     * Returns the position rather than the row object; getSelectedItem gives the feed.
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

    private View getView( final PodcastsViewSection section, final View _convertView )
    {
        View convertView = _convertView;

        // A recycled header view is kept only if it was built as a header, since item rows use
        // another layout.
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

        this.mainActivity.themesManager.themeTextLabel( holder.title, "podcasts_section_header" );
        holder.title.setText( section.title );

        return ( convertView );
    }

    static class ItemViewHolder
    {
        TextView  title;
        ImageView thumbnail;
    }

    private View getView( final PodcastsViewFeed item, final View _convertView )
    {
        View convertView = _convertView;

        // Recycled item views are kept only when their tag is an ItemViewHolder.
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
            convertView = this.mInflater.inflate( RadioactiveApp.shared.getLayoutIdForName( "podcasts_sections_list_item" ), null );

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

        this.mainActivity.themesManager.themeTextLabel( holder.title, "podcasts_item_title" );
        holder.title.setText( item.title );
        // Every feed row shows the default thumbnail. newDrawable gives each row its own instance
        // instead of one drawable object shared by all rows.
        holder.thumbnail.setImageDrawable( this.mainActivity.themesManager.getImageDrawable( "podcast__defaultthumbnail" ).getConstantState().newDrawable() );

        return ( convertView );
    }

    /**
     * Makes the list ask isEnabled for each row, so section headers cannot be selected.
     */
    public boolean areAllItemsEnabled()
    {
        return ( false );
    }

    /**
     * Matches the position against a running row count: each section header first, then its feeds.
     * For example, with sections of 2 and 4 feeds, position 3 is the second header and position 4
     * is that section's first feed. Positions past the end return null.
     */
    private synchronized Object getItemAtPosition( final int position )
    {
        int pos = 0;

        for ( final PodcastsViewSection section: sections )
        {
            if ( pos++ == position )
            {
                return ( section );
            }

            for ( final PodcastsViewFeed item: section.getItems() )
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
        final Object obj = getItemAtPosition( position );

        // Exact class comparison, so only feed rows are enabled.
        return ( ( obj == null ) ? false : obj.getClass().equals( PodcastsViewFeed.class ) );
    }

    public View getView( final int position, final View convertView, final ViewGroup parent )
    {
        View view = null;
        final Object obj = this.getItemAtPosition( position );

        if ( obj != null )
        {
            if ( obj instanceof PodcastsViewFeed )
            {
                view = getView( (PodcastsViewFeed) obj, convertView );
            }
            else
            if ( obj instanceof PodcastsViewSection )
            {
                view = getView( (PodcastsViewSection) obj, convertView );
            }
        }

        return ( view );
    }

    /**
     * Replaces the section array. onDataSetUpdated only redraws the existing sections.
     */
    public synchronized void onDataSetChanged( final PodcastsViewSection[] _sections )
    {
        this.sections = _sections;
        this.notifyDataSetChanged();
    }

    public synchronized void onDataSetUpdated()
    {
        this.notifyDataSetChanged();
    }

    public final PodcastsViewFeed getSelectedItem( final int position )
    {
        final Object obj = getItemAtPosition( position );

        return ( ( ( obj != null ) && ( obj instanceof PodcastsViewFeed ) ) ? ( (PodcastsViewFeed) obj ) : null );
    }
}
