/*
 * Relays a remote HTTP audio stream through a local server socket so that a local client can read
 * it. The constructor starts a thread that binds the first free port counting up from 6742 and
 * opens the upstream connection once. It then reports readiness through Listener and serves each
 * accepted client a fixed header followed by upstream bytes until shutdown. Every client reads
 * from the same upstream stream, so a reconnecting client resumes where the last one stopped, not
 * from the start.
 */
package sg.vallavio.audio.nativeplayers;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.MiscUtils;
import sg.vallavio.utils.ShutdownUtils;
import sg.vallavio.utils.StringUtils;

public final class HTTPStreamRouter implements Runnable
{	
	/**
	 * Negative codes report failures and the positive code reports that the server is listening.
	 */
	interface Listener
	{
		int httpsrv__SERVER_DISCONNECTED = -1;	
		int httpsrv__CLIENT_DISCONNECTED = -2;
		int httpsrv__DIED_STREAM_DISCONNECTED = -3;
		int httpsrv__INVALID_STREAM = -4;

		int httpsrv__SERVER_READY = 1;
		
		public void HTTPStreamRouter__onStatusUpdate(int statusCode);
	}

	private static final int DEFAULT_PORT = 6742;	
	/**
	 * Next port to try; bumped after each failed bind.
	 */
	private int _serverPort = DEFAULT_PORT;
	
	/**
	 * Published only after a successful bind and before SERVER_READY is sent, so the listener can
	 * build its local URL from it.
	 */
	public int serverPort;
	
	protected final ShutdownUtils shutdownUtils = new ShutdownUtils();
	
	private final int AUDIO_BUFFER_SIZE;
	protected final Listener listener;
	protected final String streamUrl;
	
	protected String contentType;
	
	HTTPStreamRouter(Listener _listener, String _streamUrl, int bufferSize)
	{
		listener = _listener;
		streamUrl = RadioactiveApp.shared.prepareUrl(_streamUrl);
		
		AUDIO_BUFFER_SIZE = bufferSize;
		
		new Thread(this).start();
	}

	@Override
	public void run()
	{
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
		
		ServerSocket serverSocket = null;
		
		// try successive ports until one is free
		while (serverSocket == null) 
		{
			try {
				serverSocket = new ServerSocket(_serverPort);
			} catch (Exception _ex) {
				_serverPort++;
				Thread.yield();
			}
		}
		
		serverPort = _serverPort;
		
		InputStream musicStreamIn = null;
		String responseHeader;
		
		try 
		{			
			final URLConnection cn = new URL(streamUrl).openConnection();
			cn.connect();
			musicStreamIn = new BufferedInputStream(cn.getInputStream(), AUDIO_BUFFER_SIZE);
			
			contentType = cn.getContentType();
			Log.i(RadioactiveApp.LOG_TAG, "Stream content type : " + contentType);
			
			// The header is built once and reused for every client. A Content-Length of
			// Long.MAX_VALUE makes the body look endless to the client, and the content type is
			// copied from upstream.
			responseHeader = new StringBuilder("HTTP/1.1 200 OK\r\n")
			.append("Connection: close\r\n")
			.append("Server: StreamRelay/1.0.0\r\n")
			.append("Accept-Ranges: bytes\r\n")
			.append("Content-Type: " + contentType + "\r\n")
			.append("Content-Length: " + Long.MAX_VALUE + "\r\n\r\n").toString();
		} catch (Exception e) 
		{
			e.printStackTrace();
			// On any upstream setup failure both streams are closed, INVALID_STREAM is reported,
			// and the thread ends with shutdown marked done.
			if (musicStreamIn != null) try{ musicStreamIn.close(); } catch (Exception ex) { }
			try{ serverSocket.close(); } catch (Exception ex) { }
			listener.HTTPStreamRouter__onStatusUpdate(Listener.httpsrv__INVALID_STREAM);
			shutdownUtils.setShutdownDone();
			return;
		}
		
		try
		{
			// The 250 ms accept timeout lets the loop recheck the shutdown flag at least that
			// often; the timeout is caught and ignored below.
			serverSocket.setSoTimeout(250);
		} catch(SocketException eEx){}
		
		Log.i(RadioactiveApp.LOG_TAG, "Set up on port " + _serverPort);
		listener.HTTPStreamRouter__onStatusUpdate(Listener.httpsrv__SERVER_READY);
		
		while(!shutdownUtils.isShutdownRequested()) 
		{	
			Log.i(RadioactiveApp.LOG_TAG,"Ready, Waiting for requests...");
        
			Socket clientSocket = null;
			boolean HEADRequest = false;

			try
			{
				clientSocket = serverSocket.accept();
				
				// A client accepted after shutdown was requested is dropped without a response.
				if (shutdownUtils.isShutdownRequested()) break;
				
				final BufferedReader clientIn = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()), 128);
				final DataOutputStream clientOut = new DataOutputStream(clientSocket.getOutputStream());
	            
				// Only the request line is read. Upper-casing makes "get" match too, and a null
				// line throws, which the generic catch absorbs.
				final String request = clientIn.readLine().toUpperCase();
	            
				if (request.startsWith("GET")) HEADRequest = false;
				else if (request.startsWith("HEAD")) HEADRequest = true;
				else throw new IOException("Unhandled request : " + request);
	            
				// A HEAD client gets just the header and is then closed.
				clientOut.writeBytes(responseHeader);
	            
				if (!HEADRequest)
				{
					int bytesRead;
					byte[] buffer = new byte[1024];
             
					while(!shutdownUtils.isShutdownRequested()){
						try
						{
							bytesRead = musicStreamIn.read(buffer);
							// End of stream is handled the same way as a read error.
							if (bytesRead == -1) throw new IOException("End of stream");
							if (bytesRead == 0) 
							{
								MiscUtils.Sleep(1);
								continue;
							}
						}catch(Exception e)
						{
							// The shutdown request makes both loops exit; continue goes back to
							// the loop test instead of writing stale bytes.
							shutdownUtils.requestShutdown(false); //stream closed
							listener.HTTPStreamRouter__onStatusUpdate(Listener.httpsrv__DIED_STREAM_DISCONNECTED);
							continue;
						}

						// If the client has gone, this write throws to the outer catch. The
						// finally block then reports CLIENT_DISCONNECTED and the loop waits for a
						// new client.
						clientOut.write(buffer, 0, bytesRead);
					}
				}
			} catch(SocketTimeoutException e)
			{
				// do nothing, just loop again
			} 
			catch(Exception e)
			{
				e.printStackTrace();
				Log.i(RadioactiveApp.LOG_TAG,"Error : " + StringUtils.EmptyIfNull(e.getMessage()));
				Thread.yield();
			} finally 
			{
				if(clientSocket != null)
				{
					// Only GET clients outside shutdown count as disconnects, so HEAD probes and
					// teardown cause no report.
					if (!HEADRequest && !shutdownUtils.isShutdownRequested()) listener.HTTPStreamRouter__onStatusUpdate(Listener.httpsrv__CLIENT_DISCONNECTED); 
					try { clientSocket.close(); } catch(IOException e) {}
				}
			}
		}
			
		try{ musicStreamIn.close(); } catch(Exception ex) {}
		try{ serverSocket.close(); } catch(Exception ex) {}
		
		if (!shutdownUtils.isShutdownRequested()){
			shutdownUtils.requestShutdown(false);
			listener.HTTPStreamRouter__onStatusUpdate(Listener.httpsrv__SERVER_DISCONNECTED);
		}
		
		// Marked done only after both sockets are closed.
		shutdownUtils.setShutdownDone();
	}
	
	/**
	 * Only raises the flag; the thread sees it at the next accept timeout or read.
	 */
	void die()
	{
		shutdownUtils.requestShutdown(false);
	}
}
