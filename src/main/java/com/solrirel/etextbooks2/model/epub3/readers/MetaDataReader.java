package com.solrirel.etextbooks2.model.epub3.readers;

import com.solrirel.etextbooks2.model.epub3.parse.Author;
import com.solrirel.etextbooks2.model.epub3.parse.Metadata;
import com.solrirel.etextbooks2.model.epub3.parse.Resource;
import com.solrirel.etextbooks2.model.epub3.parse.Resources;
import com.solrirel.etextbooks2.util.DOMUtil;
import com.solrirel.etextbooks2.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the metadata element of an OPF document: Dublin Core titles, creators and publishers,
 * the cover image id and the remaining meta values.
 */
public class MetaDataReader {

    private static final String COVER_META_NAME = "cover";
    private static final String COVER_IMAGE_PROPERTY = "cover-image";

    /**
     * The cover id comes from &lt;meta name="cover" content="id"/&gt; (EPUB 2), else from the
     * manifest item whose properties include "cover-image" (EPUB 3). Every other meta goes into
     * the other properties: &lt;meta property="p"&gt;value&lt;/meta&gt; under new QName("p"), and
     * &lt;meta name="n" content="value"/&gt; under new QName("n"). With no metadata element the
     * result is empty.
     */
    public static Metadata readMetadata(Document opf, Resources resources) {
        Metadata result = new Metadata();
        Element root = opf.getDocumentElement();
        String namespace = root.getNamespaceURI();
        Element metadataElement = DOMUtil.getFirstElementByTagNameNS(root, namespace, "metadata");
        if (metadataElement == null) {
            return result;
        }

        result.getTitles().addAll(readDublinCoreValues(metadataElement, "title"));
        for (String creator : readDublinCoreValues(metadataElement, "creator")) {
            result.getAuthors().add(createAuthor(creator));
        }
        result.getPublishers().addAll(readDublinCoreValues(metadataElement, "publisher"));

        NodeList metas = metadataElement.getElementsByTagNameNS(namespace, "meta");
        for (int i = 0; i < metas.getLength(); i++) {
            Element meta = (Element) metas.item(i);
            String property = meta.getAttribute("property");
            String name = meta.getAttribute("name");
            if (StringUtil.isNotEmpty(property)) {
                result.getOtherProperties().put(new QName(property), meta.getTextContent().trim());
            } else if (COVER_META_NAME.equals(name)) {
                result.setCoverImageId(meta.getAttribute("content"));
            } else if (StringUtil.isNotEmpty(name)) {
                result.getOtherProperties().put(new QName(name), meta.getAttribute("content"));
            }
        }

        if (StringUtil.isEmpty(result.getCoverImageId()) && resources != null) {
            result.setCoverImageId(findCoverImageId(resources));
        }
        return result;
    }

    /**
     * Trimmed, non-blank texts of the Dublin Core elements with this name, in document order.
     */
    private static List<String> readDublinCoreValues(Element metadataElement, String elementName) {
        List<String> values = new ArrayList<String>();
        NodeList elements = metadataElement.getElementsByTagNameNS(EpubReader.NAMESPACE_DUBLIN_CORE, elementName);
        for (int i = 0; i < elements.getLength(); i++) {
            String value = elements.item(i).getTextContent().trim();
            if (StringUtil.isNotEmpty(value)) {
                values.add(value);
            }
        }
        return values;
    }

    /**
     * Splits at the last space, so "Mary Ann Smith" gives first name "Mary Ann" and last name
     * "Smith". A name without a space becomes the last name.
     */
    private static Author createAuthor(String name) {
        String normalized = name.replaceAll("\\s+", " ");
        int lastSpace = normalized.lastIndexOf(' ');
        if (lastSpace < 0) {
            return new Author("", normalized);
        }
        return new Author(normalized.substring(0, lastSpace), normalized.substring(lastSpace + 1));
    }

    private static String findCoverImageId(Resources resources) {
        for (String key : resources.keySet()) {
            Resource resource = resources.get(key);
            String properties = resource.getProperties();
            if (StringUtil.isNotEmpty(properties)) {
                for (String property : properties.trim().split("\\s+")) {
                    if (COVER_IMAGE_PROPERTY.equals(property)) {
                        return resource.getId();
                    }
                }
            }
        }
        return null;
    }
}
