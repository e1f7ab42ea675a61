/*
 * Static helpers for blocking HTTP requests over HttpURLConnection and a raw socket, plus
 * thread-based wrappers around them. The POST overloads and the full GET open a connection on the
 * URL returned by RadioactiveApp.shared.prepareUrl, disable caching and set the read timeout. They
 * then hand the connection to readFromConnection, which reads the body into an HttpResponse; any
 * exception yields an HttpResponse with status -1. GET2OS streams a 200 response into a caller's
 * stream, and GET2File builds on it with a temporary file; both return integer codes rather than
 * an HttpResponse. Byte counts of streamed binary bodies are reported to DataCounter.
 */
package sg.vallavio.utils;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sg.vallavio.analytics.datacounter.DataCounter;
import sg.vallavio.app.common.RadioactiveApp;

public class HttpUtils {
	/**
	 * default timeout when the caller specifies no timeout (in milliseconds)
	 */
	public static final int kDefaultTimeout = 30 * 1000; //in milliseconds

	/**
	 * Sends the string body and returns the response; a timeoutInSecs of zero or less falls back
	 * to kDefaultTimeout, otherwise it is multiplied by 1000, so 15 becomes 15000 ms.
	 */
	public static HttpResponse POST(String content, String postURL, String _contentType, int timeoutInSecs)
	{
		HttpURLConnection c = null;
		HttpResponse res = null;
		String charset = "utf8";
		DataOutputStream os = null;
		
		try
		{
			URL url = new URL(RadioactiveApp.shared.prepareUrl(postURL));
			c = (HttpURLConnection)url.openConnection();
			c.setDefaultUseCaches(false);
			c.setUseCaches(false);
			c.setRequestMethod("POST");
			c.setDoInput(true);
			c.setDoOutput(true);

			// The charset label is fixed to utf8 whatever _contentType is, so "text/plain" is sent
			// as "text/plain; charset=utf8".
			c.setRequestProperty("Content-Type",  _contentType+"; charset=" + charset);

			int timeout = (timeoutInSecs <= 0) ? kDefaultTimeout : (timeoutInSecs*1000); 
			c.setReadTimeout(timeout);

			os = new DataOutputStream(c.getOutputStream());
			byte[] dataToSend = content.getBytes();
			os.write(dataToSend);
			os.flush();
			os.close();
			// Nulling os after the close keeps the finally block from closing it a second time;
			// that block only acts when writing threw.
			os = null;

			// The response is read only after the body has been flushed and closed.
			res = readFromConnection(c, false);
		}
		catch(Exception e)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error while POSTing to "+postURL);
			e.printStackTrace();			
			res = new HttpResponse(-1);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.flush();
					os.close();
				}
				catch(IOException ioe)
				{
					//eat it
				}
			}
			
			// Disconnecting happens after readFromConnection has copied the whole body into res,
			// so the returned response stays usable.
			if (c != null)
				c.disconnect();
		}

		return res;
	}

	/**
	 * Same steps as the String overload, but the bytes are written unchanged.
	 */
	public static HttpResponse POST(byte[] content, String postURL, String _contentType, int timeoutInSecs)
	{
		HttpURLConnection c = null;
		HttpResponse res = null;
		String charset = "utf8";
		DataOutputStream os = null;
		
		try
		{
			URL url = new URL(RadioactiveApp.shared.prepareUrl(postURL));
			c = (HttpURLConnection)url.openConnection();
			c.setDefaultUseCaches(false);
			c.setUseCaches(false);
			c.setRequestMethod("POST");
			c.setDoInput(true);
			c.setDoOutput(true);

			c.setRequestProperty("Content-Type",  _contentType+"; charset=" + charset);

			int timeout = (timeoutInSecs <= 0) ? kDefaultTimeout : (timeoutInSecs*1000); 
			c.setReadTimeout(timeout);

			os = new DataOutputStream(c.getOutputStream());
			os.write(content);
			os.flush();
			os.close();
			os = null;

			res = readFromConnection(c, false);
		}
		catch(Exception e)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error while POSTing to "+postURL);
			e.printStackTrace();			
			res = new HttpResponse(-1);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.flush();
					os.close();
				}
				catch(IOException ioe)
				{
					//eat it
				}
			}
			
			if (c != null)
				c.disconnect();
		}

		return res;
	}
	
	/**
	 * does a GET and returns an HttpResponse object, assuming a default timeout of 30s
	 * @param urlString the url to GET
	 * @return an HttpResponse object
	 */
	public static HttpResponse GET(String urlString, boolean readHasBinary) {
		// The default is passed as 30 seconds because the full overload multiplies its timeout by
		// 1000 again.
		return GET(urlString, kDefaultTimeout / 1000, null, null, null, readHasBinary);
	}
	
	public static HttpResponse GET(String urlString, int timeoutInSecs, String contentType, String charset, Map<String,String> addHeaders, boolean readHasBinary) {
		// This is a JVM-wide system property: it turns off connection reuse for every later
		// HttpURLConnection in the process, not just this request.
		System.setProperty("http.keepAlive", "false");
		
		HttpURLConnection c = null;
		HttpResponse res = null;
		
		try
		{
			URL url = new URL(RadioactiveApp.shared.prepareUrl(urlString));
			c = (HttpURLConnection)url.openConnection();
			
			c.setDefaultUseCaches(false);
			c.setUseCaches(false);

			int timeout = (timeoutInSecs <= 0) ? kDefaultTimeout : (timeoutInSecs*1000); 
			c.setReadTimeout(timeout);

			if (contentType != null) {
				// A null charset defaults to utf-8 and any other is lowercased, so contentType
				// "application/json" with "UTF-8" sends "application/json; charset=utf-8".
				c.addRequestProperty("Content-Type", contentType+"; charset=" + ((charset != null) ? charset.toLowerCase() : "utf-8"));
			}
			
			if (addHeaders != null && !addHeaders.isEmpty()) {
				for (Map.Entry<String, String> et : addHeaders.entrySet()) {
					// setRequestProperty replaces an earlier value for the same key, so an extra
					// Content-Type entry overrides the one set above.
					c.setRequestProperty(et.getKey(), et.getValue());
				}
			}
			
			res = readFromConnection(c, readHasBinary);
			return res;
		}
		catch(Exception e)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error while GETting from:"+urlString);
			e.printStackTrace();			
			res = new HttpResponse(-1);
			return res;
		}
		finally
		{
			// Runs after either return statement, once the body has already been read into res.
			if (c != null)
				c.disconnect();
		}
	}

	/**
	 * Reads the status and body of an already configured connection; readHasBinary chooses between
	 * text read by UnicodeUtils and a raw byte copy, either stored in content.
	 */
	public static HttpResponse readFromConnection(HttpURLConnection c, boolean readHasBinary)
	{
		InputStream istream = null;
		OutputStream ostream = null;
		HttpResponse res = null;
		
		int status = -1;
		
		try
		{
			status = c.getResponseCode();
			res = new HttpResponse(status);
			
			// Statuses of 400 and above carry their body on the error stream, so a 404 page is
			// still returned as content with status 404.
			if (res.status < 400) {
					istream = c.getInputStream();
			} else {
				istream = c.getErrorStream();
			}
			
			if (!readHasBinary) {
				res.content = UnicodeUtils.ReadUnicodeDataFromStream(istream, 0L);
			} else {
				ostream = new ByteArrayOutputStream();
				byte[] buffer = new byte[32768];
				int bytes_read;

				// Copies in 32 KB chunks until end of stream, counting each chunk's size under the
				// "all" usage key.
				while ((bytes_read = istream.read(buffer)) != -1) {	
					ostream.write(buffer, 0, bytes_read);
					
					//stats
					DataCounter.shared().updateUsage("all", bytes_read);
				}
				
				res.content = ((ByteArrayOutputStream)ostream).toByteArray();
			}
		}
		catch(Exception e)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error reading from:"+c.getURL().toString()+" -> "+status+"::"+e.getMessage());
			e.printStackTrace();
			// A failure after the status was read discards it: the result is status -1, and the
			// real status appears only in the log line.
			res = new HttpResponse(-1);
		}
		finally
		{
			try
			{
				if (istream != null) istream.close();
			}
			catch(IOException ioe)
			{
				//eat it
			}
			
			try
			{
				if (ostream != null) ostream.close();
			}
			catch(IOException ioe)
			{
				//eat it
			}
		}
		
		return res;
	}
	
	/**
	 * Returns 0 when a 200 body was fully copied to os, the status itself for other non-error
	 * codes such as 204, and -1 on IOException, which includes error statuses since getInputStream
	 * throws for them; os is neither flushed nor closed here.
	 */
	public static int GET2OS(String urlString, OutputStream os) {
		int res = 0;
		
		InputStream is = null;
		HttpURLConnection c = null;
		
		try
		{
			String theUrl = urlString;
			if (!theUrl.contains("?")) {
				theUrl += "?";
			}
			
			theUrl += "&_="+System.currentTimeMillis();
			
			URL url = new URL(RadioactiveApp.shared.prepareUrl(theUrl));
			c = (HttpURLConnection)url.openConnection();
			
			c.setDefaultUseCaches(false);
			c.setUseCaches(false);
			
			is = c.getInputStream();

			//do operation
			res = c.getResponseCode();
			if (res == HttpURLConnection.HTTP_OK) {
				byte[] buffer = new byte[32768];
				int bytes_read;
	
				while ((bytes_read = is.read(buffer)) != -1) 
				{
					os.write(buffer, 0, bytes_read);
					
					//stats
					DataCounter.shared().updateUsage("all", bytes_read);
				}
				
				//copy went fine
				res = 0;
			}
		}
		catch(IOException ioe)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error while GETting from:"+urlString+ " to OS");
			ioe.printStackTrace();
			
			res = -1;
		}
		finally
		{
			try
			{
				if (is != null) 
				{
					is.close();
					is = null;
				}
			}
			catch(IOException ioe)
			{
				//eat it
			}
			
			if (c != null) 
				c.disconnect();
		}
		
		return res;
	}

	/**
	 * Downloads into fileName plus ".temp" and moves it over fileName only when GET2OS returned 0;
	 * returns 0 on success, -2 if the rename fails, -1 on an exception, and otherwise the GET2OS
	 * code, leaving the .temp file behind.
	 */
	public static int GET2File(String fileName, String urlString) {
		int res = 0;
		OutputStream os = null;		
		
		File fileTmp = new File(fileName+".temp");
		
		try
		{
			os = new FileOutputStream(fileTmp);			
			res = GET2OS(urlString, os);			
			// On success the stream is closed before the rename so all bytes are in the temp file.
			if (res == 0)
			{
				//file has been saved, copy it where it belongs
				try { os.close(); os = null; } catch(IOException ioE) {}				
				File file = new File(fileName);
				
				//if the destination file exists, delete it
				if (file.exists()) {					
					try {
						file.delete();
					} catch (Exception e) { e.printStackTrace();}
				}
					
				// If the rename fails, the old file has already been deleted, so fileName no
				// longer exists afterwards.
				boolean reply = fileTmp.renameTo(file);
				if (!reply) {
					//move operation failed, delete the tmp file
					fileTmp.delete();
				}
				
				res = (reply) ? 0 : -2;				
			}
		}
		catch(Exception e)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error while GETting from:"+urlString+ " to "+fileName);
			e.printStackTrace();
			
			res = -1;
		}
		finally
		{
			if (os != null)
				try { os.close(); os = null; } catch(IOException ioE) {}				
		}

		return res;
	}
	
	//reads the response headers over a raw socket and extracts the Content-Type value
	public static String GetContentType(String url) {
		Socket socket = null;
		String content_type = null;
		
		try
		{
			URL mUrl = new URL(RadioactiveApp.shared.prepareUrl(url));
			int port = mUrl.getPort();
			// getPort returns -1 when the URL names no port, which maps to 80 here.
			if (port <= 0) port = 80;
			String host = mUrl.getHost();
			
			socket = new Socket(host, port);
			
			// Reads block for at most 5 seconds; a timeout exception ends the method with a null
			// result.
			socket.setSoTimeout(5000);
		
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()), 1024);
			PrintWriter outw = new PrintWriter(socket.getOutputStream(), false);
			
			String res = StringUtils.IsNullOrEmpty(mUrl.getPath()) ? "/" : mUrl.getPath();
			if (mUrl.getQuery() != null) {
				res += "?"+mUrl.getQuery();
			}
			outw.print("GET "+res+" HTTP/1.0\r\n");
			outw.print("Host: "+host+"\r\n");
			outw.print("Accept: */*\r\n");
			outw.print("\r\n");
			outw.flush();

			// The 1024 limit counts characters of the lines read, without line terminators, and is
			// checked before each line, so a long last line can overshoot it.
			int MAXSIZE = 1024;
			long total = 0;
			String line = null;
			// The value group is optional; a header with an empty value leaves group(1) null, trim
			// then throws, and the method returns null.
			String ctt = "Content-Type\\s*:\\s*(.+)?[\r\n]*";
			Pattern pattern = Pattern.compile(ctt, Pattern.CASE_INSENSITIVE);

			while (total < MAXSIZE)
			{
				line = in.readLine();
				if (line == null)
					break;
				
				//Increase total amount of data read.
				total += line.length();
				Matcher matcher = pattern.matcher(line);
				//Check if there is a match
				if (matcher.find()) {
					content_type = matcher.group(1);
					content_type = content_type.trim();
					break;
				}
			}
		}
		catch(Exception e)
		{
			Log.e(RadioactiveApp.LOG_TAG, "Error while GETting content type from:"+url);
			e.printStackTrace();
		}
		finally 
		{
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Null when no line matched within the limit or any error occurred.
		return content_type;
	}

	/**
	 * Unlike the two-argument PINGUrl, this one returns at once and makes the request on a new
	 * thread.
	 */
	public static void PINGUrl(String urlString) {
		PINGUrlInBackground(urlString, null);
	}

	/**
	 * Blocking GET with the default timeout whose response is discarded; null or empty URLs are
	 * skipped.
	 */
	public static void PINGUrl(String urlString, Map<String, String> addHeaders) {
		if (!StringUtils.IsNullOrEmpty(urlString)) {
			GET(urlString, kDefaultTimeout / 1000, null, null, addHeaders, false);
		}
	}

	public static void PINGUrlInBackground(final String urlString) {
		PINGUrlInBackground(urlString, null);
    }

	/**
	 * Starts a new thread per call; no result or error reaches the caller.
	 */
	public static void PINGUrlInBackground(final String urlString, final Map<String, String> addHeaders) {
    	new Thread(new Runnable() {
			@Override
			public void run() {
				PINGUrl(urlString, addHeaders);
			}
		}).start();
    }
	
	/**
	 * The GET runs on a new thread; with a Handler the listener is called on that Handler's
	 * thread, otherwise on the worker thread, and a null listener drops the result.
	 */
	public static void GETInBackground(final String urlString, final boolean readHasBinary, final ResultListener listener, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				final HttpResponse result = HttpUtils.GET(urlString, readHasBinary);
				if (listener != null) {
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								listener.onResult(result);
							}
						});
					} else {
						listener.onResult(result);
					}
				}
			}
		}).start();
    }
	
	public static interface ResultListener {
		public void onResult(HttpResponse result);
	}
}
