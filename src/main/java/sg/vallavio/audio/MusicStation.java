/*
 * Describes one radio station, built either from a station XML element or from a JSON object. It
 * holds a list of alternative streams and a mutable index of the one to play. The constructor
 * rejects an empty id, an empty name or an empty stream list and starts at a random stream.
 * getStream returns the current choice and nextStream cycles through the rest, so callers can move
 * on to another stream. Both loaders return null instead of throwing when parsing or validation
 * fails, and the transient theme is null after Java deserialization.
 */
package sg.vallavio.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sg.vallavio.app.common.RadioactiveCacheManager;
import sg.vallavio.utils.RadioactiveIllegalArgumentException;
import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.XMLUtils;

public class MusicStation implements Serializable {
	public static final String XML_NODE_ROOT = "station";

	private static final long serialVersionUID = 1L;

	public final String id;
	public final String name;
	public MusicStream[] streams;
	public final String metaUrl;
	public final String logoUrl;
	public final String logoFileName;
	public final String description;
	public final String tel;
	public final String sms;
	public final String email;
	public final String websiteUrl;
	public final String facebookUrl;
	public final String twitterUrl;
	public final String metaDefaultId;
	public transient final JSONObject theme;
	/**
	 * Index into streams of the stream to play; it is set randomly at construction and advanced by
	 * nextStream.
	 */
	public int selectedStream;

	/**
	 * toString reuses this buffer and clears it on each call.
	 */
	private final StringBuffer toStringBuffer = new StringBuffer();

	public MusicStation(String _id, String _name, MusicStream[] _streams, String _metaFileUrl, String _logoUrl, String _description, 
			String _tel, String _sms, String _email, String _websiteUrl, String _facebookUrl, String _twitterUrl, String _metaDefaultId, JSONObject _theme) throws RadioactiveIllegalArgumentException {
		this.selectedStream=0;
		this.id = _id;
		this.name = _name;
		this.websiteUrl = _websiteUrl;
		this.streams = _streams;
		// Validation runs before the remaining fields are assigned; a station with no streams
		// throws RadioactiveIllegalArgumentException.
		if(StringUtils.IsNullOrEmpty(this.id) || StringUtils.IsNullOrEmpty(this.name) || this.streams.length == 0) {
			throw new RadioactiveIllegalArgumentException();
		}
		if(this.streams.length > 0) {
			// With 3 streams the starting index is 0, 1 or 2, each equally likely.
			selectedStream = new Random().nextInt(this.streams.length);
		}
		this.metaUrl = _metaFileUrl;
		this.description = _description;
		this.email = _email;
		this.tel = _tel;
		this.sms = _sms;

		this.logoUrl = _logoUrl;
		// The cache manager derives the file name from the logo URL; an empty result is stored as
		// null.
		this.logoFileName = StringUtils.NullIfEmpty(RadioactiveCacheManager.GetAbsoluteFilenameFromUrl(_logoUrl));

		this.facebookUrl = _facebookUrl;
		this.twitterUrl = _twitterUrl;
		this.theme = _theme;
		this.metaDefaultId = _metaDefaultId;
		
	}

	public MusicStream getStream(){
		return streams[selectedStream];
	}

	public void nextStream(){
		// Wraps around: with 3 streams, starting at index 2 the order is 0, then 1, then 2.
		int nextStream=selectedStream+1;
		if(nextStream>=streams.length){
			nextStream=0;
		}
		selectedStream=nextStream;
	}

	public String toString() {
		toStringBuffer.delete(0, toStringBuffer.length());

		toStringBuffer.append("Station::").append(id)
		.append(">name[").append(name).append("] streams[").append(Arrays.toString(streams))
		.append("] meta[").append(metaUrl)
		.append("] tel[").append(tel).append("] sms[").append(sms).append("] email[").append(email)
		.append("] desc[").append(description)
		.append("] logo[").append(logoUrl).append("] md5[").append(logoFileName).append("]");

		return toStringBuffer.toString();
	}

	@Override
	public boolean equals(Object o) {
		if(o == null || !(o instanceof MusicStation)) {
			return false;
		}

		final MusicStation s = (MusicStation)o;

		// Compares id, name, website, sms, email, description, logo URL, meta URL, default meta id
		// and the stream count; tel, the social links, theme and selectedStream play no part.
		if(
				!((!StringUtils.IsNullOrEmpty(id) || (StringUtils.IsNullOrEmpty(s.id))) && (id == null || id.equals(s.id)))
				|| !((!StringUtils.IsNullOrEmpty(name) || (StringUtils.IsNullOrEmpty(s.name))) && (name == null || name.equals(s.name)))
				|| !((!StringUtils.IsNullOrEmpty(websiteUrl) || (StringUtils.IsNullOrEmpty(s.websiteUrl))) && (websiteUrl == null || websiteUrl.equals(s.websiteUrl)))
				|| !((!StringUtils.IsNullOrEmpty(sms) || (StringUtils.IsNullOrEmpty(s.sms))) && (sms == null || sms.equals(s.sms)))
				|| !((!StringUtils.IsNullOrEmpty(email) || (StringUtils.IsNullOrEmpty(s.email))) && (email == null || email.equals(s.email)))
				|| !((!StringUtils.IsNullOrEmpty(description) || (StringUtils.IsNullOrEmpty(s.description))) && (description == null || description.equals(s.description)))
				|| !((!StringUtils.IsNullOrEmpty(logoUrl) || (StringUtils.IsNullOrEmpty(s.logoUrl))) && (logoUrl == null || logoUrl.equals(s.logoUrl)))
				|| !((!StringUtils.IsNullOrEmpty(metaUrl) || (StringUtils.IsNullOrEmpty(s.metaUrl))) && (metaUrl == null || metaUrl.equals(s.metaUrl)))
				|| !((!StringUtils.IsNullOrEmpty(metaDefaultId) || (StringUtils.IsNullOrEmpty(s.metaDefaultId))) && (metaDefaultId == null || metaDefaultId.equals(s.metaDefaultId)))
				|| (streams.length != s.streams.length)
				) {
			return false;
		}

		// Lengths were already found equal above, so s.streams[i] stays in range.
		for(int i = 0; i < streams.length; i++) {
			if(!streams[i].equals(s.streams[i])) {
				return false;
			}
		}

		return true;
	}

	@Override
	public int hashCode() {
		// Stations that are equal share an id, and the constructor never allows a null or empty
		// id, so this matches equals.
		return id.hashCode();
	}

	/**
	 * Parses the whole string with external entities turned off where the parser supports it, then
	 * loads the first station element found anywhere in the document; parse errors are printed and
	 * give null.
	 */
	public static MusicStation LoadFromXML(String fullXMLString) {
		MusicStation s = null;
		if(fullXMLString != null){
			try{
				DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
				try {
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				}catch(ParserConfigurationException e) {
					// parser does not support these features
				}
				DocumentBuilder db = dbf.newDocumentBuilder();
				Document doc = db.parse(new ByteArrayInputStream(fullXMLString.getBytes()));

				NodeList nodes = doc.getElementsByTagName(MusicStation.XML_NODE_ROOT);
				// item(0) is null when the document has no station element, and the Node overload
				// turns that into a null result.
				Node node = nodes.item(0);
				s = LoadFromXML(node);
			}catch(ParserConfigurationException e) {	// ignore 
				e.printStackTrace();
			}catch(FactoryConfigurationError e) {		// ignore 
				e.printStackTrace();
			}catch(SAXException e) {
				e.printStackTrace();
			}catch(IOException e) {						// ignore 
				e.printStackTrace();		
			}
		}
		return s;
	}

	/**
	 * Reads only direct children. Logo, description and meta take their CDATA, and a later
	 * duplicate overwrites an earlier one. Each stream child of streams is parsed, and any that
	 * returns null is dropped.
	 */
	@Deprecated
	public static MusicStation LoadFromXML(Node stationNode) {
		if(stationNode == null) {
			return null;
		}else {
			try {
				
				String logoUrl = null;
				String description = null;
				String metaUrl = null;
				ArrayList<MusicStream> streams = new ArrayList<MusicStream>();

				NodeList children = stationNode.getChildNodes();
				int childrenCount = children.getLength();

				for(int childIndex = 0; childIndex < childrenCount; childIndex ++) {
					Node n = children.item(childIndex);
					String nodeName = n.getNodeName();

					if("logo".equals(nodeName)) {
						logoUrl = XMLUtils.GetCDATA(n);
					}else if("description".equals(nodeName)){
						description = XMLUtils.GetCDATA(n);
					}else if("meta".equals(nodeName)) {
						metaUrl = XMLUtils.GetCDATA(n);
					}else if("streams".equals(nodeName)) {						// parse Streams
						NodeList streamsNodes = n.getChildNodes();
						int nbStreams = streamsNodes.getLength();

						for(int streamNodeIndex = 0; streamNodeIndex < nbStreams; streamNodeIndex++) {
							Node streamNode = streamsNodes.item(streamNodeIndex);
							String streamNodeName = streamNode.getNodeName();

							if("stream".equals(streamNodeName)) {
								MusicStream stream = MusicStream.LoadFromXML(streamNode);
								if(stream != null) {
									streams.add(stream);
								}
							}
						}
					}
				}
				// The theme attribute must hold JSON object text; invalid JSON throws, and the
				// method returns null.
				String sTheme= XMLUtils.GetAttribute(stationNode, "theme");
				final JSONObject theme = StringUtils.IsNullOrEmpty(sTheme) ? null : new JSONObject(sTheme);
				// A missing id or name, or no usable stream, makes the constructor throw; the
				// catches below turn that into null.
				return new MusicStation(XMLUtils.GetAttribute(stationNode, "id"), XMLUtils.GetAttribute(stationNode, "name"), 
												streams.toArray(new MusicStream[0]), metaUrl, logoUrl, description, 
												XMLUtils.GetAttribute(stationNode, "tel"), XMLUtils.GetAttribute(stationNode, "sms"), XMLUtils.GetAttribute(stationNode, "email"),
												XMLUtils.GetAttribute(stationNode, "website"), XMLUtils.GetAttribute(stationNode, "facebook"), XMLUtils.GetAttribute(stationNode, "twitter"), XMLUtils.GetAttribute(stationNode, "default_meta_id"), theme);
			}catch(IllegalArgumentException e) {
				e.printStackTrace();
			}catch(Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	/**
	 * id, name, streams, meta.url, description and tel are required, so a missing one throws and
	 * null is returned; the opt getters give an empty string for the other missing keys and null
	 * for theme.
	 */
	public static MusicStation LoadFromJSON(JSONObject json) {
		try {
			return new MusicStation(json.getString("id"), json.getString("name"),
					MusicStream.LoadAllFromJSON(json.getJSONArray("streams")), json.getString("meta.url"), 
					json.optString("logo.url"), json.getString("description"), json.getString("tel"), 
					json.optString("sms"), json.optString("email"), json.optString("website"), json.optString("facebook"), json.optString("twitter"), 
					json.optString("default_meta_id"), json.optJSONObject("theme"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
