/*
 * Maps URLs to files in one app cache directory, fills those files from bundled assets or over
 * HTTP, and decodes cached or resource images into bitmaps scaled down to the display. Init must
 * run first: until CACHE_DIRECTORY is set, the path helpers yield an empty string and DownloadFile
 * returns 0. A URL's file name is the MD5 hash of the URL, so DownloadFile and callers of
 * GetFileDrawable reach the same path through GetAbsoluteFilenameFromUrl. A static set, guarded by
 * the class lock, lets only one thread download a given URL at a time.
 */
package sg.vallavio.app.common;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;

import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;

public class RadioactiveCacheManager
{
    /**
     * Ends with a slash once set; it stays null until Init sees an existing directory, and later
     * Init calls never change it.
     */
    public static String CACHE_DIRECTORY = null;
    private static Context context;

    /*===============================================================================================================*
    *      Main Methods
    *===============================================================================================================*/

    public static void Init(File appCacheDir, Context _context)
    {
        // The directory is not created here, so if it is missing the cache stays unusable, while
        // the context is still replaced on every call.
        if (appCacheDir.exists() && CACHE_DIRECTORY == null)
        {
            CACHE_DIRECTORY = appCacheDir.getAbsolutePath() + "/";
        }
        context = _context;
    }

    public static boolean IsFileExistFromUrl(String mUrl)
    {
        boolean result = false;

        // Empty URLs and any exception give false; this checks the name without an extension, the
        // same path DownloadFile writes.
        if (!StringUtils.IsNullOrEmpty(mUrl))
        {
            try
            {
                File f = new File(GetAbsoluteFilenameFromUrl(mUrl));
                result = f.exists();
            } catch (Throwable ex)
            {
            }
        }

        return result;
    }

    // only the name without directory (nor extension)
    public static String GetFilenameFromUrl(String url)
    {
        // The same URL always gives the same hash, and URLs that differ only in their query string
        // get different files.
        return StringUtils.IsNullOrEmpty(url) ? null : StringUtils.MD5Hash(url);
    }

    public static String GetFileExtFromUrl(String url)
    {
        if (url != null)
        {
            String mUrl = url;
            int pos = mUrl.indexOf("?");
            if (pos > 0)
            {
                mUrl = mUrl.substring(0, pos);
            }

            pos = mUrl.lastIndexOf("/");
            if (pos <= 0)
            {
                pos = 0;
            }
            mUrl = mUrl.substring(pos + 1);

            pos = mUrl.lastIndexOf(".");
            if (pos <= 0)
            {
                // The parameter is reused as the return value.
                url = null;
            }
            else
            {
                url = mUrl.substring(pos + 1).toLowerCase().trim();
            }
        }
        return url;
    }

    // with directory and extension
    public static String GetAbsoluteFilenameWithExtFromUrl(String mUrl)
    {
        String result;

        String fileName = GetAbsoluteFilenameFromUrl(mUrl);
        String ext = GetFileExtFromUrl(mUrl);

        if (fileName == null)
        {
            result = null;
        }
        else if (ext != null)
        {
            // Gives "<cache dir>/<md5>.jpg", which differs from the extension-less path
            // DownloadFile writes to.
            result = fileName + "." + ext;
        }
        else
        {
            result = fileName;
        }

        return result;
    }

    // with directory
    public static String GetAbsoluteFilenameFromUrl(String fileUrl)
    {
        // Returns an empty string rather than null, so callers test for emptiness.
        if (StringUtils.IsNullOrEmpty(fileUrl) || CACHE_DIRECTORY == null)
        {
            return "";
        }
        else
        {
            return CACHE_DIRECTORY + GetFilenameFromUrl(fileUrl);
        }
    }

    /**
     * Returns 1 when the file is already cached, copied from assets or downloaded; 0 for an empty
     * path or a non-zero status from GET2File; -1 when another thread is already downloading the
     * URL. With bUseCache false, an existing file is downloaded again.
     */
    public static int DownloadFile(String fileUrl, boolean bUseCache)
    {
        //sync: local var, this function is called from other threads

        int result = 1;
        String filePath = GetAbsoluteFilenameFromUrl(fileUrl);
        if (StringUtils.IsNullOrEmpty(filePath))
        {
            result = 0;
        }
        else
        {
            File f = new File(filePath);
            if (bUseCache && f.exists())
            {
                //do nothing
            }
            else
            {
                // A root asset whose name equals the URL hash is copied into the cache instead of
                // downloading; an IOException here is printed and the code falls through to the
                // HTTP download.
                if (bUseCache)
                {
                    try
                    {
                        String fileName = GetFilenameFromUrl(fileUrl);
                        AssetManager mgr = context.getAssets();
                        String[] files = mgr.list("");
                        for (String file : files)
                        {
                            if (fileName.equals(file))
                            {
                                InputStream in = null;
                                OutputStream out = null;

                                in = mgr.open(file);
                                out = new FileOutputStream(f);

                                try
                                {
                                    copyFile(in, out);
                                }
                                finally
                                {
                                    in.close();
                                    out.close();
                                }
                                return result;
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                    }
                }

                //check if we're already downloading this url
                synchronized (RadioactiveCacheManager.class)
                {
                    // The test and the add share one lock so two threads cannot both start; the
                    // losing caller gets -1 at once and the file may not exist yet.
                    if (downloadingUrls.contains(fileUrl))
                    {
                        return -1;
                    }
                    downloadingUrls.add(fileUrl);
                }

                // The network call runs outside the lock so downloads of other URLs proceed in
                // parallel; a status of 0 is treated as success.
                int status = HttpUtils.GET2File(filePath, fileUrl);

                synchronized (RadioactiveCacheManager.class)
                {
                    // Removed whatever the status, so a failed URL can be tried again.
                    downloadingUrls.remove(fileUrl);

                    if (status != 0)
                    {
                        result = 0;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Shared by all threads and read or changed only inside synchronized blocks on the class.
     */
    private static HashSet<String> downloadingUrls = new HashSet<String>();

    /**
     * Copies in 1 KB chunks until read returns -1; neither stream is closed here, so the caller
     * owns them.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /*
    * DECODE
    */
    public static Drawable GetFileDrawable(String fileName, boolean bDeleteIfInvalid)
    {
        Drawable result = null;

        File logoCacheFile = new File(fileName);

        result = RadioactiveDrawableCacheManager.getDrawableFromCache(fileName);

        if (result == null)
        {
            //check if its in the cache
            if (logoCacheFile.exists())
            {
                Bitmap b = getScaledBitmap(logoCacheFile);

                if (b != null) {
                    result = new BitmapDrawable(context.getResources(), b);

                    // add to soft cache if less than 1 megs
                    if (b.getRowBytes() * b.getHeight() < (1024 * 1024)) {
                        RadioactiveDrawableCacheManager.addToSoftCache(fileName, result);
                    }
                }
                else if (bDeleteIfInvalid)
                {
                    logoCacheFile.delete();
                }
            }
        }
        return result;
    }

    public static Bitmap getScaledBitmap(File f)
    {
        int scale = 1;
        Bitmap b = null;

        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds the decode returns no bitmap but fills outWidth and
            // outHeight, so the stream is closed and a new one opened for the real decode.
            options.inJustDecodeBounds = true;

            FileInputStream fis = new FileInputStream(f);
            BitmapFactory.decodeStream(fis, null, options);
            fis.close();

            // Height is checked first and width only when the height fits; the sample size is 2 to
            // the rounded log2 of the overshoot. Example: a 4000-pixel-tall image on a 1920-pixel
            // display gives 1920/4000 = 0.48, log ratio about 1.06, rounded to 1, so scale 2.
            if (options.outHeight > RadioactiveApp.display.heightPixels)
            {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(RadioactiveApp.display.heightPixels / (double) options.outHeight) / Math.log(0.5)));
            }
            else if (options.outWidth > RadioactiveApp.display.widthPixels)
            {
                scale = (int) Math.pow(2, (int) Math.round(Math.log(RadioactiveApp.display.widthPixels / (double) options.outWidth) / Math.log(0.5)));
            }

            // While decoding returns null the sample size doubles; from 1 this tries 1, 2, 4 and
            // 8, and a start of 16 or more gets one attempt.
            do
            {
                b = scaleBitmap(f, scale);
                scale *= 2;
            }
            while (b == null && scale < 16);
        }
        catch (IOException e)
        {
            Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
        }

        return b;
    }

    /**
     * Same sizing and retry steps as the file version, applied to a resource of the shared
     * application.
     */
    public static Bitmap getScaledBitmap(int resource)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(RadioactiveApp.shared.getResources(), resource, options);

        int scale = 1;
        if (options.outHeight > RadioactiveApp.display.heightPixels)
        {
            scale = (int) Math.pow(2, (int) Math.round(Math.log(RadioactiveApp.display.heightPixels / (double) options.outHeight) / Math.log(0.5)));
        }
        else if (options.outWidth > RadioactiveApp.display.widthPixels)
        {
            scale = (int) Math.pow(2, (int) Math.round(Math.log(RadioactiveApp.display.widthPixels / (double) options.outWidth) / Math.log(0.5)));
        }

        Bitmap b;
        do
        {
            b = scaleBitmap(resource, scale);
            scale *= 2;
        } while (b == null && scale < 16);

        return b;
    }

    protected static Bitmap scaleBitmap(File f, int scale)
    {
        Bitmap b = null;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The decoder subsamples by this factor in each dimension, so 2 gives a quarter of the
        // pixels.
        options.inSampleSize = scale;
        options.inPurgeable = true;
        options.inInputShareable = true;
        // RGB_565 stores 2 bytes per pixel instead of 4 and drops transparency.
        options.inPreferredConfig = Bitmap.Config.RGB_565;

        try
        {
            FileInputStream fis = new FileInputStream(f);
            try
            {
                b = BitmapFactory.decodeStream(fis, null, options);
            }
            catch (OutOfMemoryError ome)
            {
                /*
                 * have no memory do a couple things:
                 * 1. Clear cache
                 * 2. try decoding one more time
                 * 3. give up and attempt to scale further pass up
                 */
                Log.w(RadioactiveApp.LOG_TAG, "Out of memory error! Clearing Image Cache and retrying...");
                // Clearing the drawable cache frees memory for one retry; if that also runs out of
                // memory, b stays null and the caller's loop doubles the scale.
                RadioactiveDrawableCacheManager.clearCache();
                try
                {
                    // The first decode consumed the stream, so the retry reads the file again.
                    fis.close();
                    fis = new FileInputStream(f);
                    b = BitmapFactory.decodeStream(fis, null, options);
                }
                catch (OutOfMemoryError e2)
                {
                    Log.w(RadioactiveApp.LOG_TAG, "Still not enough memory... current scale = " + scale + " attempt to scale down further...");
                }
            }

            // A missing or unreadable file throws IOException, which is logged, and null is
            // returned.
            fis.close();
        }
        catch (IOException e)
        {
            Log.w(RadioactiveApp.LOG_TAG, e.getMessage());
        }

        return b;
    }

    protected static Bitmap scaleBitmap(int resource, int scale)
    {
        Bitmap b = null;

        // No preferred config is set, so resources decode in the default config, unlike the file
        // version's RGB_565.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;
        options.inPurgeable = true;
        options.inInputShareable = true;

        try
        {
            b = BitmapFactory.decodeResource(RadioactiveApp.shared.getResources(), resource, options);
        }
        catch (OutOfMemoryError ome)
        {
                /*
                 * have no memory do a couple things:
                 * 1. Clear cache
                 * 2. try decoding one more time
                 * 3. give up and attempt to scale further pass up
                 */
            Log.w(RadioactiveApp.LOG_TAG, "Out of Memory error! Clearing image cache...");
            // As in the file version, one retry after clearing the cache; a second out-of-memory
            // error leaves b null for the caller to scale further.
            RadioactiveDrawableCacheManager.clearCache();
            try
            {
                b = BitmapFactory.decodeResource(RadioactiveApp.shared.getResources(), resource, options);
            }
            catch (OutOfMemoryError e2)
            {
                Log.w(RadioactiveApp.LOG_TAG, "Still not enough memory... current scale = " + scale + " attempt to scale down further...");
            }
        }

        return b;
    }
}
