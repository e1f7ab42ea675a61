package server;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Part of the stand-in for the station's servers: the station's playlist (playlist.json), on air one
 * entry after the other, each for the same period, looping. Entries are songs or ad breaks
 * ({"ad":{…}}). The ICY metadata of the stream, the now-playing reply and the last-played list are
 * all read from what it has played.
 */
final class Playlist
{
	static final int kMaxHistory = 20;

	private final List<Map<String, Object>> entries;
	private long periodMillis;
	// Newest first: {entry index, start time}.
	private final LinkedList<long[]> history = new LinkedList<>();
	private int next;
	private long nextStart;

	Playlist(List<Map<String, Object>> _entries, long _periodMillis) {
		entries = _entries;
		periodMillis = _periodMillis;
		long now = System.currentTimeMillis();
		history.addFirst(new long[] {0, now});
		next = 1 % entries.size();
		nextStart = now + periodMillis;
	}

	/** The entry on air now starts over the new period. */
	synchronized void setPeriod(long millis) {
		advance();
		periodMillis = millis;
		nextStart = System.currentTimeMillis() + millis;
	}

	private void advance() {
		long now = System.currentTimeMillis();
		while (nextStart <= now) {
			history.addFirst(new long[] {next, nextStart});
			if (history.size() > kMaxHistory)
				history.removeLast();
			next = (next + 1) % entries.size();
			nextStart += periodMillis;
		}
	}

	synchronized Map<String, Object> onAir() {
		advance();
		return entries.get((int) history.getFirst()[0]);
	}

	/** The last song started (an ad break keeps the song before it), or null before any song. */
	synchronized Map<String, Object> currentSong() {
		advance();
		for (long[] play : history) {
			Map<String, Object> e = entries.get((int) play[0]);
			if (!e.containsKey("ad"))
				return e;
		}
		return null;
	}

	Map<String, Object> song(String id) {
		for (Map<String, Object> e : songs())
			if (e.get("id").equals(id))
				return e;
		return null;
	}

	List<Map<String, Object>> songs() {
		List<Map<String, Object>> l = new ArrayList<>();
		for (Map<String, Object> e : entries)
			if (!e.containsKey("ad"))
				l.add(e);
		return l;
	}

	/** The songs played, newest (the one on air) first, with their start time. */
	synchronized List<Object> lastPlayed() {
		advance();
		SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
		List<Object> l = new ArrayList<>();
		for (long[] play : history) {
			Map<String, Object> e = entries.get((int) play[0]);
			if (e.containsKey("ad"))
				continue;
			Map<String, Object> item = new LinkedHashMap<>();
			item.put("playedtime", fmt.format(play[1]));
			item.put("song", e);
			l.add(item);
		}
		return l;
	}

	/** The ICY metadata text of the entry on air. */
	String icyMetadata() {
		Map<String, Object> e = onAir();
		@SuppressWarnings("unchecked")
		Map<String, Object> ad = (Map<String, Object>) e.get("ad");
		if (ad != null) {
			return "StreamTitle='" + clean(ad.get("title")) + "';adw_ad='true';durationMilliseconds='" + ad.get("durationMilliseconds")
					+ "';insertionType='" + ad.get("insertionType") + "';metadata='adswizzContext=" + clean(ad.get("context")) + "';";
		}
		Map<String, Object> song = new LinkedHashMap<>();
		for (String k : new String[] {"id", "artist", "track", "coverUrl"})
			song.put(k, e.containsKey(k) ? e.get(k) : "");
		Map<String, Object> current = new LinkedHashMap<>();
		current.put("current_song", song);
		try {
			return "StreamTitle='" + clean(e.get("artist")) + " - " + clean(e.get("track")) + "';StreamUrl='"
					+ URLEncoder.encode(Json.write(current), "UTF-8") + "';";
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex);
		}
	}

	// Quotes and semicolons delimit the ICY fields.
	private static String clean(Object o) {
		return String.valueOf(o).replace("'", "").replace(";", "");
	}
}
