/*
 * Static string helpers: an MD5 hex digest, null and empty conversions and checks, and UTF-8 URL
 * encoding and decoding. NullIfEmpty and IsNullOrEmpty both route through IsEmpty, and the codec
 * methods swallow their exceptions and hand the input back.
 */
package sg.vallavio.utils;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringUtils {

    public static String MD5Hash(String in)
    {
        String pw = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII input can hash
            // differently on different platforms.
            byte[] hash = digest.digest(in.getBytes());
            // Signum 1 reads the digest as positive, so no minus sign appears, but toString(16)
            // drops leading zeros: a digest starting with byte 0x0f gives 31 digits.
            BigInteger bigInt = new BigInteger(1,hash);
            pw = bigInt.toString(16);
            // Now we need to zero pad it if you actually want the full 32 chars.
            while(pw.length()<32){
                pw = "0"+pw;
            }
        }
        catch (NoSuchAlgorithmException e){
        }
        // Stays null only when the MD5 algorithm is unavailable.
        return pw;
    }

    public static String NullIfEmpty(final String in)
    {
        return IsNullOrEmpty(in)?null:in;
    }

    public static String EmptyIfNull(final String in)
    {
        return in==null?"":in;
    }

    public static boolean IsEmpty(final String in)
    {
        if(in!=null)
        {
            // A string of spaces has length above zero, so it is not counted as empty.
            if("".equals(in))
                return true;
            if (in.length() == 0)
                return true;
        }
        return false;
    }

    public static boolean IsNullOrEmpty(final String in)
    {
        return in==null ? true : IsEmpty(in);
    }

    public static String URLEncode(String in)
    {
        try {
            in = URLEncoder.encode(in, "UTF8");
        }
        catch(Exception e)
        {
        }
        // On any failure the original string comes back unchanged, so callers cannot tell encoded
        // from unencoded output.
        return in;
    }

    public static String URLDecode(String in)
    {
        try{
            in = URLDecoder.decode(in, "UTF8");
        }
        catch(Exception e)
        {
        }
        return in;
    }
}
