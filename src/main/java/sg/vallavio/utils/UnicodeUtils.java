/*
 * Reads a whole character stream with the platform default charset and re-encodes the text to
 * bytes with that same charset. The file variant opens the named file and hands the stream to the
 * stream reader, which closes it.
 */
package sg.vallavio.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class UnicodeUtils {
    public static byte[] ReadUnicodeDataFromStream(InputStream is, long len)
    {
        StringBuffer b = new StringBuffer();
        Reader reader = null;
        byte[] results = null;
        try {
            reader = new InputStreamReader(is);
            while(true){
                // read() yields UTF-16 units, so a supplementary character arrives as two
                // surrogates, appended one at a time to rebuild the pair.
                int ch = reader.read();
                if( ch == -1 )
                    break;
                b.appendCodePoint(ch);
            }
            results = b.toString().getBytes();
        } catch (IOException ioe) {
            ioe.printStackTrace();
            // The finally block still closes the reader before this null is returned.
            return null;
        }
        finally
        {
            if( reader != null )
            {
                try {
                    // Closing the reader also closes the wrapped stream, including the
                    // FileInputStream opened by the file variant.
                    reader.close();
                }
                catch (IOException ioe )
                {
                }
            }
        }
        return results;
    }

    public static byte[] ReadUnicodeDataFromFile(String fileName)
    {
        try {
            return ReadUnicodeDataFromStream(new FileInputStream(fileName),0);
        }
        catch (FileNotFoundException f)
        {
            f.printStackTrace();
            // A missing file yields null, just as a read error does, so callers cannot tell the
            // two apart.
            return null;
        }
    }


}
