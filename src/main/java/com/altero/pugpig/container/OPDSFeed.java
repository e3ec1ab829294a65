package com.altero.pugpig.container;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

/**
 * An OPDS (Atom) feed, queried with XPath; the prefix "atom" names the Atom namespace.
 */
public class OPDSFeed {
	private static final String ATOM_NAMESPACE = "http://www.w3.org/2005/Atom";

	private final org.w3c.dom.Document xml;
	private final URL baseURL;
	private final XPath xpath;

	/**
	 * Parses the feed read from the stream; links in it are relative to the base URL.
	 */
	public OPDSFeed(InputStream in, URL baseURL) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		this.xml = factory.newDocumentBuilder().parse(in);
		this.baseURL = baseURL;
		this.xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			@Override
			public String getNamespaceURI(String prefix) {
				return "atom".equals(prefix) ? ATOM_NAMESPACE : XMLConstants.NULL_NS_URI;
			}

			@Override
			public String getPrefix(String namespaceURI) {
				return ATOM_NAMESPACE.equals(namespaceURI) ? "atom" : null;
			}

			@Override
			public java.util.Iterator<String> getPrefixes(String namespaceURI) {
				return java.util.Collections.singletonList(getPrefix(namespaceURI)).iterator();
			}
		});
	}

	public URL baseURL() {
		return baseURL;
	}

	/**
	 * The text of the query over the whole feed, or null when it matches nothing.
	 */
	public String stringFromQuery(String query) {
		return stringFromQuery(query, xml);
	}

	/**
	 * The text of the query from the given node, or null when it matches nothing.
	 */
	public String stringFromQuery(String query, Node context) {
		try {
			Node node = (Node) xpath.evaluate(query, context, XPathConstants.NODE);
			return node != null ? node.getTextContent().trim() : null;
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(query, e);
		}
	}

	public ArrayList<Node> nodesFromQuery(String query, Node context) {
		try {
			NodeList list = (NodeList) xpath.evaluate(query, context == null ? xml : context, XPathConstants.NODESET);
			ArrayList<Node> nodes = new ArrayList<>();
			for (int i = 0; i < list.getLength(); i++)
				nodes.add(list.item(i));
			return nodes;
		} catch (XPathExpressionException e) {
			throw new IllegalArgumentException(query, e);
		}
	}
}
