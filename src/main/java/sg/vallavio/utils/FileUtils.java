/*
 * Static helpers for local files: copying a file in 32 KB chunks, deleting a directory tree
 * depth-first, and reading a text file into a string. copyFile and toString catch their
 * exceptions, print the stack trace and close their streams in finally blocks.
 */
package sg.vallavio.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class FileUtils
{
    /**
     * Returns true only when the whole source was copied; an existing target is deleted and
     * recreated empty first, so old content is never kept.
     */
    public static boolean copyFile(File source, File target)
    {
        boolean success = true;

        BufferedOutputStream toStream = null;
        BufferedInputStream fromStream = null;

        if (target.exists())
        {
            target.delete();
        }

        try
        {
            if (!target.createNewFile())
            {
                throw new IOException("Cannot create new file");
            }

            toStream = new BufferedOutputStream(new FileOutputStream(target));
            fromStream = new BufferedInputStream(new FileInputStream(source));

            // Copies in chunks of at most 32,768 bytes, e.g. a 100,000-byte source as three full
            // chunks and one of 1,696 bytes; read returns -1 at end of stream.
            byte[] buff = new byte[32768];
            int len;
            while ((len = fromStream.read(buff)) > 0)
            {
                toStream.write(buff, 0, len);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();

            // don't leave a partial copy behind
            if (target.exists())
            {
                target.delete();
            }

            success = false;
        }
        finally
        {
            if (toStream != null)
            {
                try
                {
                    // Errors in flush or close are swallowed so the input stream below still gets
                    // closed.
                    toStream.flush();
                    toStream.close();
                }
                catch (Exception ex)
                {
                }

                toStream = null;
            }

            if (fromStream != null)
            {
                try
                {
                    fromStream.close();
                }
                catch (Exception ex)
                {
                }

                fromStream = null;
            }
        }

        return success;
    }

    /**
     * Depth-first, because File.delete fails on a non-empty directory; returns false at the first
     * entry that cannot be deleted, and entries already removed stay gone. A plain file skips the
     * loop.
     */
    public static boolean deleteDir(File dir)
    {
        if (dir.isDirectory())
        {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success)
                {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }

    /**
     * Joins lines with "\n" using the platform default charset, so CRLF becomes LF and non-empty
     * content always ends in a newline; on an I/O error it returns the lines read so far.
     */
    public static String toString(File file)
    {
        StringBuffer stringBuf = new StringBuffer();

        BufferedReader bufReader = null;

        try
        {
            bufReader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String line = null;

            while ((line = bufReader.readLine()) != null)
            {
                stringBuf.append(line).append("\n");
            }

            try
            {
                bufReader.close();
            }
            catch (Exception e)
            {
            }

            // Nulling the reader tells the finally block there is nothing left to close.
            bufReader = null;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (bufReader != null)
            {
                try
                {
                    bufReader.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        return stringBuf.toString();
    }
}
