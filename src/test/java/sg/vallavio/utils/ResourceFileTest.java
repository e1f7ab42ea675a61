/*
 * Checks the ResourceFile an Ad builds from its JSON "file" object in two forms: a URL-backed file
 * stored in the app cache, and a bundled image found by resource name. Both must keep equality
 * through a toJSON/fromJSON round trip. deleteFile removes the cached file and returns true, but
 * returns false for a bundled image.
 */
package sg.vallavio.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sg.vallavio.ads.Ad;
import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.app.common.RadioactiveCacheManager;

@RunWith(RobolectricTestRunner.class)
public class ResourceFileTest {
	private static final String URL = "http://img.fm913.example/ads/banner1.png";

	@Before
	public void setUp() {
		((RadioactiveApp) RuntimeEnvironment.getApplication()).Initialize(null);
	}

	/**
	 * Splices the given file object raw into an image ad for one station; org.json accepts the
	 * single-quoted strings.
	 */
	private static Ad ad(String file) throws Exception {
		return Ad.fromJSON(new JSONObject("{'type':'image','stationId':'913fm','file':" + file + "}"));
	}

	@Test
	public void downloadedAdFileLivesInTheCacheAndSurvivesJSON() throws Exception {
		Ad ad = ad("{'url':'" + URL + "'}");
		ResourceFile file = ad.file();
		// The path is whatever the cache manager derives from the URL, and the extension is taken
		// from the URL's end.
		assertEquals(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(URL), file.getFilePath());
		assertEquals("png", file.fileExtension);
		assertFalse(file.exists());

		// Creating an empty file at that path makes exists() true, so exists() reads the disk, not
		// a stored flag.
		new FileOutputStream(file.getFilePath()).close();
		assertTrue(file.exists());

		Ad reloaded = Ad.fromJSON(ad.toJSON());
		assertEquals(ad, reloaded);
		// The reloaded ad must give back an equal ResourceFile, so the path survives
		// serialization.
		assertEquals(file, reloaded.file());
		assertTrue(reloaded.deleteFile());
		assertFalse(new File(file.getFilePath()).exists());
	}

	@Test
	public void bundledAdFileIsFoundByNameAndNeverDeleted() throws Exception {
		// No url here: the file is named by resourceId, with an explicit extension.
		Ad ad = ad("{'resourceId':'ads__img_default','fileExtension':'png'}");
		assertTrue(ad.file().exists());
		// A nonzero id means the name was resolved among the app's resources.
		assertTrue(ad.file().getImageResourceId(RuntimeEnvironment.getApplication()) != 0);
		assertFalse(ad.deleteFile());
		assertEquals(ad, Ad.fromJSON(ad.toJSON()));

		// An unknown name, even without an extension, yields a file that does not exist.
		assertFalse(ad("{'resourceId':'no_such_image'}").file().exists());
	}
}
