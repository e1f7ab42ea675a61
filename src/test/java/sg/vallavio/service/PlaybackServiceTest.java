/*
 * Plays stations through the app's RadioactiveService and its RadioactiveServiceConnection under
 * Robolectric. It checks the listener callbacks, the foreground notification, stream fallback and
 * recovery, the sleep timer, cache downloads, data counting and phone-state listening. Before each
 * test the service is bound and a Recorder is registered as the connection's listener, and after
 * each test doStopPlayback runs. Stations are built from the stub server's config with their
 * streams cut to the formats a test needs. Two tests stand up their own socket server that relays
 * the station's AAC stream with chosen delays and lengths.
 */
package sg.vallavio.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedMessageQueue;
import org.robolectric.shadows.util.DataSource;

import net.selsadex.AppHost;
import net.selsadex.R;
import net.selsadex.XMainActivity;
import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.analytics.datacounter.DataCounter;
import sg.vallavio.analytics.datacounter.DataUsage;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicPlayer;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.audio.MusicStream;
import sg.vallavio.audio.MusicStreamFormat;
import sg.vallavio.utils.HttpResponse;
import sg.vallavio.utils.HttpUtils;

/**
 * The station played through the app's service connection, with the station server's streams.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {
	private RadioactiveService service;
	private RadioactiveServiceConnection connection;
	/**
	 * A new recorder per test instance, registered in bind, collects the callbacks in arrival
	 * order.
	 */
	private final Recorder recorder = new Recorder();

	@Before
	public void bind() {
		service = AppHost.bindService();
		connection = new RadioactiveServiceConnection(null, new Handler(Looper.getMainLooper()));
		connection.registerListener(recorder);
		assertTrue(AppHost.waitFor(() -> recorder.bConnected, 5000));
	}

	@After
	public void stop() {
		// Stops whatever the test started, then idles the main looper so the stop's posted work
		// runs before the next test binds.
		connection.doStopPlayback();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void playsTheNativeStreamInTheForeground() throws Exception {
		MusicStation station = station(MusicStreamFormat.NATIVE_HTTP);
		connection.doStartPlaybackWithStation(station);

		// Both the playback start and the audio stream start callbacks must arrive.
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("start") && recorder.events.contains("streamStart"), 10000));
		// While playing, the service is in the foreground with a notification that shows the
		// station name and opens XMainActivity.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		assertFalse(shadowOf(service).isForegroundStopped());
		assertEquals(station.name, notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(XMainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals(station.getStream().url, MusicPlayer.GetCurrentStation().getStream().url);
	}

	@Test
	public void playsTheAacStreamThroughBass() throws Exception {
		connection.doStartPlaybackWithStation(station(MusicStreamFormat.AAC));

		assertTrue(AppHost.waitFor(() -> recorder.events.contains("start"), 10000));
		// The AAC stream also reports StreamReady on its way to starting.
		assertTrue(recorder.events.contains("status:" + R.string.Audio__StreamReady));
		assertTrue(recorder.events.contains("streamStart"));
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		assertFalse(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void stopsWithTheStatusTexts() throws Exception {
		connection.doStartPlaybackWithStation(station(MusicStreamFormat.NATIVE_HTTP));
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("start"), 10000));

		connection.doStopPlayback();

		// Using lastIndexOf against indexOf of start waits for a stop that came after the start.
		assertTrue(AppHost.waitFor(() -> recorder.events.lastIndexOf("stop") > recorder.events.indexOf("start"), 5000));
		// inOrder requires these events in this order, while allowing other events between them.
		assertTrue(recorder.inOrder("status:" + R.string.Audio__CheckingStream, "status:" + R.string.Audio__StreamReady, "start",
				"status:" + R.string.Audio__Stopped, "stop"));
		assertFalse(MusicPlayer.IsPlaying());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void nowPlayingOfTheNativeStreamComesFromMetaUrlWithItsCover() throws Exception {
		connection.doStartPlaybackWithStation(station(MusicStreamFormat.NATIVE_HTTP));

		// Waits until some meta has arrived and its cover download has completed. False in
		// downloads means the download completed without an error.
		assertTrue(AppHost.waitFor(() -> recorder.lastMeta != null && recorder.downloads.containsKey(recorder.lastMeta.cover_url), 15000));
		MusicMeta meta = recorder.lastMeta;
		assertTrue(meta.artist.length() > 0 && meta.title.length() > 0);
		assertFalse(recorder.downloads.get(meta.cover_url));
		assertTrue(new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(meta.cover_url)).length() > 0);
	}

	@Test
	public void nowPlayingOfTheAacStreamComesFromItsIcyStreamUrl() throws Exception {
		// An empty meta url leaves the ICY metadata inside the AAC stream as the only source of
		// now-playing.
		MusicStation station = station("", MusicStreamFormat.AAC);
		connection.doStartPlaybackWithStation(station);

		assertTrue(AppHost.waitFor(() -> recorder.lastMeta != null && recorder.downloads.containsKey(recorder.lastMeta.cover_url), 15000));
		assertTrue(recorder.lastMeta.artist.length() > 0 && recorder.lastMeta.title.length() > 0);
		assertFalse(recorder.downloads.get(recorder.lastMeta.cover_url));
	}

	@Test
	public void aStreamTheServerDoesNotHaveReportsTheFailureAndDoesNotPlay() throws Exception {
		MusicStation station = station(MusicStreamFormat.NATIVE_HTTP);
		// Replaces the stream with a URL the stub server does not serve.
		station.streams[0] = new MusicStream("http://stream.fm913.example/gone.mp3", MusicStreamFormat.NATIVE_HTTP, "audio/mpeg");
		connection.doStartPlaybackWithStation(station);

		assertTrue(AppHost.waitFor(() -> recorder.events.contains("status:" + R.string.Audio__errConnFailed), 10000));
		// Idles one more second so that any late start would show up before the negative checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(recorder.events.contains("start"));
		assertFalse(MusicPlayer.IsPlaying());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aFailingStreamMovesToTheNextStream() throws Exception {
		// Every MediaPlayer source gets 600000 ms of media, a 10 ms preparation and a SERVER_DIED
		// error 500 ms into playback, so the native stream fails soon after it starts.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> {
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(600000, 10);
			info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
			return info;
		});
		// Native comes first and AAC second. selectedStream 0 starts on the native stream, so
		// after its error the player tries the AAC stream, which plays.
		MusicStation station = station(MusicStreamFormat.NATIVE_HTTP, MusicStreamFormat.AAC);
		station.selectedStream = 0;
		connection.doStartPlaybackWithStation(station);

		assertTrue(AppHost.waitFor(() -> recorder.events.contains("status:" + R.string.Audio__errConnTryNextURL), 10000));
		assertTrue(AppHost.waitFor(() -> MusicPlayer.IsPlaying(), 10000));
		assertEquals(MusicStreamFormat.AAC, MusicPlayer.GetCurrentStation().getStream().format);
	}

	@Test
	public void theSleepTimerStopsPlaybackAndCancellingKeepsPlaying() throws Exception {
		connection.doStartPlaybackWithStation(station(MusicStreamFormat.NATIVE_HTTP));
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("start"), 10000));

		// The 1000 ms timer is deactivated before it fires, and idling 2 s shows that it did
		// nothing.
		connection.activateStopPlaybackTimer(1000);
		connection.deactivateStopPlaybackTimer();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(MusicPlayer.IsPlaying());
		assertFalse(recorder.events.contains("timer"));

		// Left active, the timer fires, stopping the player and clearing the connection's playback
		// flag.
		connection.activateStopPlaybackTimer(1000);
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("timer"), 5000));
		assertFalse(MusicPlayer.IsPlaying());
		assertFalse(connection.audioStatus.isPlaybackStarted());
	}

	@Test
	public void downloadsToTheCacheAndFlagsAMissingFile() throws Exception {
		String url = "http://img.fm913.example/covers/s3.png";
		String missing = "http://img.fm913.example/covers/none.png";
		// The two downloads run together; the second URL has no file on the stub server.
		connection.doDownloadAndStoreToCache(url, false);
		connection.doDownloadAndStoreToCache(missing, false);

		assertTrue(AppHost.waitFor(() -> recorder.downloads.containsKey(url) && recorder.downloads.containsKey(missing), 10000));
		assertFalse(recorder.downloads.get(url));
		// true means the download completed with an error.
		assertTrue(recorder.downloads.get(missing));
		assertTrue(new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url)).length() > 0);
	}

	@Test
	public void keepsSessionValues() {
		connection.Session__setValue("sleep.label", "30 min");
		assertEquals("30 min", connection.Session__getValue("sleep.label"));
		connection.Session__reset();
		assertEquals(null, connection.Session__getValue("sleep.label"));
	}

	@Test
	public void airplaneModeStopsPlaybackAndResumesIt() throws Exception {
		connection.doStartPlaybackWithStation(station(MusicStreamFormat.NATIVE_HTTP));
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("start"), 10000));

		// An airplane mode broadcast whose state extra is true stops playback; one with false
		// starts it again.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		assertTrue(AppHost.waitFor(() -> !MusicPlayer.IsPlaying() && !connection.audioStatus.isPlaybackStarted(), 5000));

		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
		assertTrue(AppHost.waitFor(() -> connection.audioStatus.isPlaybackStarted(), 10000));
	}

	@Test
	public void countsTheDownloadedBytes() throws Exception {
		String url = "http://img.fm913.example/covers/s4.png";
		DataUsage before = connection.DataCounter__getDataUsage("all");
		// No usage recorded yet gives null, which is counted as 0.
		long bytesBefore = (before == null) ? 0 : before.getDataForDay();
		connection.doDownloadAndStoreToCache(url, false);
		assertTrue(AppHost.waitFor(() -> recorder.downloads.containsKey(url), 10000));

		long size = new File(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(url)).length();
		assertTrue(size > 0);
		// The day's count rises by at least the cached file's size. Other traffic may add more,
		// hence >=.
		assertTrue(connection.DataCounter__getDataUsage("all").getDataForDay() >= bytesBefore + size);
	}

	@Test
	public void bytesCountedInANewMonthAreKeptWhenTheServiceStartsAgain() throws Exception {
		// The counter was kept last month (its day, week and month all differ from today's), and the
		// service starts again with it.
		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// Day, week and month each move one step past today's, wrapping around. For example, on
		// the 28th with Calendar.MONTH 11 the day is 28 % 28 + 1 = 1 and the month is (11 + 1) %
		// 12 + 1 = 1.
		new DataCounter(now.get(Calendar.DAY_OF_MONTH) % 28 + 1, now.get(Calendar.WEEK_OF_YEAR) % 52 + 1, (now.get(Calendar.MONTH) + 1) % 12 + 1).save();
		// The saved counter is loaded back before the service is bound, so the service starts with
		// the stale counter.
		DataCounter.load(RuntimeEnvironment.getApplication());
		AppHost.bindService();

		// The image is fetched straight through HttpUtils rather than through the connection.
		// Binding again and then reading the shared counter checks that the new month's bytes
		// survive the restart.
		HttpResponse image = HttpUtils.GET("http://img.fm913.example/covers/s4.png", true);
		assertEquals(200, image.status);
		AppHost.bindService();
		assertTrue(DataCounter.shared().getDataUsage("all").getDataForDay() >= image.content.length);
	}

	@Test
	public void aStopWhileBufferingReportsNoStreamStart() throws Exception {
		// The paused looper's queue is read directly to see when the stream thread posts to it.
		ShadowPausedMessageQueue queue = (ShadowPausedMessageQueue) shadowOf(Looper.getMainLooper().getQueue());
		connection.doStartPlaybackWithStation(station("", MusicStreamFormat.AAC));
		// Runs the start's posted work, leaving the queue size that the loop below compares
		// against.
		shadowOf(Looper.getMainLooper()).idle();
		// The stream opens on its own thread, which then posts the buffer poll (no meta url, so nothing
		// else is posted); the looper's clock stands still meanwhile, so the poll has not run at the stop.
		int queued = queue.internalGetSize();
		// Polls every 10 ms, at most 500 times (about 5 s), until the queue size changes.
		for (int i = 0; i < 500 && queue.internalGetSize() == queued; i++) {
			Thread.sleep(10);
		}

		connection.doStopPlayback();
		// After the stop, idling 1 s lets the stale buffer poll run, and it must report no stream
		// start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(recorder.events.contains("status:" + R.string.Audio__Stopped));
		assertFalse(recorder.events.contains("streamStart"));
		assertFalse(MusicPlayer.IsPlaying());
	}

	@Test
	public void aDestroyedServiceNoLongerListensToCalls() {
		// The permission lets the service register its phone-state listener when it is created.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// Only create() runs, with no start or bind, before the flags are checked.
		ServiceController<RadioactiveService> listening = Robolectric.buildService(RadioactiveService.class).create();
		TelephonyManager phone = (TelephonyManager) listening.get().getSystemService(Context.TELEPHONY_SERVICE);
		assertEquals(PhoneStateListener.LISTEN_CALL_STATE, shadowOf(phone).getEventFlags());

		listening.destroy();
		assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(phone).getEventFlags());
	}

	@Test
	public void theRoutersPortIsFreedOnAStopAndOnAStreamItCannotOpen() throws Exception {
		List<DataSource> sources = new CopyOnWriteArrayList<DataSource>();
		// Records every source given to Robolectric's MediaPlayer, each with 600000 ms of media
		// and a 10 ms preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			sources.add(source);
			return new ShadowMediaPlayer.MediaInfo(600000, 10);
		});
		connection.doStartPlaybackWithStation(station(MusicStreamFormat.NATIVE_HTTP));
		assertTrue(AppHost.waitFor(() -> !sources.isEmpty(), 10000));
		int routerPort = 6742;
		while (routerPort < 65535 && !sources.get(0).equals(DataSource.toDataSource("http://localhost:" + routerPort + "/")))
			routerPort++;
		final int port = routerPort;
		// While playing, something holds that port, so a probe cannot bind it.
		assertFalse(portIsFree(port));

		connection.doStopPlayback();
		assertTrue(AppHost.waitFor(() -> portIsFree(port), 5000));

		MusicStation station = station(MusicStreamFormat.NATIVE_HTTP);
		station.streams[0] = new MusicStream("http://stream.fm913.example/gone.mp3", MusicStreamFormat.NATIVE_HTTP, "audio/mpeg");
		// A stream the stub server lacks fails to open, and the port must be freed in that case
		// too.
		connection.doStartPlaybackWithStation(station);
		assertTrue(AppHost.waitFor(() -> recorder.events.contains("status:" + R.string.Audio__errConnFailed), 10000));
		assertTrue(AppHost.waitFor(() -> portIsFree(port), 5000));
	}

	@Test
	public void reopeningADroppedAacStreamKeepsTheNewerOpenAndEndsOnceItPlays() throws Exception {
		// The first connection ends after 15 KB; 10 s on the checker starts the recovery, whose first reopen is
		// answered only after its second (10 s later) has its answer, so the two opens overlap.
		List<Socket> clients = new CopyOnWriteArrayList<Socket>();
		// Per connection: connection 1 answers at once without ICY and ends after 15 chunks of 1
		// KB. Connection 2 answers with ICY after 10500 ms. Connection 3 answers with ICY at once
		// but sends audio only after 2000 ms. Any later connection would answer at once and never
		// end.
		ServerSocket server = streamServer(clients, (n, client) -> relay(client, n > 1, n == 2 ? 10500 : 0, n == 3 ? 2000 : 0, n == 1 ? 15 : Integer.MAX_VALUE));
		try {
			MusicStation station = station("", MusicStreamFormat.AAC);
			// The stream URL points at the local relay instead of the stub server.
			station.streams[0] = new MusicStream("http://localhost:" + server.getLocalPort() + "/live.aac", MusicStreamFormat.AAC, "audio/aac");
			connection.doStartPlaybackWithStation(station);

			// The newer reopen's stream is the one kept and played: its now-playing comes through (after the ad
			// break, if one is on air).
			assertTrue(AppHost.waitFor(() -> recorder.lastMeta != null, 70000));
			// Exactly three connections: the dropped one and the two overlapping reopens.
			assertEquals(3, clients.size());
			// Once it plays, the recovery ends: nothing reopens it.
			assertFalse(AppHost.waitFor(() -> clients.size() > 3, 11000));
		} finally {
			// Closing the server ends the accept loop, and closing each client ends its relay.
			server.close();
			for (Socket client : clients)
				client.close();
		}
	}

	@Test
	public void theStoppedAacStreamsRecoveryReopensNothingAfterAnAutomaticStop() throws Exception {
		// The first connection ends after 15 KB; the recovery's reopen is never answered.
		List<Socket> clients = new CopyOnWriteArrayList<Socket>();
		// Connection 1 ends after 15 chunks. Connection 2 sleeps Long.MAX_VALUE ms before
		// answering, so it never answers. Later connections answer at once without ICY and never
		// end.
		ServerSocket server = streamServer(clients, (n, client) -> relay(client, false, n == 2 ? Long.MAX_VALUE : 0, 0, n == 1 ? 15 : Integer.MAX_VALUE));
		try {
			MusicStation station = station("", MusicStreamFormat.AAC);
			station.streams[0] = new MusicStream("http://localhost:" + server.getLocalPort() + "/live.aac", MusicStreamFormat.AAC, "audio/aac");
			connection.doStartPlaybackWithStation(station);
			// Two connections mean the recovery's reopen is pending when the stop comes.
			assertTrue(AppHost.waitFor(() -> clients.size() == 2, 15000));

			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
			assertTrue(AppHost.waitFor(() -> !MusicPlayer.IsPlaying(), 5000));
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", false));
			// Resuming opens a third connection, which plays.
			assertTrue(AppHost.waitFor(() -> clients.size() == 3 && MusicPlayer.IsPlaying(), 5000));

			// The stopped player's recovery would run again 10 s after its start: it opens nothing.
			assertFalse(AppHost.waitFor(() -> clients.size() > 3, 12000));
		} finally {
			server.close();
			for (Socket client : clients)
				client.close();
		}
	}

	/** Whether a server socket can take the local port, that is, nothing listens there. */
	private static boolean portIsFree(int port) {
		// try-with-resources closes the probe at once, so the check does not itself hold the port.
		try (ServerSocket probe = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A server on localhost: each connection is added to clients and served by serve(its number from 1, it) on its own thread. */
	private static ServerSocket streamServer(List<Socket> clients, BiConsumer<Integer, Socket> serve) throws IOException {
		// Port 0 takes a free port, which callers read through getLocalPort.
		ServerSocket server = new ServerSocket(0);
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket client = server.accept();
					clients.add(client);
					// A single accepting thread adds clients one at a time, so the size after each
					// add numbers them 1, 2, 3 in arrival order.
					final int n = clients.size();
					Thread serving = new Thread(() -> serve.accept(n, client));
					// Daemon threads do not keep the JVM alive after the tests.
					serving.setDaemon(true);
					serving.start();
				}
			} catch (IOException e) {
				// closed at the test's end
			}
		});
		accept.setDaemon(true);
		accept.start();
		return server;
	}

	/**
	 * Answers the stream request on client, answerAfter ms on, with the station's AAC stream (with its ICY metadata
	 * when icy), whose audio follows audioAfter ms later and ends after the given 1 KB chunks.
	 */
	private static void relay(Socket client, boolean icy, long answerAfter, long audioAfter, int chunks) {
		try {
			BufferedReader request = new BufferedReader(new InputStreamReader(client.getInputStream()));
			// Reads and discards the request headers up to the blank line that ends them.
			while (!request.readLine().isEmpty()) {
			}
			Thread.sleep(answerAfter);
			// The audio comes from the station's AAC stream URL, opened fresh for each connection,
			// asking for ICY metadata only when icy is set.
			URLConnection upstream = new URL("http://stream.fm913.example/live.aac").openConnection();
			upstream.setRequestProperty("Icy-MetaData", icy ? "1" : "0");
			try (InputStream audio = upstream.getInputStream(); OutputStream out = client.getOutputStream()) {
				// The icy-metaint header is copied from upstream, so the player looks for metadata
				// blocks at the interval the upstream stream embeds them.
				String metaInt = icy ? "icy-metaint: " + upstream.getHeaderField("icy-metaint") + "\r\n" : "";
				// The HTTP/1.0 status line plus the optional header are flushed before the audio
				// delay, so the player gets its answer on time.
				out.write(("HTTP/1.0 200 OK\r\n" + metaInt + "\r\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
				Thread.sleep(audioAfter);
				byte[] chunk = new byte[1024];
				// readNBytes may return fewer than 1024 bytes near the upstream's end, and only
				// what it read is written. Leaving the try closes the socket's stream, which is
				// how connection 1 drops after 15 KB.
				for (int i = 0; i < chunks; i++)
					out.write(chunk, 0, audio.readNBytes(chunk, 0, chunk.length));
			}
		} catch (Exception e) {
			// the player hung up, or the test ended the connection
		}
	}

	/** The config's station, its streams cut to the given formats, in that order; metaUrl null keeps its own. */
	private static MusicStation station(String metaUrl, MusicStreamFormat... formats) throws Exception {
		// Each call rereads the config file, so changes to the returned station stay within the
		// test.
		JSONObject config = new JSONObject(new String(Files.readAllBytes(new File("stubs/server/data/config.json").toPath()), StandardCharsets.UTF_8));
		JSONObject json = config.getJSONObject("station");
		JSONArray streams = new JSONArray();
		// The outer loop runs over the requested formats and keeps their order. (NATIVE_HTTP, AAC)
		// lists every native stream before every AAC stream, and a format asked for twice is
		// copied twice.
		for (MusicStreamFormat format : formats) {
			for (int i = 0; i < json.getJSONArray("streams").length(); i++) {
				if (format.name().equals(json.getJSONArray("streams").getJSONObject(i).getString("format")))
					streams.put(json.getJSONArray("streams").getJSONObject(i));
			}
		}
		json.put("streams", streams);
		if (metaUrl != null)
			json.put("meta.url", metaUrl);
		return MusicStation.LoadFromJSON(json);
	}

	private static MusicStation station(MusicStreamFormat... formats) throws Exception {
		return station(null, formats);
	}

	/** What reaches a listener of the connection, in order. */
	static final class Recorder implements RadioactiveServiceConnection.Listener {
		final List<String> events = new ArrayList<String>();
		final Map<String, Boolean> downloads = new HashMap<String, Boolean>();
		MusicMeta lastMeta;
		boolean bConnected;

		/**
		 * Tells whether expected occurs as a subsequence of events, searching for each item after
		 * the previous match. With events start, status, stop, start and expected status, start:
		 * status is found at 1, the search moves to 2, and start is found at 3, so the result is
		 * true.
		 */
		boolean inOrder(String... expected) {
			int from = 0;
			for (String e : expected) {
				int at = events.subList(from, events.size()).indexOf(e);
				if (at < 0)
					return false;
				from += at + 1;
			}
			return true;
		}

		public void RadioactiveService__onServiceConnected(boolean bIsPlaying, MusicStation currentMusicStation, MusicMeta currentMusicMeta) {
			bConnected = true;
		}
		public void RadioactiveService__onServiceDisconnected() {
			bConnected = false;
		}
		public void RadioactiveService__onMusicBufferStatusUpdate(int percentFilled) {
		}
		public void RadioactiveService__onMusicStatusUpdate(int statusStringResId, String param) {
			events.add("status:" + statusStringResId);
		}
		/**
		 * A null meta leaves the last non-null one in place.
		 */
		public void RadioactiveService__onMusicMetaUpdate(MusicMeta currentMusicMeta) {
			if (currentMusicMeta != null)
				lastMeta = currentMusicMeta;
		}
		public void RadioactiveService__onStationChanged(MusicStation station) {
		}
		public void RadioactiveService__onStartPlayback(MusicStation currentStation) {
			events.add("start");
		}
		public void RadioactiveService__onStopPlayback() {
			events.add("stop");
		}
		public void RadioactiveService__onStopPlaybackTimerActivated() {
			events.add("timer");
		}
		public void RadioactiveService__onAudioStreamStart(boolean isCurrentInstance, MusicStation instance) {
			events.add("streamStart");
		}
		public void RadioactiveService__onAudioStreamStop(boolean isCurrentInstance, MusicStation instance, int streamDurationSeconds) {
		}
		/**
		 * Keyed by URL: true marks a download that ended with an error, and a later download of
		 * the same URL overwrites the entry.
		 */
		public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
			downloads.put(fileUrl, bCompletedWithError);
		}
		public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult adswizzAd) {
		}
	}
}
