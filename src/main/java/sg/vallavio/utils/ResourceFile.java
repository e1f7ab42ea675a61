/*
 * Describes one media file in one of three forms (a cached remote URL, a local path or a named
 * bundled resource) and converts it to and from JSON. Whether resourceId is set decides the form.
 * When it is set, lookups go through the app's raw and drawable resources, and the file is never
 * deleted. Otherwise getFilePath maps a URL to its cache file or returns the path, and exists and
 * delete act on that file. equals and hashCode follow the same split.
 */
package sg.vallavio.utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.json.IJSONifyableObject;
import sg.vallavio.utils.json.JSONUtils;

/**
 * A media file of an ad, theme or coupon: either a remote file kept in the download cache
 * (filePath is its URL), a local file, or a resource bundled with the app (resourceId is its
 * name, looked up as raw or drawable).
 * JSON: {"url": "..."} or {"filePath": "..."} or {"resourceId": "...", "fileExtension": "..."}.
 */
public class ResourceFile implements IJSONifyableObject {
	public static final String kJSON_url = "url";
	public static final String kJSON_filePath = "filePath";
	public static final String kJSON_resourceId = "resourceId";
	public static final String kJSON_fileExtension = "fileExtension";

	public String resourceId = null;
	public boolean bFilePathIsUrl;
	public String fileExtension;
	public String filePath;

	public ResourceFile(String urlOrPath, boolean _bFilePathIsUrl) {
		this.filePath = urlOrPath;
		this.bFilePathIsUrl = _bFilePathIsUrl;
		// The extension is taken from the URL or path as given, before any cache mapping.
		this.fileExtension = RadioactiveCacheManager.GetFileExtFromUrl(urlOrPath);
	}

	/**
	 * Leaves filePath null and bFilePathIsUrl false; only fromJSON builds this form.
	 */
	private ResourceFile(String _resourceId, String _fileExtension) {
		this.resourceId = _resourceId;
		this.fileExtension = _fileExtension;
	}

	/**
	 * The local file: the cache file of a URL, else the path itself.
	 */
	public String getFilePath() {
		return bFilePathIsUrl ? RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(filePath) : filePath;
	}

	public String getHashedUrl() {
		return StringUtils.MD5Hash(filePath);
	}

	public int getVideoResourceId(Context context) {
		return getResourceId(context, "raw");
	}

	public int getAudioResourceId(Context context) {
		return getResourceId(context, "raw");
	}

	public int getImageResourceId(Context context) {
		return getResourceId(context, "drawable");
	}

	private int getResourceId(Context context, String type) {
		// With no resourceId the result is 0, the same value getIdentifier returns for an unknown
		// name.
		return resourceId == null ? 0 : context.getResources().getIdentifier(resourceId, type, context.getPackageName());
	}

	public boolean exists() {
		if (resourceId != null) {
			Context context = sg.vallavio.app.common.RadioactiveApp.shared;
			// A bundled resource exists when its name is found as a drawable or as raw; the app's
			// shared context is used because no context is passed in.
			return getImageResourceId(context) != 0 || getAudioResourceId(context) != 0;
		}
		String path = getFilePath();
		// A null or empty path counts as missing instead of being looked up.
		return !StringUtils.IsNullOrEmpty(path) && new File(path).exists();
	}

	/**
	 * Deletes the local or cached file; bundled resources are never deleted.
	 */
	public boolean delete() {
		if (resourceId != null) {
			return false;
		}
		String path = getFilePath();
		return !StringUtils.IsNullOrEmpty(path) && new File(path).delete();
	}

	public static ResourceFile fromJSON(JSONObject json) throws JSONException {
		ResourceFile file;
		// Keys are checked in the order resourceId, url, filePath; with none of them, getString
		// throws JSONException.
		if (json.has(kJSON_resourceId)) {
			file = new ResourceFile(json.getString(kJSON_resourceId), json.optString(kJSON_fileExtension, null));
		} else if (json.has(kJSON_url)) {
			file = new ResourceFile(json.getString(kJSON_url), true);
		} else {
			file = new ResourceFile(json.getString(kJSON_filePath), false);
		}
		// An explicit fileExtension overrides the one derived from the URL or path.
		if (json.has(kJSON_fileExtension)) {
			file.fileExtension = json.getString(kJSON_fileExtension);
		}
		return file;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject obj = JSONUtils.createJSONObject(this);
		try {
			if (resourceId != null) {
				obj.put(kJSON_resourceId, resourceId);
			} else {
				// Writes the key that fromJSON reads back, so the form survives a round trip.
				obj.put(bFilePathIsUrl ? kJSON_url : kJSON_filePath, filePath);
			}
			if (fileExtension != null) {
				obj.put(kJSON_fileExtension, fileExtension);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	@Override
	public int hashCode() {
		// Matches equals: resource files hash on name and extension, others on the path text, and
		// a null path hashes as "null".
		return resourceId != null ? (resourceId + "." + fileExtension).hashCode() : String.valueOf(filePath).hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ResourceFile)) {
			return false;
		}
		ResourceFile other = (ResourceFile) o;
		// A resource file never equals a path or URL file, even when the strings match; path files
		// must also agree on being a URL.
		if (resourceId != null || other.resourceId != null) {
			return resourceId != null && resourceId.equals(other.resourceId)
					&& String.valueOf(fileExtension).equals(String.valueOf(other.fileExtension));
		}
		return bFilePathIsUrl == other.bFilePathIsUrl && String.valueOf(filePath).equals(String.valueOf(other.filePath));
	}
}
