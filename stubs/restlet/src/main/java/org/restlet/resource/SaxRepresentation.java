/* Stand-in for Restlet 1.x: only the members that com.veldato.webservice calls. */
package org.restlet.resource;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Parses an XML body into a DOM document and answers XPath expressions on it. A missing or
 * non-XML body gives a document of nothing: every node looked up is null.
 */
public class SaxRepresentation {
	private Document document;

	public SaxRepresentation(Representation representation) {
		if (representation == null) {
			return;
		}
		try (InputStream in = representation.getStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			document = builder.parse(in);
		} catch (Exception e) {
			document = null;
		}
	}

	/** The first node the XPath expression selects, or null. */
	public Node getNode(String expression) throws IOException {
		if (document == null) {
			return null;
		}
		try {
			return (Node) XPathFactory.newInstance().newXPath().evaluate(expression, document, XPathConstants.NODE);
		} catch (XPathExpressionException e) {
			throw new IOException(e);
		}
	}
}
