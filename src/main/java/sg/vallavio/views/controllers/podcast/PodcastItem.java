/*
 * Holds one podcast episode as an immutable set of public fields and builds it from a JSON object.
 * LoadFromJSON reads every field by key, parses the date string through DateUtils, and returns
 * null when any key is missing or parsing throws.
 */
package sg.vallavio.views.controllers.podcast;

import java.util.Date;

import org.json.JSONObject;

import sg.vallavio.utils.DateUtils;

public class PodcastItem
{
    public final String title, description, guid;
    public final Date date;
    public final String link, author, subtitle;
    public final String summary, duration, thumbnailUrl, mediaUrl, mediaType;

    public PodcastItem(
        final String _title, final String _description, final String _guid, final Date _date,
        final String _link, final String _author, final String _subtitle, final String _summary,
        final String _duration, final String _thumbnailUrl, final String _mediaUrl, final String _mediaType )
    {
        this.title = _title;
        this.description = _description;
        this.guid = _guid;
        this.date = _date;
        this.link = _link;
        this.author =_author;
        this.subtitle = _subtitle;
        this.summary = _summary;
        this.duration = _duration;
        this.thumbnailUrl = _thumbnailUrl;
        this.mediaUrl = _mediaUrl;
        this.mediaType = _mediaType;
    }

    /**
     * Requires all twelve keys. The JSON key names differ from some field names: "thumbnail" fills
     * thumbnailUrl, "media" fills mediaUrl and "type" fills mediaType.
     */
    public static PodcastItem LoadFromJSON( final JSONObject json )
    {
        PodcastItem item;

        try
        {
            // getString throws when a key is absent, so a single missing key drops the whole item
            // rather than leaving that one field null.
            item = new PodcastItem( json.getString( "title" ), json.getString( "description" ), json.getString( "guid" ),
                                    DateUtils.ParseSQLTime( json.getString( "date" ) ),
                                    json.getString( "link" ), json.getString( "author" ), json.getString( "subtitle" ),
                                    json.getString( "summary" ), json.getString( "duration" ),
                                    json.getString( "thumbnail" ), json.getString( "media" ), json.getString( "type" ) );
        }
        catch ( final Exception e )
        {
            e.printStackTrace();
            // Callers must check for null, because a failure is only printed here and never
            // rethrown.
            item = null;
        }

        return ( item );
    }
}
