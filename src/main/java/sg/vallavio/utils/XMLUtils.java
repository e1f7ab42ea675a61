/*
 * Small DOM helpers for station and stream XML: a fixed UTF-8 declaration, entity escaping, and
 * null-tolerant reads of node text and attributes.
 */
package sg.vallavio.utils;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * DOM helpers for the XML forms of stations and streams.
 */
public class XMLUtils {

	public static String GetXMLHeaders() {
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?>";
	}

	public static String EscapeEntities(String s) {
		if (s == null) {
			return "";
		}
		// The ampersand is replaced first so the entities added after it are not escaped again;
		// null becomes "".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
	}

	/**
	 * The text of a node: its CDATA sections and text children, trimmed.
	 */
	public static String GetCDATA(Node node) {
		StringBuilder sb = new StringBuilder();
		NodeList children = node.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			Node child = children.item(i);
			// Comments and child elements are skipped, so text inside nested tags is left out.
			if (child.getNodeType() == Node.CDATA_SECTION_NODE || child.getNodeType() == Node.TEXT_NODE) {
				sb.append(child.getNodeValue());
			}
		}
		return sb.toString().trim();
	}

	public static String GetAttribute(Node node, String name) {
		return GetAttribute(node, name, null);
	}

	public static String GetAttribute(Node node, String name, String defaultValue) {
		Node attr = node.getAttributes() != null ? node.getAttributes().getNamedItem(name) : null;
		return attr != null ? attr.getNodeValue() : defaultValue;
	}
}
