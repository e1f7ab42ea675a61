package sg.vallavio.themes;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

import sg.vallavio.adswizz.AdswizzParserResult;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.audio.MusicMeta;
import sg.vallavio.audio.MusicStation;
import sg.vallavio.service.RadioactiveServiceConnection;
import sg.vallavio.utils.FileUtils;
import sg.vallavio.utils.StringUtils;

/**
 * Station themes: a zip of strings.json (text key to text) and PNG images named like the app's
 * drawables, downloaded through the service and unzipped into getThemePath(name). While a theme
 * is current, its texts and images replace the app's strings and drawables of the same name.
 */
public class ThemesManager implements RadioactiveServiceConnection.Listener {

	public interface IThemeListener {
		void ThemesManager__onThemeUpdated(Theme theme);

		void ThemesManager__onThemeDownloaded(Theme theme);

		void ThemesManager__onThemeUnzipped(Theme theme);
	}

	/** The station theme object: {"theme": name, "url": zip url}. */
	public static final String kJSON_theme = "theme";
	public static final String kJSON_url = "url";
	/** A button's pressed image is its name with this suffix. */
	public static final String PRESSED_SUFFIX = "_h";
	public static final String IMAGE_EXT = ".png";

	private final HashMap<String, Theme> themes = new HashMap<String, Theme>();
	private final Set<IThemeListener> listeners = Collections.newSetFromMap(new WeakHashMap<IThemeListener, Boolean>());
	private Theme currentTheme = null;

	/**
	 * Registers with the service for download callbacks, then makes the given station theme (may be
	 * null) current.
	 */
	public static ThemesManager load(JSONObject currentThemeJSON, RadioactiveServiceConnection service) {
		ThemesManager manager = new ThemesManager();
		service.registerListener(manager);
		manager.setCurrentThemesWithJSON(currentThemeJSON);
		return manager;
	}

	/**
	 * The folder a theme is unzipped to, ending with a separator.
	 */
	public static String getThemePath(String name) {
		return RadioactiveApp.shared.getFilesDir().getAbsolutePath() + "/themes/" + name + "/";
	}

	/**
	 * Reads the station's theme; a theme not yet unzipped is downloaded (or, when its zip is already
	 * in the cache, unzipped).
	 */
	public void updateFromConfig(JSONObject config, RadioactiveServiceConnection service) {
		JSONObject station = config.optJSONObject("station");
		JSONObject themeJSON = station != null ? station.optJSONObject(kJSON_theme) : null;
		if (themeJSON != null && !StringUtils.IsNullOrEmpty(themeJSON.optString(kJSON_url))) {
			Theme theme = getOrCreateTheme(themeJSON.optString(kJSON_theme, station.optString("id")), themeJSON.optString(kJSON_url));
			if (!theme.isUnzipped()) {
				if (theme.isDownloaded() && theme.getFile().exists())
					unzip(theme);
				else
					service.doDownloadAndStoreToCache(theme.getUrl_resource(), false);
			}
		}
	}

	/**
	 * Makes the theme of a station's theme object current (null: the app's own resources), and tells
	 * the listeners when that changes.
	 */
	public void setCurrentThemesWithJSON(JSONObject stationTheme) {
		Theme theme = null;
		if (stationTheme != null && !StringUtils.IsNullOrEmpty(stationTheme.optString(kJSON_theme))) {
			theme = themes.get(stationTheme.optString(kJSON_theme));
			if (theme == null && !StringUtils.IsNullOrEmpty(stationTheme.optString(kJSON_url)))
				theme = getOrCreateTheme(stationTheme.optString(kJSON_theme), stationTheme.optString(kJSON_url));
		}
		if (theme != currentTheme) {
			currentTheme = theme;
			for (IThemeListener listener : copyListeners())
				listener.ThemesManager__onThemeUpdated(theme);
		}
	}

	public Theme getTheme(String name) {
		return themes.get(name);
	}

	public String getText(String key) {
		JSONObject strings = currentTheme != null ? currentTheme.getStrings() : null;
		String text = strings != null ? strings.optString(key, null) : null;
		return text != null ? text : RadioactiveApp.shared.getString(key);
	}

	public Drawable getImageDrawable(String name) {
		Drawable image = getThemeImageDrawable(name);
		return image != null ? image : RadioactiveApp.shared.getDrawableForName(name);
	}

	/**
	 * The current theme's image of that name, or null when the theme has none.
	 */
	private Drawable getThemeImageDrawable(String name) {
		Drawable image = null;
		if (currentTheme != null && currentTheme.isUnzipped()) {
			image = currentTheme.getCachedImage(name);
			if (image == null) {
				String path = getThemePath(currentTheme.getName()) + name + IMAGE_EXT;
				if (new File(path).exists()) {
					image = RadioactiveCacheManager.GetFileDrawable(path, false);
					if (image != null)
						currentTheme.addToCachedImages(name, image);
				}
			}
		}
		// Each view gets its own drawable over the shared bitmap.
		return image != null ? image.getConstantState().newDrawable(RadioactiveApp.shared.getResources()) : null;
	}

	/**
	 * The image of that name, showing its "_h" image while pressed when there is one. The pressed
	 * image comes from where the normal one came from: a theme's image pairs only with that theme's
	 * "_h", and the app's own image with the app's.
	 */
	public Drawable getButtonDrawable(String name) {
		Drawable normal = getThemeImageDrawable(name);
		Drawable pressed;
		if (normal != null) {
			pressed = getThemeImageDrawable(name + PRESSED_SUFFIX);
		} else {
			normal = RadioactiveApp.shared.getDrawableForName(name);
			pressed = RadioactiveApp.shared.getDrawableForName(name + PRESSED_SUFFIX);
		}
		if (normal == null || pressed == null)
			return normal;
		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, pressed);
		states.addState(new int[0], normal);
		return states;
	}

	/**
	 * Colours a label with the theme's colour of that name ("#rrggbb" in strings.json), else the
	 * app's colour resource of that name; with neither, the label keeps its colour.
	 */
	public void themeTextLabel(TextView label, String name) {
		JSONObject strings = currentTheme != null ? currentTheme.getStrings() : null;
		String color = strings != null ? strings.optString(name, null) : null;
		if (color == null)
			color = RadioactiveApp.shared.getColor(name);
		if (label != null && !StringUtils.IsNullOrEmpty(color))
			label.setTextColor(Color.parseColor(color));
	}

	public void registerListener(IThemeListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}

	private ArrayList<IThemeListener> copyListeners() {
		synchronized (listeners) {
			return new ArrayList<IThemeListener>(listeners);
		}
	}

	/**
	 * A new Theme starts with the flags stored by earlier runs, and its texts when already unzipped.
	 */
	private Theme getOrCreateTheme(String name, String url) {
		Theme theme = themes.get(name);
		if (theme == null) {
			theme = new Theme(name, url);
			theme.initStringResourceFile();
			themes.put(name, theme);
		}
		return theme;
	}

	/**
	 * Unzips the downloaded zip over a fresh theme folder, then loads its texts; the zip is dropped
	 * once unzipped. A current theme's listeners redraw with it.
	 */
	private void unzip(Theme theme) {
		String folder = getThemePath(theme.getName());
		FileUtils.deleteDir(new File(folder));
		ZipInputStream zip = null;
		try {
			zip = new ZipInputStream(new FileInputStream(theme.getFile().getFilePath()));
			ZipEntry entry;
			while ((entry = zip.getNextEntry()) != null) {
				File file = new File(folder + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					RadioactiveCacheManager.copyFile(zip, out);
					out.close();
				}
			}
			theme.setUnzipped(true);
		} catch (IOException e) {
			// A broken zip is fetched again at the next config update.
			theme.setDownloaded(false);
			Log.w(RadioactiveApp.LOG_TAG, "Theme " + theme.getName() + " not unzipped: " + e.getMessage());
		} finally {
			try { if (zip != null) zip.close(); } catch (IOException e) { }
		}
		if (theme.isUnzipped()) {
			theme.deleteZipFile();
			theme.initStringResourceFile();
			for (IThemeListener listener : copyListeners()) {
				listener.ThemesManager__onThemeUnzipped(theme);
				if (theme == currentTheme)
					listener.ThemesManager__onThemeUpdated(theme);
			}
		}
	}

	// ================ RadioactiveServiceConnection.Listener ================

	/**
	 * A theme's zip has reached the cache: marked downloaded, then unzipped.
	 */
	@Override
	public void RadioactiveService__onFileDownloadOperationCompleted(String fileUrl, boolean bCompletedWithError) {
		if (!bCompletedWithError) {
			for (Theme theme : new ArrayList<Theme>(themes.values())) {
				if (fileUrl.equals(theme.getUrl_resource()) && !theme.isUnzipped()) {
					theme.setDownloaded(true);
					for (IThemeListener listener : copyListeners())
						listener.ThemesManager__onThemeDownloaded(theme);
					unzip(theme);
				}
			}
		}
	}

	@Override
	public void RadioactiveService__onServiceConnected(boolean bIsPlaying, MusicStation currentMusicStation, MusicMeta currentMusicMeta) {}
	@Override
	public void RadioactiveService__onServiceDisconnected() {}
	@Override
	public void RadioactiveService__onMusicBufferStatusUpdate(int percentFilled) {}
	@Override
	public void RadioactiveService__onMusicStatusUpdate(int statusStringResId, String param) {}
	@Override
	public void RadioactiveService__onMusicMetaUpdate(MusicMeta currentMusicMeta) {}
	@Override
	public void RadioactiveService__onStationChanged(MusicStation station) {}
	@Override
	public void RadioactiveService__onStartPlayback(MusicStation currentStation) {}
	@Override
	public void RadioactiveService__onStopPlayback() {}
	@Override
	public void RadioactiveService__onStopPlaybackTimerActivated() {}
	@Override
	public void RadioactiveService__onAudioStreamStart(boolean isCurrentInstance, MusicStation instance) {}
	@Override
	public void RadioactiveService__onAudioStreamStop(boolean isCurrentInstance, MusicStation instance, int streamDurationSeconds) {}
	@Override
	public void RadioactiveService__onAdsWizzAdAvailable(AdswizzParserResult adswizzAd) {}
}
