/*
 * Builds table-of-contents trees from two kinds of navigation document: an NCX document, whose
 * navMap holds nested navPoint elements, and an HTML document, whose first nav holds nested ol/li
 * lists. Each public reader finds the root list and passes its child nodes to a recursive pair of
 * methods, which turn each matching element into an EpubTOCReference and attach the entries nested
 * inside it as children. The HTML path numbers entries from one static counter. Every public
 * method swallows exceptions and returns null or an empty list instead.
 */
package com.solrirel.etextbooks2.model.epub3.readers;

import com.solrirel.etextbooks2.model.epub3.EpubTOCReference;
import com.solrirel.etextbooks2.model.epub3.NCXResource;
import com.solrirel.etextbooks2.util.DOMUtil;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class TOCReader {

    private TOCReader() {

    }

    /**
     * Looks for navMap in the NCX namespace below the root element. Any exception while locating
     * it or reading entries, including a NumberFormatException from a bad playOrder, is caught,
     * and the result is null rather than a partial table.
     */
    public static NCXResource read(Document tocDocument) {
        NCXResource tableOfContents = null;
        try {
            Element navMapElement = DOMUtil.getFirstElementByTagNameNS(tocDocument.getDocumentElement(),
                                                                       "http://www.daisy.org/z3986/2005/ncx/",
                                                                       "navMap");
            tableOfContents = new NCXResource(readTOCReferences(navMapElement.getChildNodes()));
        } catch (Exception e) {
        }
        return tableOfContents;
    }

    /**
     * Keeps only element nodes whose local name is navPoint, so whitespace text, navLabel and
     * content children are skipped. A null list yields an empty result, and nodes with no local
     * name never match.
     */
    private static List<EpubTOCReference> readTOCReferences(NodeList navpoints) {
        List<EpubTOCReference> result;
        if (navpoints == null) {
            result = new ArrayList<EpubTOCReference>();
        } else {
            result = new ArrayList<EpubTOCReference>(navpoints.getLength());
            for (int i = 0; i < navpoints.getLength(); i++) {
                Node node = navpoints.item(i);
                if ((node.getNodeType() != Node.ELEMENT_NODE)
                        || (!"navPoint".equals(node.getLocalName()))) {
                    continue;
                }
                EpubTOCReference tocReference = readTOCReference((Element) node);
                result.add(tocReference);
            }
        }
        return result;
    }

    /**
     * Recurses into the navPoint's own children, so nested navPoints become children of this
     * entry. A missing or empty playOrder gives PLAY_ORDER_UNSPECIFIED and "3" gives 3, while
     * non-numeric text throws and aborts the whole read.
     */
    private static EpubTOCReference readTOCReference(Element navpointElement) {
        String label = readNavLabel(navpointElement);
        String id = navpointElement.getAttribute("id");
        String reference = readNavReference(navpointElement);
        String playOrderAtr = navpointElement.getAttribute("playOrder");
        int i = StringUtil.isEmpty(playOrderAtr) ? EpubTOCReference.PLAY_ORDER_UNSPECIFIED : Integer.parseInt(playOrderAtr);
        EpubTOCReference  result = new EpubTOCReference(id, reference,label, i);
        result.setChildren(readTOCReferences(navpointElement.getChildNodes()));
        return result;
    }

    /**
     * The src is percent-decoded as UTF-8, so "ch%201.html#s2" becomes "ch 1.html#s2" and a '+'
     * becomes a space. The encoding exception cannot occur for UTF-8, and the raw value would
     * remain as the fallback.
     */
    private static String readNavReference(Element navpointElement) {
        String result = DOMUtil.getFirstElementByTagNameNS(navpointElement, navpointElement.getNamespaceURI(), "content")
                                                          .getAttribute("src");
        try {
            result = URLDecoder.decode(result, "UTF-8");
        } catch (UnsupportedEncodingException e) {

        }
        return result;
    }

    /**
     * The label is the text of the text element inside navLabel; both are looked up in the
     * navPoint's own namespace.
     */
    private static String readNavLabel(Element navpointElement) {
        Element navLabel = DOMUtil.getFirstElementByTagNameNS(navpointElement, navpointElement.getNamespaceURI(), "navLabel");
        Element textElement = DOMUtil.getFirstElementByTagNameNS(navLabel, navpointElement.getNamespaceURI(), "text");
        return DOMUtil.getTextChildrenContent(textElement);
    }
    /**
     * Counter handed out by readHtmlTOCReference in document order. A parent takes its number
     * before its nested items, so li A holding li B, followed by li C, gives A=1, B=2, C=3.
     */
    private static int playOrder;
    /**
     * Only the first nav element and the first ol inside it are read. The counter is reset first
     * so numbering starts at 1 on each call, and any exception yields null.
     */
    public static NCXResource readHtmlToc(Document tocDocument) {
        NCXResource tableOfContents = null;
        try {
            playOrder = 1;
            Element navMapElement = DOMUtil.getFirstElementByTagName(tocDocument.getDocumentElement(), "nav");
            Element olElement = DOMUtil.getFirstElementByTagName(navMapElement, "ol");
            tableOfContents = new NCXResource(readHtmlTOCReferences(olElement.getChildNodes()));
        } catch (Exception e) {
        }
        return tableOfContents;
    }
    /**
     * Gathers every a element below the first ol of the first nav, at any depth. If any step
     * throws, the empty list created at the start is returned.
     */
    public static ArrayList<String> getPageList(Document tocDocument){
        ArrayList<String> pageMap = new ArrayList<String>();
        NodeList pageNodes;
        try {
            playOrder = 1;
            Element navMapElement = DOMUtil.getFirstElementByTagName(tocDocument.getDocumentElement(), "nav");
            Element olElement = DOMUtil.getFirstElementByTagName(navMapElement, "ol");
            pageNodes = olElement.getElementsByTagName("a");
            pageMap = getUniquePageList(pageNodes);

        }catch (Exception e){
        }
        return pageMap;
    }

    /**
     * Trims each href and keeps its first occurrence in document order, so "p1.html", " p1.html "
     * and "p2.html" give [p1.html, p2.html].
     */
    private static ArrayList<String> getUniquePageList(NodeList list){
        ArrayList<String> uniquePages = new ArrayList<String>();
        for( int i=0; i< list.getLength();i++){
            Element e = (Element)list.item(i);
            String key = e.getAttribute("href").trim();
            if(!uniquePages.contains(key)){
                uniquePages.add(key);
            }
        }
        return uniquePages;
    }
    private static List<EpubTOCReference> readHtmlTOCReferences(NodeList navpoints) {
        List<EpubTOCReference> result;
        if (navpoints == null) {
            result = new ArrayList<EpubTOCReference>();
        } else {
            result = new ArrayList<EpubTOCReference>(navpoints.getLength());
            for (int i = 0; i < navpoints.getLength(); i++) {
                Node node = navpoints.item(i);
                if ((node.getNodeType() != Node.ELEMENT_NODE)
                        || (!"li".equals(node.getLocalName()))) {
                    continue;
                }
                EpubTOCReference tocReference = readHtmlTOCReference((Element) node);
                result.add(tocReference);
            }
        }
        return result;
    }

    private static EpubTOCReference readHtmlTOCReference(Element navpointElement) {
        Element hrefElement = DOMUtil.getFirstElementByTagName(navpointElement, "a");
        // A heading without a link is a span, and any link below it belongs to the nested list.
        boolean linked = hrefElement != null && hrefElement.getParentNode() == navpointElement;
        Element headingElement = linked ? hrefElement : DOMUtil.getFirstElementByTagName(navpointElement, "span");
        // Whitespace is normalised by trimming, dropping newlines and collapsing runs of spaces,
        // so " Chapter\n  One " becomes "Chapter One"; tabs are left as they are.
        String label = (headingElement == null ? "" : headingElement.getTextContent()).trim().replaceAll("\n","").replaceAll(" +"," ");
        String id = navpointElement.getAttribute("id");
        String reference = linked ? hrefElement.getAttribute("href") : "";
        EpubTOCReference  result = new EpubTOCReference(id, reference, label, playOrder++);
        Element olSection = DOMUtil.getFirstElementByTagName(navpointElement, "ol");
        // nested lists marked "hidden" are not added as children
        if(olSection != null && (olSection.getAttributeNode("hidden") == null)) {
            result.setChildren(readHtmlTOCReferences(olSection.getChildNodes()));
        } else {
            // Entries without a visible nested list get an empty child list rather than null.
            result.setChildren(new ArrayList<EpubTOCReference>());
        }
        return result;
    }

}
