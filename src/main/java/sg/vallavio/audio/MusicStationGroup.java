/*
 * Holds a named collection of stations loaded from a group XML element and looks them up by
 * position or id. Parsing goes from the string entry point to the first group element. Each
 * station child of that element is handed to MusicStation.LoadFromXML, and stations that fail to
 * load are skipped rather than failing the group. A group without an id gets DEFAULT_ID, and a
 * null id or name becomes an empty string.
 */
package sg.vallavio.audio;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import sg.vallavio.utils.StringUtils;
import sg.vallavio.utils.XMLUtils;

public class MusicStationGroup {
	public static final String XML_NODE_ROOT = "group";

	public static final String DEFAULT_ID = "default";		// default group id if none defined
	public static final String DEFAULT_NAME = "";

	public final String id;
	public final String name;
	/**
	 * Filled only during loading, through addStation, which ignores nulls; getStations copies it
	 * into a new array on each call.
	 */
	private final ArrayList<MusicStation> stations = new ArrayList<MusicStation>();

	private final StringBuffer toStringBuffer = new StringBuffer();

	private MusicStationGroup(String _id, String _name) {
		this.id = StringUtils.EmptyIfNull(_id);
		this.name = StringUtils.EmptyIfNull(_name);
	}

	private void addStation(MusicStation station) {
		if(station != null) {
			stations.add(station);
		}
	}

	public MusicStation[] getStations() {
		return stations.toArray(new MusicStation[0]);
	}

	public int getStationsCount() {
		return stations.size();
	}

	/**
	 * An out-of-range index, including a negative one, returns null instead of throwing.
	 */
	public MusicStation getStationAt(int stationIndex) {
		MusicStation s = null;
		try {
			s = stations.get(stationIndex);
		}catch(IndexOutOfBoundsException e) {}
		return s;
	}

	/**
	 * Linear search that returns the first station with a matching id; a null id or no match gives
	 * null.
	 */
	public MusicStation getStationById(String stationId) {
		if(stationId == null) {
			return null;
		}

		final Iterator<MusicStation> iterator = stations.iterator();

		while(iterator.hasNext()) {
			final MusicStation station = iterator.next();
			if(stationId.equals(station.id)) {
				return station;
			}
		}

		return null;
	}


	public String toString() {
		// Clears the reused buffer first, then writes each station on its own line.
		toStringBuffer.delete(0, toStringBuffer.length());

		toStringBuffer.append("StationGroup::").append(id).append(">name[").append(name).append("] Stations:").append("\n");
		for(MusicStation station : stations) {
			toStringBuffer.append(station.toString()).append("\n");
		}

		return toStringBuffer.toString();
	}

	/**
	 * Returns null only for a null node or an exception while loading; a group with no loadable
	 * stations is still returned, empty.
	 */
	@Deprecated
	public static MusicStationGroup LoadFromXML(Node groupNode) {
		if(groupNode == null) {
			return null;
		}else {
			try {
				final String groupId = XMLUtils.GetAttribute(groupNode, "id", null);
				final String groupName = XMLUtils.GetAttribute(groupNode, "name", null);
				
				// A missing or empty id falls back to "default"; a missing name becomes "" in the
				// constructor.
				final MusicStationGroup g = new MusicStationGroup(StringUtils.IsNullOrEmpty(groupId) ? DEFAULT_ID : groupId, groupName);

				NodeList children = groupNode.getChildNodes();
				int childrenCount = children.getLength();

				for(int childIndex = 0; childIndex < childrenCount; childIndex ++) {
					Node n = children.item(childIndex);
					String nodeName = n.getNodeName();

					// All other child elements are ignored.
					if("station".equals(nodeName)) {				// currently only parsing station for groups
						MusicStation station = MusicStation.LoadFromXML(n);
						if(station != null) {
							g.addStation(station);
						}
					}
				}

				return g;
			}catch(IllegalArgumentException e) {
				e.printStackTrace();
			}catch(Exception e) {
				e.printStackTrace();
			}

			return null;
		}
	}

	// entry point
	public static MusicStationGroup LoadFromXML(String fullXMLString) {
		// Works like the MusicStation string loader: external entities off where supported, the
		// first group element anywhere in the document, and null when that element is missing or
		// parsing fails.
		MusicStationGroup g = null;
		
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

				NodeList nodes = doc.getElementsByTagName(MusicStationGroup.XML_NODE_ROOT);
				Node node = nodes.item(0);
				g = LoadFromXML(node);
				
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
		return g;
	}

}
