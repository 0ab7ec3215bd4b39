package com.solrirel.etextbooks2.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * DOM helpers for the EPUB readers. Documents are parsed namespace-aware, and nothing is fetched:
 * a DOCTYPE's DTD and any external entity resolve to empty text, so XHTML pages parse offline.
 * Entities only a DTD defines, such as &amp;nbsp;, are then dropped from the text.
 */
public class DOMUtil {

    /**
     * Answers every external DTD or entity with empty content instead of opening its URL.
     */
    private static final EntityResolver OFFLINE_ENTITY_RESOLVER = new EntityResolver() {
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }
    };

    /**
     * The stream is read to its end but not closed.
     */
    public static Document getFromStream(InputStream stream) throws SAXException, ParserConfigurationException,
            IOException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setValidating(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setEntityResolver(OFFLINE_ENTITY_RESOLVER);
        return builder.parse(stream);
    }

    /**
     * The first descendant element, in document order, with that namespace and local name; null
     * when there is none.
     */
    public static Element getFirstElementByTagNameNS(Element parentElement, String namespace, String tagName) {
        NodeList nodes = parentElement.getElementsByTagNameNS(namespace, tagName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /**
     * The first descendant element, in document order, whose tag name matches; null when there is
     * none.
     */
    public static Element getFirstElementByTagName(Element parentElement, String tagName) {
        NodeList nodes = parentElement.getElementsByTagName(tagName);
        return nodes.getLength() == 0 ? null : (Element) nodes.item(0);
    }

    /**
     * Tries the attribute in the namespace first, then without one, since OPF attributes such as
     * idref are usually unprefixed. A missing attribute gives "".
     */
    public static String getAttribute(Element element, String namespace, String attribute) {
        String result = element.getAttributeNS(namespace, attribute);
        if (StringUtil.isEmpty(result)) {
            result = element.getAttribute(attribute);
        }
        return result;
    }

    /**
     * Joins the element's own text and CDATA children, without descending into child elements.
     * A null element gives "".
     */
    public static String getTextChildrenContent(Element element) {
        StringBuilder result = new StringBuilder();
        if (element != null) {
            NodeList children = element.getChildNodes();
            for (int i = 0; i < children.getLength(); i++) {
                Node child = children.item(i);
                if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                    result.append(child.getNodeValue());
                }
            }
        }
        return result.toString();
    }
}
