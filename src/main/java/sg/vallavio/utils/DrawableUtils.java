/*
 * Turns an image URL, a byte array or a file path into an Android Drawable. Each method returns
 * null for null or empty input and also whenever loading fails. The URL and file methods close
 * their stream in a finally block and ignore errors on close.
 */
package sg.vallavio.utils;

import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import sg.vallavio.app.common.RadioactiveApp;

public class DrawableUtils {

    public static Drawable FetchImage(String imageUrl) {
    	if(StringUtils.IsNullOrEmpty(imageUrl)) return null;
    	Drawable result = null;
		InputStream is = null;
		try {
			// The URL is first passed through RadioactiveApp.shared.prepareUrl; a malformed result
			// or an I/O error prints a stack trace and leaves the result null.
			URL url = new URL(RadioactiveApp.shared.prepareUrl(imageUrl));
			is = (InputStream) url.getContent();
			result = Drawable.createFromStream(is, "src");
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(is != null)
				try { is.close(); } 
				catch (IOException e){}
		}
		return result;		
	}
    public static Drawable BuildFromBytes(byte[] data) {
    	if(data == null) return null;
    	return Drawable.createFromStream(new ByteArrayInputStream(data), "src");
    }
    public static Drawable BuildFromFile(String fileName) {
    	if(StringUtils.IsNullOrEmpty(fileName)) return null;
		FileInputStream is = null;
		Drawable result = null;
		try {
			is = new FileInputStream(fileName);
			// A missing file is ignored silently, so the method simply returns null.
			result = Drawable.createFromStream(is, "src");
		} catch (FileNotFoundException e1) {
		} finally {
			if(is != null)
				try { is.close(); } 
				catch (IOException e){}
		}		
		return result;
    }
}
