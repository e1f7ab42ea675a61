/*
 * Song metadata parsed from a key=value text response. FetchFromURL downloads the response and
 * splits its lines into a map. The constructor copies that map and lifts known keys into fields,
 * and other keys stay reachable through getExtra. Equality and hashing use only artist, title and
 * cover_url, which is how the poller detects an unchanged song.
 */
package sg.vallavio.audio;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import sg.vallavio.utils.HttpResponse;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;

public final class MusicMeta implements Serializable
{
	private static final long serialVersionUID = 001;

	
	/////////////////////////////////////////////////////////////////////
	// INTERNALS
	/////////////////////////////////////////////////////////////////////
	private String							cover_file 		= null;
	/**
	 * Holds every parsed pair, including the keys also copied into fields; toString prints this
	 * map.
	 */
	private final Map<String, String> 		values	 		= new HashMap<>();
	
	
	
	
	/////////////////////////////////////////////////////////////////////
	// PUBLIC
	/////////////////////////////////////////////////////////////////////
	public String getExtra(String key)				{ return values.get(key); }
	public final String songId;
	public String title;
	public String artist;
	public String cover_url;
	public String clip_url;
	public String album;
	public String lyrics;
	
	
	
	/////////////////////////////////////////////////////////////////////
	// OPERATIONS
	/////////////////////////////////////////////////////////////////////
	public synchronized void deleteImageFile()
	{
		if(!StringUtils.IsNullOrEmpty(cover_file))
		{
			final File file = new File(cover_file);
			file.delete();
		}
	}
	
	public String getImageFileName() { return cover_file; }
	
	
	
	/////////////////////////////////////////////////////////////////////
	// CONSTRUCTION
	/////////////////////////////////////////////////////////////////////
	public MusicMeta(Map<String, String> _values)
	{
		if(_values != null)
			values.putAll(_values);
		
		// "song-id" is preferred, and "id" is used when "song-id" is absent or empty. For example,
		// {"id":"42"} gives songId "42".
		String _songId = StringUtils.NullIfEmpty(values.get("song-id"));
		if(_songId == null)
			_songId = StringUtils.EmptyIfNull(values.get("id"));
		songId = _songId;
		
		artist = StringUtils.EmptyIfNull(values.get("artist"));
		title = StringUtils.EmptyIfNull(values.get("title"));
		cover_url = StringUtils.NullIfEmpty(values.get("cover-url"));
		clip_url = StringUtils.NullIfEmpty(values.get("clip-url"));
		cover_file = null;
		album = StringUtils.EmptyIfNull(values.get("album"));
		lyrics = StringUtils.EmptyIfNull(values.get("lyrics"));
	}
	public MusicMeta()			{ this(null); }
	
	
	
	
	
	/////////////////////////////////////////////////////////////////////
	// SERIALIZATION
	/////////////////////////////////////////////////////////////////////
	@Override
	public String toString()
	{
		return values.toString();
	}
	
	
	
	/////////////////////////////////////////////////////////////////////
	// HELPERS
	/////////////////////////////////////////////////////////////////////
	public static MusicMeta FetchFromURL(String metaURL)
	{
		MusicMeta meta = null;
		if(!StringUtils.IsNullOrEmpty(metaURL))
		{
			final Map<String, String> metaData = new HashMap<>();
			
			final HttpResponse response = HttpUtils.GET(metaURL, false);
			if(response != null && response.isValid())
			{
				// Each line is split at its first '=', and key and value are trimmed. Lines
				// without '=' or starting with '=' are skipped, and a repeated key overwrites the
				// earlier value. For example, "title = A = B" gives key "title" and value "A = B".
				final String values[] = response.contentToString().split("\n");
				for(String line : values)
				{
					int indx = line.indexOf('=');
					if(indx > 0)
					{
						metaData.put(line.substring(0, indx).trim(), line.substring(indx+1).trim());
					}
				}
					
				// Line breaks in lyrics arrive as the token #ENDL# and are turned back into
				// newlines here.
				final String cleanLyrics = metaData.get("lyrics"); 
				if(cleanLyrics != null)
					metaData.put("lyrics", cleanLyrics.replace("#ENDL#", "\n"));
				
				meta = new MusicMeta(metaData);
				// A response without artist or title yields null, the same as a failed request.
				if(StringUtils.IsNullOrEmpty(meta.artist) || StringUtils.IsNullOrEmpty(meta.title))
					meta = null;
			}
		}
		
		return meta;
	}
	
	
	

	
	/////////////////////////////////////////////////////////////////////
	// EQUALITY
	/////////////////////////////////////////////////////////////////////
	@Override
	public boolean equals(Object obj)
	{
		boolean isEqual = false;
		
		if(obj != null)
		{
			if(this == obj)
				isEqual = true;
			else if(obj instanceof MusicMeta)
			{
				final MusicMeta m = (MusicMeta) obj;
				
				// Artist and title have to match, and so does cover_url (null only matches null).
				if(artist != null && title != null && artist.equals(m.artist) && title.equals(m.title))
				{
					// cover_url is compared null-safely; songId, album and lyrics play no part in
					// equality.
					if(cover_url == null ? m.cover_url == null : cover_url.equals(m.cover_url))
						isEqual = true;
				}
			}
		}
		
		return isEqual;
	}
	
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		
		int hashCode = 1;
		// Hashes the same three fields that equals compares, so equal objects produce equal hash
		// codes.
		hashCode = prime*hashCode + ((artist == null) ? 0 : artist.hashCode());
		hashCode = prime*hashCode + ((title == null) ? 0 : title.hashCode());
		hashCode = prime*hashCode + ((cover_url != null) ? cover_url.hashCode() : 0);
		
		return hashCode; 
	}
}
