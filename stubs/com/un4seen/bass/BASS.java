package com.un4seen.bass;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the BASS audio library (native code, not available here). It plays no sound: a URL
 * stream is opened over HTTP (with "Icy-MetaData: 1"), a reader thread takes the audio bytes into
 * a bounded buffer and the ICY metadata out of them, and while the channel plays the buffer drains
 * at the stream's nominal bit rate. Buffer, connection and channel state are reported as BASS
 * would, and the META and END syncs set on a channel are called from the reader thread. Push
 * streams (BASS_StreamCreate with STREAMPROC_PUSH) count queued bytes and drain them at the PCM
 * rate while playing. Only the calls the app makes are here.
 */
public class BASS {
	public static final int BASS_ERROR_MEM = 1;
	public static final int BASS_ERROR_FILEOPEN = 2;
	public static final int BASS_ERROR_DRIVER = 3;
	public static final int BASS_ERROR_BUFLOST = 4;
	public static final int BASS_ERROR_HANDLE = 5;
	public static final int BASS_ERROR_FORMAT = 6;
	public static final int BASS_ERROR_INIT = 8;
	public static final int BASS_ERROR_START = 9;
	public static final int BASS_ERROR_ALREADY = 14;
	public static final int BASS_ERROR_ILLPARAM = 20;
	public static final int BASS_ERROR_NO3D = 21;
	public static final int BASS_ERROR_DEVICE = 23;
	public static final int BASS_ERROR_NOHW = 29;
	public static final int BASS_ERROR_NONET = 32;
	public static final int BASS_ERROR_NOTFILE = 37;
	public static final int BASS_ERROR_DECODE = 38;
	public static final int BASS_ERROR_DX = 39;
	public static final int BASS_ERROR_FILEFORM = 41;
	public static final int BASS_ERROR_SPEAKER = 42;

	public static final int BASS_CONFIG_BUFFER = 0;
	public static final int BASS_CONFIG_UPDATEPERIOD = 1;
	public static final int BASS_CONFIG_NET_PREBUF = 15;
	public static final int BASS_CONFIG_NET_AGENT = 16;

	public static final int BASS_STREAM_STATUS = 0x800000;

	public static final int STREAMPROC_PUSH = -1;

	public static final int BASS_FILEPOS_END = 2;
	public static final int BASS_FILEPOS_CONNECTED = 4;
	public static final int BASS_FILEPOS_BUFFER = 5;

	public static final int BASS_SYNC_END = 2;
	public static final int BASS_SYNC_META = 4;
	public static final int BASS_SYNC_OGG_CHANGE = 12;

	public static final int BASS_TAG_ICY = 4;
	public static final int BASS_TAG_META = 5;

	public static final int BASS_ACTIVE_STOPPED = 0;
	public static final int BASS_ACTIVE_PLAYING = 1;
	public static final int BASS_ACTIVE_STALLED = 2;
	public static final int BASS_ACTIVE_PAUSED = 3;

	public interface STREAMPROC {
		int STREAMPROC(int handle, ByteBuffer buffer, int length, Object user);
	}

	public interface DOWNLOADPROC {
		void DOWNLOADPROC(ByteBuffer buffer, int length, Object user);
	}

	public interface SYNCPROC {
		void SYNCPROC(int handle, int channel, int data, Object user);
	}

	public static class BASS_INFO {
		public int minbuf;
	}

	/** Download buffer of a URL stream, what BASS_FILEPOS_END reports. */
	static final int NET_BUFFER_BYTES = 16 * 1024;
	/** Drain rate of a URL stream when the server names no bit rate (128 kbit/s). */
	static final int DEFAULT_BYTES_PER_SEC = 16000;

	private static final ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();
	private static final Map<Integer, Channel> channels = new HashMap<Integer, Channel>();
	private static final Map<Integer, Integer> config = new HashMap<Integer, Integer>();
	private static boolean bInitialised = false;
	/** Counts BASS_Init calls, so a stream whose open outlived a BASS_Free is not kept. */
	private static int deviceGeneration = 0;
	private static int nextHandle = 1;
	private static String netAgent = null;

	static final class Sync {
		final int handle, type;
		final SYNCPROC proc;
		final Object user;
		Sync(int _handle, int _type, SYNCPROC _proc, Object _user) { handle = _handle; type = _type; proc = _proc; user = _user; }
	}

	static final class Channel {
		final int handle;
		final int bytesPerSec;
		final boolean bPush;
		final List<Sync> syncs = new ArrayList<Sync>();
		HttpURLConnection connection;
		String[] icyTags;
		String meta;
		long buffered;
		long lastDrain;
		boolean bPlaying;
		boolean bConnected;
		boolean bFreed;

		Channel(int _handle, int _bytesPerSec, boolean _bPush) { handle = _handle; bytesPerSec = _bytesPerSec; bPush = _bPush; }

		/** Takes out what playback consumed since the last look. */
		synchronized void drain() {
			final long now = System.currentTimeMillis();
			if (bPlaying) buffered = Math.max(0, buffered - (now - lastDrain) * bytesPerSec / 1000);
			lastDrain = now;
		}

		synchronized List<Sync> syncsOf(int type) {
			List<Sync> list = new ArrayList<Sync>();
			for (Sync s : syncs) if (s.type == type) list.add(s);
			return list;
		}
	}

	private static int error(int code) {
		lastError.set(code);
		return code;
	}

	private static synchronized Channel channel(int handle) {
		Channel c = channels.get(handle);
		error(c == null ? BASS_ERROR_HANDLE : 0);
		return c;
	}

	public static int BASS_ErrorGetCode() {
		Integer code = lastError.get();
		return code == null ? 0 : code;
	}

	public static synchronized boolean BASS_Init(int device, int freq, int flags) {
		if (bInitialised) {
			error(BASS_ERROR_ALREADY);
			return false;
		}
		bInitialised = true;
		deviceGeneration++;
		error(0);
		return true;
	}

	public static synchronized boolean BASS_Free() {
		if (!bInitialised) {
			error(BASS_ERROR_INIT);
			return false;
		}
		for (Integer handle : new ArrayList<Integer>(channels.keySet())) BASS_StreamFree(handle);
		bInitialised = false;
		error(0);
		return true;
	}

	/**
	 * Only the init check is made here, so channels keep playing and draining, while BASS stops
	 * the output and pauses its channels.
	 */
	public static synchronized boolean BASS_Stop() {
		if (!bInitialised) {
			error(BASS_ERROR_INIT);
			return false;
		}
		error(0);
		return true;
	}

	public static synchronized boolean BASS_GetInfo(BASS_INFO info) {
		if (!bInitialised) {
			error(BASS_ERROR_INIT);
			return false;
		}
		info.minbuf = 0; // no output device, so no latency to cover
		error(0);
		return true;
	}

	/**
	 * Every option is only stored; none of them changes buffering or timing here, unlike BASS,
	 * where for example BASS_CONFIG_BUFFER sets the playback buffer length.
	 */
	public static synchronized boolean BASS_SetConfig(int option, int value) {
		config.put(option, value);
		error(0);
		return true;
	}

	/**
	 * An option never set gives -1 with BASS_ERROR_ILLPARAM here, while BASS returns its default
	 * value.
	 */
	public static synchronized int BASS_GetConfig(int option) {
		Integer value = config.get(option);
		if (value == null) {
			error(BASS_ERROR_ILLPARAM);
			return -1;
		}
		error(0);
		return value;
	}

	public static synchronized boolean BASS_SetConfigPtr(int option, Object value) {
		if (option != BASS_CONFIG_NET_AGENT) {
			error(BASS_ERROR_ILLPARAM);
			return false;
		}
		netAgent = (value == null) ? null : value.toString();
		error(0);
		return true;
	}

	/** Push streams only (proc == STREAMPROC_PUSH): data comes through BASS_StreamPutData. */
	public static synchronized int BASS_StreamCreate(int freq, int chans, int flags, int proc, Object user) {
		if (!bInitialised) {
			error(BASS_ERROR_INIT);
			return 0;
		}
		if (proc != STREAMPROC_PUSH || freq <= 0 || chans <= 0) {
			error(BASS_ERROR_ILLPARAM);
			return 0;
		}
		// flags are ignored, so the rate always counts 2 bytes a sample, even with
		// BASS_SAMPLE_FLOAT: 44100 Hz stereo drains 44100 * 2 * 2 = 176400 bytes a second.
		Channel c = new Channel(nextHandle++, freq * chans * 2, true);
		channels.put(c.handle, c);
		error(0);
		return c.handle;
	}

	public static int BASS_StreamPutData(int handle, ByteBuffer buffer, int length) {
		Channel c = channel(handle);
		if (c == null || !c.bPush) {
			error(c == null ? BASS_ERROR_HANDLE : BASS_ERROR_NOTFILE);
			return -1;
		}
		synchronized (c) {
			c.drain();
			c.buffered += Math.max(0, length);
			return (int) c.buffered;
		}
	}

	/**
	 * offset and flags are ignored here, so BASS_STREAM_STATUS passes no HTTP headers to the
	 * DOWNLOADPROC, which BASS does.
	 */
	public static int BASS_StreamCreateURL(String url, int offset, int flags, DOWNLOADPROC proc, Object user) {
		final int generation;
		synchronized (BASS.class) {
			if (!bInitialised) {
				error(BASS_ERROR_INIT);
				return 0;
			}
			generation = deviceGeneration;
		}
		final HttpURLConnection connection;
		final InputStream in;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(5000);
			connection.setRequestProperty("Icy-MetaData", "1");
			if (netAgent != null) connection.setRequestProperty("User-Agent", netAgent);
			if (connection.getResponseCode() >= 400) {
				connection.disconnect();
				error(BASS_ERROR_FILEOPEN);
				return 0;
			}
			in = connection.getInputStream();
		} catch (IOException e) {
			error(BASS_ERROR_NONET);
			return 0;
		}
		final int metaInt = connection.getHeaderFieldInt("icy-metaint", 0);
		final int bitRate = connection.getHeaderFieldInt("icy-br", 0);
		final Channel c;
		synchronized (BASS.class) {
			if (!bInitialised || generation != deviceGeneration) {
				connection.disconnect();
				error(BASS_ERROR_INIT);
				return 0;
			}
			c = new Channel(nextHandle++, bitRate > 0 ? bitRate * 125 : DEFAULT_BYTES_PER_SEC, false);
			c.connection = connection;
			c.bConnected = true;
			List<String> tags = new ArrayList<String>();
			for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
				if (header.getKey() != null) tags.add(header.getKey() + ":" + header.getValue().get(0));
			}
			c.icyTags = tags.isEmpty() ? null : tags.toArray(new String[0]);
			channels.put(c.handle, c);
		}
		Thread reader = new Thread(new Runnable() {
			public void run() {
				read(c, in, metaInt, proc, user);
			}
		}, "BASS stream " + c.handle);
		reader.setDaemon(true);
		reader.start();
		error(0);
		return c.handle;
	}

	/** The reader thread: audio bytes into the buffer, metadata blocks out, until EOF or free. */
	static void read(Channel c, InputStream in, int metaInt, DOWNLOADPROC proc, Object user) {
		byte[] chunk = new byte[4096];
		int untilMeta = metaInt;
		try {
			while (true) {
				long room;
				synchronized (c) {
					if (c.bFreed) break;
					c.drain();
					room = NET_BUFFER_BYTES - c.buffered;
				}
				if (room <= 0) {
					Thread.sleep(20);
					continue;
				}
				int want = (int) Math.min(room, chunk.length);
				if (metaInt > 0) want = Math.min(want, untilMeta);
				int n = in.read(chunk, 0, want);
				if (n < 0) break;
				synchronized (c) {
					c.buffered += n;
				}
				// The DOWNLOADPROC is never called with a null buffer when the download ends, as
				// BASS does.
				if (proc != null) proc.DOWNLOADPROC(ByteBuffer.wrap(chunk, 0, n), n, user);
				if (metaInt > 0 && (untilMeta -= n) == 0) {
					untilMeta = metaInt;
					readMeta(c, in);
				}
			}
		} catch (IOException e) {
			// connection closed or freed
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		boolean bWasFreed;
		synchronized (c) {
			c.bConnected = false;
			bWasFreed = c.bFreed;
		}
		try { in.close(); } catch (IOException e) { }
		// BASS_SYNC_END fires here when the download ends, even with audio still buffered or the
		// channel stopped, while BASS fires it when playback reaches the end.
		if (!bWasFreed) callSyncs(c, BASS_SYNC_END);
	}

	private static void readMeta(Channel c, InputStream in) throws IOException {
		int length = in.read() * 16;
		if (length < 0) throw new IOException("end of stream");
		byte[] block = new byte[length];
		int got = 0;
		while (got < length) {
			int n = in.read(block, got, length - got);
			if (n < 0) throw new IOException("end of stream");
			got += n;
		}
		String text = new String(block, "UTF-8").replace("\0", "").trim();
		if (text.isEmpty()) return;
		synchronized (c) {
			if (text.equals(c.meta)) return;
			c.meta = text;
		}
		callSyncs(c, BASS_SYNC_META);
	}

	private static void callSyncs(Channel c, int type) {
		for (Sync s : c.syncsOf(type)) {
			synchronized (c) {
				if (c.bFreed) return;
			}
			s.proc.SYNCPROC(s.handle, c.handle, 0, s.user);
		}
	}

	public static boolean BASS_StreamFree(int handle) {
		Channel c;
		synchronized (BASS.class) {
			c = channels.remove(handle);
		}
		if (c == null) {
			error(BASS_ERROR_HANDLE);
			return false;
		}
		synchronized (c) {
			c.bFreed = true;
			c.bPlaying = false;
			c.syncs.clear();
		}
		if (c.connection != null) c.connection.disconnect();
		error(0);
		return true;
	}

	public static long BASS_StreamGetFilePosition(int handle, int mode) {
		Channel c = channel(handle);
		if (c == null) return -1;
		if (c.bPush) {
			error(BASS_ERROR_NOTFILE);
			return -1;
		}
		synchronized (c) {
			switch (mode) {
			case BASS_FILEPOS_END:
				return NET_BUFFER_BYTES;
			case BASS_FILEPOS_BUFFER:
				c.drain();
				return c.buffered;
			case BASS_FILEPOS_CONNECTED:
				return c.bConnected ? 1 : 0;
			// Modes such as BASS_FILEPOS_CURRENT give -1 with BASS_ERROR_ILLPARAM here, while BASS
			// reports them.
			default:
				error(BASS_ERROR_ILLPARAM);
				return -1;
			}
		}
	}

	public static int BASS_ChannelIsActive(int handle) {
		Channel c = channel(handle);
		if (c == null) return BASS_ACTIVE_STOPPED;
		synchronized (c) {
			c.drain();
			if (!c.bPlaying) return BASS_ACTIVE_STOPPED;
			if (c.buffered > 0) return BASS_ACTIVE_PLAYING;
			// out of data: waiting for more, or at the end of a finished download
			return (c.bPush || c.bConnected) ? BASS_ACTIVE_STALLED : BASS_ACTIVE_STOPPED;
		}
	}

	public static Object BASS_ChannelGetTags(int handle, int tags) {
		Channel c = channel(handle);
		if (c == null) return null;
		synchronized (c) {
			switch (tags) {
			case BASS_TAG_META:
				return c.meta;
			case BASS_TAG_ICY:
				return c.icyTags;
			default:
				return null;
			}
		}
	}

	public static boolean BASS_ChannelPlay(int handle, boolean restart) {
		Channel c = channel(handle);
		if (c == null) return false;
		synchronized (c) {
			c.drain();
			c.bPlaying = true;
		}
		return true;
	}

	public static boolean BASS_ChannelStop(int handle) {
		return aux__halt(handle);
	}

	/**
	 * Pausing is the same as stopping here, so BASS_ChannelIsActive then gives
	 * BASS_ACTIVE_STOPPED, where BASS gives BASS_ACTIVE_PAUSED.
	 */
	public static boolean BASS_ChannelPause(int handle) {
		return aux__halt(handle);
	}

	private static boolean aux__halt(int handle) {
		Channel c = channel(handle);
		if (c == null) return false;
		synchronized (c) {
			c.drain();
			c.bPlaying = false;
		}
		return true;
	}

	/**
	 * param is ignored and type must match exactly, so a type with BASS_SYNC_ONETIME or
	 * BASS_SYNC_MIXTIME added never fires, unlike BASS, which takes those as flags.
	 */
	public static int BASS_ChannelSetSync(int handle, int type, long param, SYNCPROC proc, Object user) {
		Channel c = channel(handle);
		if (c == null) return 0;
		synchronized (BASS.class) {
			Sync s = new Sync(nextHandle++, type, proc, user);
			synchronized (c) {
				c.syncs.add(s);
			}
			return s.handle;
		}
	}
}
