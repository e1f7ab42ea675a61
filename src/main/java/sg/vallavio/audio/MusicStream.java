/*
 * Describes one audio stream by its URL, playback format and MIME content type, and converts it to
 * and from XML and JSON. guessFromURL picks a format from the URL scheme, and for http URLs it
 * asks the server for the content type. DumpToXML writes a single stream element whose attributes
 * and text LoadFromXML(Node) reads back. The string overload of LoadFromXML parses a whole
 * document and hands its first stream element to the node overload. The loaders print the parse
 * and conversion errors they catch and return null instead of throwing.
 */
package sg.vallavio.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import sg.vallavio.app.common.RadioactiveApp;
import sg.vallavio.utils.HttpUtils;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.XMLUtils;

public class MusicStream implements Serializable {

	/**
	 * Element name used both when writing XML and when searching a parsed document, so changing it
	 * stops previously dumped XML from loading.
	 */
	public static final String XML_NODE_ROOT = "stream";
	public final String url;
	public final MusicStreamFormat format;
	public final String contentType;

	private static final long serialVersionUID = 1L;

	@Override
	public String toString() {
		return "Music::stream[" + url + ":" + format + ":" + contentType + "]";
	}

	public MusicStream(String _url, MusicStreamFormat _format, String _contentType) {
		// The raw URL goes through StringUtils.NullIfEmpty and then the app's prepareUrl, so the
		// stored url may differ from the argument.
		url = RadioactiveApp.shared.prepareUrl(StringUtils.NullIfEmpty(_url));
		format = _format;
		contentType = StringUtils.NullIfEmpty(_contentType);
	}

	public static MusicStream guessFromURL(String streamUrl) {
		MusicStream stream = null;

		if (!StringUtils.IsNullOrEmpty(streamUrl)) {
			if (streamUrl.startsWith("mms://"))
				stream = new MusicStream(streamUrl, MusicStreamFormat.MMS, "audio/x-ms-wma");
			else if (streamUrl.startsWith("mmsh://"))
				stream = new MusicStream(streamUrl, MusicStreamFormat.MMSH, "audio/x-ms-wma");
			else if (streamUrl.startsWith("http://")) {
				// This is a network request made on the calling thread, and its answer alone
				// decides the format.
				String contentType = HttpUtils.GetContentType(streamUrl);
				// The comparisons are exact and case-sensitive, so "audio/MPEG" or a value
				// carrying parameters matches none of the branches and yields null.
				if ("audio/mpeg".equals(contentType) || "audio/mid".equals(contentType) ||
						"audio/imy".equals(contentType) || "audio/xmf".equals(contentType) ||
						"audio/mxmf".equals(contentType) || "audio/rtttl".equals(contentType) ||
						"audio/rtx".equals(contentType) || "audio/ota".equals(contentType) ||
						"audio/x-wav".equals(contentType) || "audio/vnd.wave".equals(contentType) ||
						"audio/ogg".equals(contentType) || "audio/3gp".equals(contentType) ||
						"audio/3gpp".equals(contentType) || "audio/3gpp2".equals(contentType) ||
						"audio/mp4".equals(contentType) || "audio/m4a".equals(contentType) ||
						"audio/mpeg4-generic".equals(contentType) || "audio/MP4A-LATM".equals(contentType))
					stream = new MusicStream(streamUrl, MusicStreamFormat.NATIVE_HTTP, contentType);
				else if ("audio/x-ms-wma".equals(contentType))
					stream = new MusicStream(streamUrl, MusicStreamFormat.MMSH, contentType);
				else if ("audio/aac".equals(contentType) || "audio/aacp".equals(contentType))
					stream = new MusicStream(streamUrl, MusicStreamFormat.AAC, contentType);
			}
		}

		return stream;
	}

	public static String DumpToXML(MusicStream stream, boolean bDumpXMLHeader) {
		StringBuffer sb = new StringBuffer();

		if (bDumpXMLHeader) {
			sb.append(XMLUtils.GetXMLHeaders());
			sb.append("\n");
		}

		if (stream != null) {
			sb.append("<");
			sb.append(XML_NODE_ROOT);
			sb.append(" format=\"");
			sb.append(stream.format.name());
			sb.append("\"");
			sb.append(" contentType=\"");
			// Escaping keeps ampersands, quotes or angle brackets in the content type and URL from
			// breaking the markup.
			sb.append(XMLUtils.EscapeEntities(stream.contentType));
			sb.append("\"");
			sb.append(">");

			sb.append(XMLUtils.EscapeEntities(stream.url));

			sb.append("</");
			sb.append(XML_NODE_ROOT);
			sb.append(">\n");
		}

		return sb.toString();
	}

	/**
	 * The element text becomes the url, and the format attribute must exactly match an enum
	 * constant name; otherwise valueOf throws IllegalArgumentException, which is printed, and null
	 * is returned.
	 */
	public static MusicStream LoadFromXML(Node streamNode) {
		MusicStream stream = null;

		if (streamNode != null) {
			try {
				stream = new MusicStream(
						XMLUtils.GetCDATA(streamNode),
						MusicStreamFormat.valueOf(XMLUtils.GetAttribute(streamNode, "format")),
						XMLUtils.GetAttribute(streamNode, "contentType"));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return stream;
	}

	/**
	 * Loads a stream from a full XML string.
	 * 
	 * @param fullXMLString
	 *            stream resource full XML string
	 * @return stream object
	 */
	public static MusicStream LoadFromXML(String fullXMLString) {
		MusicStream stream = null;

		if (fullXMLString != null) {
			try {
				DocumentBuilder docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

				// external entities resolve to empty content
				docBuilder.setEntityResolver(new EntityResolver() {
					@Override
					public InputSource resolveEntity(String publicId, String systemId) {
						return new InputSource(new StringReader(""));
					}
				});

				// getBytes uses the platform default charset, so how non-ASCII text in the string
				// decodes depends on that charset.
				Document doc = docBuilder.parse(new java.io.ByteArrayInputStream(fullXMLString.getBytes()));
				NodeList streamNodeList = doc.getElementsByTagName(MusicStream.XML_NODE_ROOT);

				// Only the first stream element is read; when the document has none, item(0) gives
				// null and the node overload returns null.
				stream = MusicStream.LoadFromXML(streamNodeList.item(0));

			} catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return stream;
	}

	/**
	 * "url" and "format" are required, because getString throws when either is missing; a missing
	 * "contentType" gives "" from optString, and the constructor passes it through NullIfEmpty. A
	 * null json also ends up caught, giving null.
	 */
	public static MusicStream LoadFromJSON(JSONObject json) {
		MusicStream stream = null;

		try {
			stream = new MusicStream(json.getString("url"), MusicStreamFormat.valueOf(json.getString("format")), json.optString("contentType"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return stream;
	}

	/**
	 * Entries that are not objects or that fail to load are skipped, so the array can be shorter
	 * than the input; [valid, {"url":"x"}] yields one stream, and order is kept.
	 */
	public static MusicStream[] LoadAllFromJSON(JSONArray json) {
		ArrayList<MusicStream> streams = new ArrayList<MusicStream>();

		for (int i = 0, numStreams = json.length(); i < numStreams; i++) {
			try {
				MusicStream stream = MusicStream.LoadFromJSON(json.getJSONObject(i));
				if (stream != null) {
					streams.add(stream);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return streams.toArray(new MusicStream[0]);
	}

	/**
	 * Compare based on url, format, contenttype
	 */
	@Override
	public boolean equals(Object _o) {
		// A null url matches another null or empty url, an empty url matches only another empty
		// url, and a non-empty url must equal the other exactly. The formats must be the same
		// constant or both null, and two empty content types count as equal.
		boolean b = false;

		if (_o != null && _o instanceof MusicStream) {
			MusicStream s = (MusicStream) _o;

			b = (
					(!StringUtils.IsNullOrEmpty(url) || StringUtils.IsNullOrEmpty(s.url)) &&
					(url == null || url.equals(s.url)))

					&&

					(
							(format == null && s.format == null) ||
							(format != null && format.equals(s.format)))

					&&

					(
							(StringUtils.IsNullOrEmpty(contentType) && StringUtils.IsNullOrEmpty(s.contentType)) ||
							(contentType != null && contentType.equals(s.contentType)));
		}

		return b;
	}

	@Override
	public int hashCode() {
		// Only the url feeds the hash, so streams that differ only in format or content type share
		// a hash and are then told apart by equals.
		return StringUtils.EmptyIfNull(url).hashCode();
	}

}
