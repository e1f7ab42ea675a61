/*
 * Checks how MusicStation.LoadFromJSON builds a station from JSON. It covers which streams are
 * kept, which missing parts drop the whole station, and that two loads of the same JSON match in
 * hash sets.
 */
package sg.vallavio.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.vallavio.app.common.RadioactiveApp;

@RunWith(RobolectricTestRunner.class)
public class MusicStationTest {
	/**
	 * The JSON uses single quotes, which org.json accepts. Its second stream is in the WMA format.
	 */
	private static final String STATION = "{'id':'913fm','name':'91.3 FM','description':'Hits','tel':'+6561234567',"
			+ "'meta.url':'http://meta.fm913.example/nowplaying?station=913fm','email':'studio@fm913.example',"
			+ "'streams':[{'url':'http://stream.fm913.example/live.mp3','format':'NATIVE_HTTP','contentType':'audio/mpeg'},"
			+ "{'url':'http://stream.fm913.example/live.wma','format':'WMA'}]}";

	@Before
	public void setUp() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
	}

	@Test
	public void goodStationKeepsItsValidStreams() throws Exception {
		MusicStation station = MusicStation.LoadFromJSON(new JSONObject(STATION));
		assertEquals("913fm", station.id);
		assertEquals("studio@fm913.example", station.email);
		// Of the two streams only the NATIVE_HTTP one is kept, so the WMA stream is dropped.
		assertEquals(1, station.streams.length);
		assertEquals(MusicStreamFormat.NATIVE_HTTP, station.getStream().format);
	}

	@Test
	public void stationWithoutValidStreamOrRequiredKeyIsDropped() throws Exception {
		JSONObject noStream = new JSONObject(STATION);
		// Removing stream 0 leaves only the WMA stream, which is not kept, so no station is made.
		noStream.getJSONArray("streams").remove(0);
		assertNull(MusicStation.LoadFromJSON(noStream));

		JSONObject noTel = new JSONObject(STATION);
		noTel.remove("tel");
		assertNull(MusicStation.LoadFromJSON(noTel));
	}

	@Test
	public void aStationLoadedTwiceIsOneHashKeyAndSoAreItsStreams() throws Exception {
		MusicStation first = MusicStation.LoadFromJSON(new JSONObject(STATION));
		MusicStation second = MusicStation.LoadFromJSON(new JSONObject(STATION));
		// HashSet.contains uses hashCode and equals, so this passes only if separately loaded
		// stations, and their streams, agree on both.
		assertTrue(new HashSet<MusicStation>(Arrays.asList(first)).contains(second));
		assertTrue(new HashSet<MusicStream>(Arrays.asList(first.streams)).contains(second.streams[0]));
	}
}
