/*
 * Holds one theme, keyed by a name and tied to a downloadable resource file at a URL, and tracks
 * whether that file has been downloaded and unzipped. Both flags live in RadioactivePrefs under a
 * key prefix plus the theme name, so a new instance with the same name starts from the stored
 * state. Equality and hashing use the name alone, and updateFromReference lets an existing
 * instance take over another theme's resource without changing identity. Images decoded from the
 * theme are kept in memory by image name, and text resources come from a strings JSON file inside
 * the unzipped theme folder.
 */
package sg.vallavio.themes;

import android.graphics.drawable.Drawable;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.app.common.RadioactivePrefs;
import sg.vallavio.utils.FileUtils;
import sg.vallavio.utils.ResourceFile;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

public class Theme implements IJSONifyableObject {
	/**
	 * Each prefs key is the prefix plus the theme name, so flags are per name, not per URL.
	 */
	public static final String prefsKey_downloaded = "theme_downloaded_";
	public static final String prefsKey_unzipped = "theme_unzippped_";
	public static final String STRING_RES_FILE = "strings.json";
	
	/**
	 * In memory only and never written to prefs; it is emptied only when updateFromReference swaps
	 * in a different file.
	 */
	private HashMap<String,Drawable> cachedImages = new HashMap<String,Drawable>();
	
	private String name;
	private String url_resource;
	private ResourceFile file;
	private JSONObject strings;
	
	private boolean downloaded;
	private boolean unzipped;
	
	public Theme( String stationId, String _url_resource ) {
		this.name = stationId;
		this.url_resource = _url_resource;
		this.file = new ResourceFile(_url_resource,true);
		// Both flags default to false when no value has been stored for this name yet.
		this.downloaded = RadioactivePrefs.shared().getPrefsBoolean(prefsKey_downloaded + this.name, false);
		this.unzipped = RadioactivePrefs.shared().getPrefsBoolean(prefsKey_unzipped + this.name, false);
	}
	public void updateFromReference( Theme ref ) {
		this.name = ref.name;
		// Cached images came from the old file, so they are dropped and that file is deleted
		// before the reference file and URL take its place; the new file is neither downloaded nor
		// unzipped yet. With equal files both are kept. The name is copied either way.
		if(!this.file.equals(ref.file)) {
			this.cachedImages.clear();
			this.file.delete();
			this.file = ref.file;
			this.url_resource = ref.url_resource;
			// The name was already replaced, so the reset flags are stored under the reference's
			// name; the keys for the old name keep whatever values they had.
			setDownloaded(false);
			setUnzipped(false);
		}
	}
	
	public boolean isDownloaded() {
		return this.downloaded;
	}
	public boolean isUnzipped() {
		return this.unzipped;
	}
	
	@Override
	public JSONObject toJSON() {
		// Starts from the object JSONUtils builds for this theme, then adds one entry whose key is
		// the name and whose value is the URL.
		JSONObject obj = JSONUtils.createJSONObject(this);
		try {
			obj.put(this.name, this.url_resource);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
	public boolean deleteZipFile() {
		return this.file.delete();
	}
	@Override
	public String toString() {
		return this.toJSON().toString();
	}

	@Override
	public int hashCode() {
		// Only the name is hashed, which matches equals, so themes with the same name but
		// different URLs collide as one key in hash-based collections.
		return getName().hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
	    if (o == null || !(o instanceof Theme)) return false;
	    return getName().equals(((Theme)o).getName());
	}
	
	public String getName() {
		return name;
	}
	public String getUrl_resource() {
		return url_resource;
	}

	public ResourceFile getFile() {
		return file;
	}

	public JSONObject getStrings() {
		return strings;
	}

	public void addToCachedImages(String imageName, Drawable image) {
		this.cachedImages.put(imageName,image);
	}
	public Drawable getCachedImage(String imageName) {
		return this.cachedImages.get(imageName);
	}
	public void setDownloaded(boolean download) {
		this.downloaded = download;
		// Every setter writes through to prefs at once, so the stored flag and the field always
		// match after the call.
		RadioactivePrefs.shared().setPrefsBoolean(prefsKey_downloaded + this.name, this.downloaded);
	}
	public void setUnzipped(boolean _unzipped) {
		this.unzipped = _unzipped;
		RadioactivePrefs.shared().setPrefsBoolean(prefsKey_unzipped + this.name, this.unzipped);
	}
	
	
	// Static methods
	
	public static String getIdFromUrl(String url) {
		// Delegates to RadioactiveCacheManager.GetFilenameFromUrl and touches no instance state.
		return RadioactiveCacheManager.GetFilenameFromUrl(url);
	}
	public void initStringResourceFile() {
		// Does nothing until the unzipped flag is set. If the file is missing or its JSON fails to
		// parse, strings keeps its previous value, null at first, so getStrings callers must
		// handle null.
		if(this.unzipped) {
			// The file name is appended directly to the theme path with no separator added here.
			String fullStringResourceFilePath = ThemesManager.getThemePath(this.name) + STRING_RES_FILE;
			File stringsFile = new File(fullStringResourceFilePath);
			if(stringsFile.exists()) 
				try { 
					strings = new JSONObject(FileUtils.toString(stringsFile)); 
				} catch (JSONException e) { 
					e.printStackTrace(); 
				}
		}
	}
	
}
