/*
 * Builds an EpubBook from a zip path by reading the container, encryption and OPF documents. It
 * then adds media overlays, printed page names, a table of contents, a glossary and footnotes to
 * the same book. readZipNew drives every step: it sets the zip path, parses encryption, resolves
 * the OPF path and content root, and then calls parseOpfDocument. That call must come before the
 * later steps, because they read the resources, spine and content root it leaves on the book. All
 * state travels on the EpubBook passed between the static helpers; parse errors in optional parts
 * are printed and skipped, while an IOException or ParseBookException makes readZipNew return
 * null.
 */
package com.solrirel.etextbooks2.model.epub3.readers;

import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.StreamProvider;
import com.solrirel.etextbooks2.exceptions.ParseBookException;
import com.solrirel.etextbooks2.model.epub3.EncryptedItem;
import com.solrirel.etextbooks2.model.epub3.Encryption;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.NCXResource;
import com.solrirel.etextbooks2.model.epub3.Spine;
import com.solrirel.etextbooks2.model.epub3.parse.Resource;
import com.solrirel.etextbooks2.model.epub3.parse.Resources;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.reading.smil.SmilParser;
import com.solrirel.etextbooks2.reading.smil.data.Smil;
import com.solrirel.etextbooks2.settings.BuildSettings;
import com.solrirel.etextbooks2.util.DOMUtil;
import com.solrirel.etextbooks2.util.Extensions;
import com.solrirel.etextbooks2.util.IOUtil;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class EpubReader {

    private static final String LOG_TAG = "ETextBooks_EpubReader";

    /**
     * Returned when the container document is missing or cannot be parsed, so parsing still has an
     * OPF path to try.
     */
    private static final String DEFAULT_OPF_PATH = "OEBPS/content.opf";

    public static final String NAMESPACE_DUBLIN_CORE = "http://purl.org/dc/elements/1.1/";

    // Glossary & footnote file paths.
    public static final String RELATIVE_XHTML_GLOSSARY_PATH = "data/glossary/pageglossary.xhtml";
    /**
     * Like the XHTML glossary path above, each of these paths is appended to the book's content
     * root before opening; for example, "OEBPS/" plus this one gives
     * "OEBPS/data/glossary/glossary.json".
     */
    public static final String RELATIVE_JSON_GLOSSARY_PATH = "data/glossary/glossary.json";
    public static final String RELATIVE_XML_GLOSSARY_PATH = "data/glossary/glossary.xml";
    public static final String RELATIVE_XHTML_FOOTNOTE_PATH = "data/footnote/pagefootnote.xhtml";
    public static final String RELATIVE_FOOTNOTE_PATH = "data/footnote/footnote.xml";

    /**
     * Returned by parseEpubVersion when the version attribute is empty or not a number.
     */
    private static final float DEFAULT_VERSION = 0.0f;

    /**
     * parsePlatformValue looks up only one of these two meta names, chosen by
     * BuildSettings.isUserCert().
     */
    private static final String CERT_PLATFORM_META_NAME = "platform_certurl";
    private static final String PROD_PLATFORM_META_NAME = "platform_produrl";

    /**
     * Both META-INF paths are opened as given, relative to the zip root rather than the content
     * root.
     */
    private static final String ENCRYPTION_PATH = "META-INF/encryption.xml";

    private static final String CONTAINER_PATH = "META-INF/container.xml";

    /**
     * Returns the OPF path named by the container document, or DEFAULT_OPF_PATH when the container
     * stream is absent or its XML fails to parse. getOpfPath adds its own fallback for a container
     * that lacks the expected elements, and the finally block closes the container stream once it
     * has been opened.
     */
    public static String findOpfPathFromSteam(StreamProvider book) throws IOException {

        String defaultOpfPath = DEFAULT_OPF_PATH;

        InputStream containerInputStream = book.getStream(CONTAINER_PATH);

        if (containerInputStream == null) {
            return defaultOpfPath;
        }

        try {
            final Document containerDoc = DOMUtil.getFromStream(containerInputStream);
            defaultOpfPath = getOpfPath(containerDoc);
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            containerInputStream.close();
        }

        return defaultOpfPath;
    }

    /**
     * Builds an Encryption with one EncryptedItem per EncryptedData element, holding an algorithm
     * and a cipher URI. Only item(0) of each child list is read, so just the first
     * EncryptionMethod and the first CipherReference under the first CipherData count. Returns
     * null when there is no encryption document or its XML fails to parse; the stream is closed
     * either way.
     */
    private static Encryption parseEncryption(StreamProvider book) throws IOException {

        Encryption result = null;

        InputStream encryptionInputStream = book.getStream(ENCRYPTION_PATH);

        if (encryptionInputStream == null) {
            return result;
        }

        try {
            final Document containerDoc = DOMUtil.getFromStream(encryptionInputStream);

            // Created only after the document has parsed, so a document with no EncryptedData
            // elements gives an empty Encryption rather than null.
            result = new Encryption();
            NodeList encryptedData = containerDoc.getDocumentElement().getElementsByTagName("EncryptedData");
            int encryptedDataLength = encryptedData.getLength();
            for (int i = 0; i < encryptedDataLength; i++) {
                EncryptedItem encryptedItem = new EncryptedItem();
                Element el = (Element) encryptedData.item(i);
                NodeList encryptionMethodElements = el.getElementsByTagName("EncryptionMethod");
                String algorithm = encryptionMethodElements.item(0).getAttributes().getNamedItem("Algorithm").getNodeValue();
                encryptedItem.setAlgorithm(algorithm);
                NodeList cipherDataElements = el.getElementsByTagName("CipherData");
                Element cipherDataEl = (Element) cipherDataElements.item(0);
                NodeList cipherReferenceElements = cipherDataEl.getElementsByTagName("CipherReference");
                Element cipherReferenceEl = (Element) cipherReferenceElements.item(0);
                String path = cipherReferenceEl.getAttributes().getNamedItem("URI").getNodeValue();
                encryptedItem.setPath(path);
                result.addItem(encryptedItem);
            }
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            encryptionInputStream.close();
        }


        return result;
    }

    /**
     * Reads the full-path attribute of the first rootfile inside the first rootfiles element. Any
     * exception, such as a missing element, is printed and leaves DEFAULT_OPF_PATH as the result.
     */
    private static String getOpfPath(Document doc) {

        String defaultOpfPath = DEFAULT_OPF_PATH;

        try {

            Element rootFilesElem = ((Element) doc.getDocumentElement().getElementsByTagName("rootfiles").item(0));
            Element rootFileElem = ((Element) rootFilesElem.getElementsByTagName("rootfile").item(0));
            String opfResourcePath = rootFileElem.getAttribute("full-path");
            defaultOpfPath = opfResourcePath;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return defaultOpfPath;
    }

    /**
     * Maps each manifest item id to a Resource holding its href, media-overlay and properties
     * attributes, searching in the root element's namespace. Returns null when there is no
     * manifest element. A duplicate id keeps the last item, because Resources.add overwrites the
     * map entry. Absent attributes come back from getAttribute as empty strings, not null.
     */
    private static Resources parseManifest(Document doc) {
        Resources resources = new Resources();
        Element root = doc.getDocumentElement();
        String namespace = root.getNamespaceURI();

        NodeList manifestNode = root.getElementsByTagNameNS(namespace, "manifest");

        if (manifestNode.getLength() == 0) {
            resources = null;
        } else {
            Element manifestElement = (Element) manifestNode.item(0);

            if (manifestElement == null) {
                resources = null;
            } else {
                NodeList items = manifestElement.getElementsByTagNameNS(namespace, "item");

                for (int i = 0; i < items.getLength(); i++) {
                    Element itemElement = (Element) items.item(i);
                    String resourceID = itemElement.getAttribute("id");
                    String resourcePath = itemElement.getAttribute("href");
                    String mediaOverlayId = itemElement.getAttribute("media-overlay");
                    String properties = itemElement.getAttribute("properties");

                    Resource resource = new Resource(resourceID, resourcePath, mediaOverlayId, properties);
                    resources.add(resourceID, resource);

                    Log.v(LOG_TAG, "manifest: " + resource);
                }
            }
        }

        return resources;
    }

    /**
     * Parses the root version attribute as a float, so "3.0" gives 3.0f; an empty or non-numeric
     * value is printed and leaves DEFAULT_VERSION.
     */
    private static float parseEpubVersion(Document opfDocument) {
        String strVersion = opfDocument.getDocumentElement().getAttribute("version");
        float version = DEFAULT_VERSION;
        if (Extensions.isNotEmpty(strVersion)) {
            try {
                version = Float.parseFloat(strVersion);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }
        }
        return version;
    }

    /**
     * Builds a Spine from itemref elements in document order, skipping any with a blank idref or
     * an idref that is not in the manifest. The toc attribute is resolved through the manifest to
     * an href, so an unknown toc id leaves tocRef unset. Without a spine element, the returned
     * Spine gets no references set.
     */
    private static Spine parseSpine(Document doc, Resources resources) {

        Spine spine = new Spine();
        Element root = doc.getDocumentElement();
        String namespace = root.getNamespaceURI();

        Element spineElement = DOMUtil.getFirstElementByTagNameNS(root, namespace, "spine");

        if (spineElement != null) {
            String tableOfContentResourceId = spineElement.getAttribute("toc");
            if (!StringUtil.isEmpty(tableOfContentResourceId)) {
                if (resources.get(tableOfContentResourceId) != null) {
                    spine.setTocRef(resources.get(tableOfContentResourceId).getHref());
                }
            }
            // Searches the whole document rather than only spineElement, so every itemref in this
            // namespace is collected.
            NodeList spineNodes = doc.getElementsByTagNameNS(namespace, "itemref");
            List<SpineReference> result = new ArrayList<>(spineNodes.getLength());

            for (int i = 0; i < spineNodes.getLength(); i++) {
                Element spineItem = (Element) spineNodes.item(i);
                String spineItemRef = DOMUtil.getAttribute(spineItem, namespace, "idref");

                if (StringUtil.isBlank(spineItemRef)) {
                    continue;
                }

                Resource resource = resources.get(spineItemRef);

                if (resource != null) {
                    SpineReference spineReference = new SpineReference(resource);
                    String linear = DOMUtil.getAttribute(spineItem, namespace, "linear");
                    // Only the value "no", in any letter case, clears linear; a missing or any
                    // other value keeps the default true.
                    if ("no".equalsIgnoreCase(linear)) {
                        spineReference.setLinear(false);
                    }

                    result.add(spineReference);
                }
            }

            spine.setSpineReferences(result);
        }

        return spine;
    }

    /**
     * Returns the content attribute of the first meta, inside the first metadata element, whose
     * name equals the cert or prod meta name chosen by BuildSettings.isUserCert(). Returns null
     * when there is no metadata element or no meta matches.
     */
    private static String parsePlatformValue(Document doc) {
        String platformValue = null;
        String strPlatformValue = null;
        String strSearchFor = new String();

        if (BuildSettings.isUserCert()) {
            strSearchFor = CERT_PLATFORM_META_NAME;
        } else {
            strSearchFor = PROD_PLATFORM_META_NAME;
        }

        Element root = doc.getDocumentElement();
        String namespace = root.getNamespaceURI();

        NodeList manifestNode = root.getElementsByTagNameNS(namespace, "metadata");

        if (manifestNode.getLength() == 0) {
            platformValue = null;
        } else {
            Element manifestElement = (Element) manifestNode.item(0);

            if (manifestElement == null) {
                platformValue = null;
            } else {
                NodeList items = manifestElement.getElementsByTagNameNS(namespace, "meta");
                for (int i = 0; i < items.getLength(); i++) {
                    Element itemElement = (Element) items.item(i);
                    String name = itemElement.getAttribute("name");
                    // Stops at the first match, so a later meta with the same name is ignored.
                    if (name.equals(strSearchFor)) {
                        strPlatformValue = itemElement.getAttribute("content");
                        break;
                    }
                }

                platformValue = strPlatformValue;
            }
        }

        return platformValue;
    }

    /**
     * Reads the whole book, returning null on IOException or ParseBookException; any other
     * exception propagates to the caller.
     */
    public static EpubBook readZipNew(String fileName) {

        EpubBook result = new EpubBook();
        result.setZipPath(fileName);

        try {

            result.setEncryption(parseEncryption(result));
            String opfPath = findOpfPathFromSteam(result);

            // opf path without a directory: fall back to the OPS directory if the file isn't at the root
            if (!opfPath.contains(File.separator)) {
                InputStream opfInputStream = result.getStream(opfPath);
                if (opfInputStream == null) {
                    // Example with '/' as separator: a container path "content.opf" with no
                    // root-level entry becomes "OPS/content.opf". When the root-level entry does
                    // exist, the probe stream is closed at once and the path is kept.
                    opfPath = "OPS" + File.separator + opfPath;
                } else {
                    opfInputStream.close();
                }
            }

            final String absoluteOpfDir = getAbsoluteOpfDir(opfPath);
            final String contentRoot;

            // Example: "OEBPS/content.opf" gives the dir "OEBPS" and the content root "OEBPS/". A
            // root-level "content.opf" gives an empty content root, so manifest hrefs resolve from
            // the zip root.
            if (Extensions.isEmpty(absoluteOpfDir)) {
                contentRoot = "";
            } else {
                contentRoot = String.format("%s%s", absoluteOpfDir, File.separator);
            }

            result.setContentRoot(contentRoot);

            // Must run before the steps below, because it fills the resources and spine they read.
            // It throws ParseBookException when the OPF stream is missing or the OPF XML cannot be
            // parsed.
            parseOpfDocument(result, opfPath);

            Resources resultsources = result.getResources();

            Map<String, Smil> mediaOverlaMap = parseMediaOverlaysMap(result, contentRoot);
            result.setMediaOverlaysMap(mediaOverlaMap);
            // Each key is a manifest id that parseMediaOverlaysMap found non-null, including the
            // "_alt" ids, so this lookup finds a resource. The stored smil path is the content
            // root plus that href.
            for (String ref : mediaOverlaMap.keySet()) {
                final Smil value = mediaOverlaMap.get(ref);
                Resource resource = resultsources.get(ref);
                value.setSmilPath(result.getContentRoot() + resource.getHref());  // smil path relative to root of content location
            }

            // Runs after setContentRoot, because it resolves HTML hrefs against the content root.
            processPrintedBageNumbers(result);

            // A nav document found in the manifest takes precedence, and only without one is the
            // spine's toc reference read as NCX. With neither, an empty NCXResource is set. If the
            // chosen stream is missing or fails to parse, no NCXResource is set.
            Resource htmlResource = getHtmlTocResource(result.getResources());

            if (htmlResource != null) {
                String htmlTocPath = htmlResource.getHref();
                String htmlTocFullPath = contentRoot + htmlTocPath;
                InputStream htmlTocResourceInputStream = result.getStream(htmlTocFullPath);
                if (htmlTocResourceInputStream != null) {
                    try {
                        Document htmlTocDoc = DOMUtil.getFromStream(htmlTocResourceInputStream);
                        ArrayList<String> pageList = TOCReader.getPageList(htmlTocDoc);
                        reArrangeSpine(pageList, result);                                           // Sort resources based on page list order.
                        NCXResource ncx = TOCReader.readHtmlToc(htmlTocDoc);
                        result.setNCXResource(ncx);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        htmlTocResourceInputStream.close();
                    }
                }
            } else {
                String tocRef = result.getSpine().getTocRef();
                if (!StringUtil.isEmpty(tocRef)) {
                    String tocfullPath = contentRoot + tocRef;
                    InputStream tocInputStream = result.getStream(tocfullPath);
                    if (tocInputStream != null) {
                        try {
                            Document ncxDoc = DOMUtil.getFromStream(tocInputStream);
                            NCXResource ncx = TOCReader.read(ncxDoc);
                            result.setNCXResource(ncx);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            tocInputStream.close();
                        }
                    }
                } else {
                    result.setNCXResource(new NCXResource());
                }
            }

            // Glossary and footnotes come last; an IOException from either discards the whole book
            // through the catch below.
            createGlossary(result);
            createFootnotes(result);

        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage());
            result = null;
        } catch (ParseBookException e) {
            Log.e(LOG_TAG, e.getMessage());
            result = null;
        }

        return result;
    }

    /**
     * Reorders the spine to follow the order of the TOC page list.
     */
    private static void reArrangeSpine(ArrayList<String> pageList, EpubBook result) {
        Spine newSpine = new Spine();
        Spine prevSpine = new Spine();
        prevSpine = result.getSpine();

        newSpine.setTocRef(prevSpine.getTocRef());

        List<SpineReference> prevSpineList = prevSpine.getReferences();
        int spineLength = prevSpineList.size();
        int pageLength = pageList.size();

        List<SpineReference> newSpineList = new ArrayList<SpineReference>(pageList.size());

        // Collects spine references in page-list order. A page-list entry matching no spine href
        // is ignored, and one matching several references adds all of them. Example: pages
        // [b.html, a.html] over spine [a.html, b.html, c.html] give [b.html, a.html].
        for (int i = 0; i < pageLength; i++) {
            String pagelistStr = pageList.get(i);
            for (int j = 0; j < spineLength; j++) {
                SpineReference spineReference = prevSpineList.get(j);
                String spineReferenceStr = spineReference.getResource().getHref();
                if (pagelistStr.equals(spineReferenceStr)) {
                    newSpineList.add(spineReference);
                }
            }
        }

        // Spine items missing from the page list stay right after their original predecessor.
        for (int j = 0; j < spineLength; j++) {
            SpineReference spineReference = prevSpineList.get(j);
            if (!newSpineList.contains(spineReference)) {
                // Continuing the example, c.html follows b.html in the old spine, and b.html sits
                // at index 0, so c.html goes to index 1, giving [b.html, c.html, a.html]. The
                // predecessor is always present here, since earlier iterations insert it if it was
                // missing, and a missing first item goes to index 0.
                int at = j == 0 ? 0 : newSpineList.indexOf(prevSpineList.get(j - 1)) + 1;
                newSpineList.add(at, spineReference);
            }
        }

        newSpine.setSpineReferences(newSpineList);
        result.setSpine(newSpine);
    }

    /**
     * For every manifest resource whose href ends in "html", reads its text and stores the title
     * of the first span whose epub:type is "pagebreak" as its printed page href. Hrefs beginning
     * with "../" are resolved by deleting every "../" instead of prefixing the content root, so
     * "../Text/p1.xhtml" becomes "Text/p1.xhtml". Missing files are logged and parse errors are
     * printed; neither stops the loop.
     */
    private static void processPrintedBageNumbers(EpubBook book) {

        Resources rs = book.getResources();

        for (String key : rs.keySet()) {

            Resource r = rs.get(key);

            if (isHtmlResource(r)) {

                String strResPath;
                if (r.getHref().indexOf("../") == 0) {
                    strResPath = r.getHref().replace("../", "");
                } else {

                    strResPath = book.getContentRoot() + r.getHref();
                }
                String html = readHtmlText(book, strResPath);

                if (html != null) {

                    Document doc = null;
                    try {
                        // The text read by readHtmlText is turned back into a byte stream so
                        // DOMUtil can parse it as XML.
                        doc = DOMUtil.getFromStream(new ByteArrayInputStream(html.getBytes()));

                        NodeList spanNodeList = doc.getDocumentElement().getElementsByTagName("span");

                        for (int li = 0; li < spanNodeList.getLength(); li++) {
                            Element spanElement = (Element) spanNodeList.item(li);

                            String typ = spanElement.getAttribute("epub:type");
                            if ("pagebreak".equalsIgnoreCase(typ)) {

                                String pageName = spanElement.getAttribute("title");
                                r.setPrintedPageHref(pageName);

                                // Only the first pagebreak span of each resource is kept.
                                break;
                            }

                        }

                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (ParserConfigurationException e) {
                        e.printStackTrace();
                    } catch (SAXException e) {
                        e.printStackTrace();
                    }


                } else {

                    Log.d(LOG_TAG, "++HTML doesn't exist: " + strResPath);
                }

            }
        }
    }

    /**
     * Returns the whole stream as text, or null when the path has no stream or reading fails. The
     * stream is closed in the finally block, and a failure while closing is only printed.
     */
    private static String readHtmlText(EpubBook book, String path){
        InputStream inputStream = null;
        String text=null;

        try {
            inputStream = book.getStream(path);
            if (inputStream == null) {
                return null;
            }

            text = IOUtil.readStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
        }finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            }catch(IOException e){
                e.printStackTrace();
            }

        }

        return text;
    }

    /**
     * Any href ending in "html" matches, so both .html and .xhtml count; the match is case
     * sensitive.
     */
    private static boolean isHtmlResource(Resource r) {

        return (r.getHref() != null && r.getHref().endsWith("html"));
    }

    /**
     * Tries the glossary formats in order:
     * 1. data/glossary/pageglossary.xhtml
     * 2. data/glossary/glossary.json
     * 3. data/glossary/glossary.xml
     *
     * @param book
     * @throws IOException
     */
    private static void createGlossary(EpubBook book) throws IOException {
        // Formats are tried in GlossaryFormat.values() order, and the first one whose file exists
        // wins; later formats are not opened.
        for (GlossaryFormat format : GlossaryFormat.values()) {
            if (parseGlossary(book, format)) {
                break;
            }
        }
    }

    /**
     * Opens the glossary file for the given format under the content root. If it exists, the
     * parsed glossary is stored on the book and the method returns true. The application's current
     * glossary type is set before the existence check, so after a search where every format fails
     * it holds the last format tried. The stream is closed even when GlossaryReader throws.
     */
    private static boolean parseGlossary(EpubBook book, GlossaryFormat glosaryFormat) throws IOException {
        boolean result = false;
        InputStream glossaryStream = null;

        try {
            switch (glosaryFormat) {
                case XHTML:
                    glossaryStream = book.getStream(String.format("%s%s", book.getContentRoot(), RELATIVE_XHTML_GLOSSARY_PATH));
                    ETextBooksApplication.getInstance().setCurrentGlossaryType(GlossaryFormat.XHTML);
                    break;
                case JSON:
                    glossaryStream = book.getStream(String.format("%s%s", book.getContentRoot(), RELATIVE_JSON_GLOSSARY_PATH));
                    ETextBooksApplication.getInstance().setCurrentGlossaryType(GlossaryFormat.JSON);
                    break;
                case XML:
                    glossaryStream = book.getStream(String.format("%s%s", book.getContentRoot(), RELATIVE_XML_GLOSSARY_PATH));
                    ETextBooksApplication.getInstance().setCurrentGlossaryType(GlossaryFormat.XML);
                    break;
                default:
                    break;
            }
            if (glossaryStream == null) {
                return false;
            }
            book.setGlossary(GlossaryReader.readGlossary(glossaryStream, glosaryFormat));

            result = true;
        } finally {
            if (glossaryStream != null) {
                glossaryStream.close();
            }
        }

        return result;
    }

    /**
     * Tries the footnote formats in order:
     * 1. data/footnote/pagefootnote.xhtml
     * 2. data/footnote/footnote.xml
     */
    private static void createFootnotes(EpubBook book) throws IOException {
        // Stops at the first format that produced footnotes.
        for (FootnoteFormat footnoteFormat : FootnoteFormat.values()) {
            if (parseFootnotes(book, footnoteFormat)) {
                break;
            }
        }

    }

    /**
     * For XHTML, uses pagefootnote.xhtml when it exists; otherwise it falls through to the same
     * footnote.xml check as the XML case. So when only footnote.xml exists, it is already loaded
     * on the XHTML call, and createFootnotes never reaches XML. Any other constant returns false
     * without opening anything.
     */
    private static boolean parseFootnotes(EpubBook book, FootnoteFormat footnoteFormat) throws IOException {
        boolean result = false;
        InputStream footnotesStream = null;

        try {
            switch (footnoteFormat) {
                case XHTML:
                    footnotesStream = book.getStream(String.format("%s%s", book.getContentRoot(), RELATIVE_XHTML_FOOTNOTE_PATH));
                    if (footnotesStream != null) {
                        book.setFootnotesAsXhtml(FootnoteReader.readFootnoteAsXhtml(footnotesStream));
                        // The finally block still closes the XHTML stream on this early return.
                        return true;
                    }
                    // no xhtml footnotes: fall back to the xml file
                    break;
                case XML:
                    break;
                default:
                    return false;
            }
            // footnotesStream is always null on reaching this line, since the XHTML branch breaks
            // only when its stream was absent, so reassigning it leaves no stream open.
            footnotesStream = book.getStream(String.format("%s%s", book.getContentRoot(), RELATIVE_FOOTNOTE_PATH));
            if (footnotesStream == null) {
                return false;
            }
            book.setFootnotesAsXml(FootnoteReader.readFootnoteAsXml(footnotesStream));
            result = true;
        } finally {
            if (footnotesStream != null) {
                footnotesStream.close();
            }
        }
        return result;
    }

    /**
     * Parses the OPF and sets resources, metadata, spine, EPUB version and platform URL in that
     * order, then calls fillInfo once all of them are on the book. Metadata and spine are given
     * the manifest parsed just before them. Parser configuration and SAX errors are rethrown as
     * ParseBookException, and the stream is closed either way.
     */
    private static void parseOpfDocument(EpubBook result, String opfPath) throws IOException, ParseBookException {

        InputStream opfInputStream = result.getStream(opfPath);
        if (opfInputStream == null) {
            throw new ParseBookException("Can`t get opf document stream");
        }

        try {
            Document opfDoc = DOMUtil.getFromStream(opfInputStream);

            Resources resources = parseManifest(opfDoc);   // parses content.opf for resources
            result.setResources(resources);

            result.setMetaData(MetaDataReader.readMetadata(opfDoc, resources));

            Spine spine = parseSpine(opfDoc, resources);
            result.setSpine(spine);

            float epubVersion = parseEpubVersion(opfDoc);
            result.setEpubVersion(epubVersion);

            String plfValue = parsePlatformValue(opfDoc);
            result.setPlatformURL(plfValue);

            result.fillInfo();

        } catch (ParserConfigurationException e) {
            throw new ParseBookException(e);

        } catch (SAXException e) {
            throw new ParseBookException(e);

        } finally {
            opfInputStream.close();
        }

    }

    /**
     * Returns a manifest resource whose properties equal exactly "nav", so a value with several
     * properties such as "nav scripted" does not match. If several match, HashMap iteration order
     * decides which one is returned; if none does, the result is null.
     */
    private static Resource getHtmlTocResource(Resources resources) {
        Resource htmlResource = null;

        for (String key : resources.keySet()) {
            Resource resource = resources.get(key);
            String properties = resource.getProperties();
            if (properties != null && "nav".equals(properties)) {
                htmlResource = resource;
                break;
            }
        }

        return htmlResource;
    }

    /**
     * Parses the media overlay smil documents of all resources, including their "_alt" counterparts.
     *
     * @param result
     * @param contentRoot
     * @return map from media overlay id to parsed smil
     */
    private static Map<String, Smil> parseMediaOverlaysMap(EpubBook result, String contentRoot) throws IOException {

        Resources resources = result.getResources();

        Map<String, Smil> mediaOverlayMap = new HashMap<String, Smil>();
        SmilParser smilParser = new SmilParser();

        // For each resource with a media-overlay id found in the manifest, parses that smil, and
        // also the smil of the id with "_alt" appended when the manifest has one. For example,
        // overlay "s1" yields keys "s1" and "s1_alt". An id shared by several resources is parsed
        // again and overwrites the same key. A resource whose overlay id is not in the manifest,
        // or whose smil stream is missing, is skipped.
        for (String key : resources.keySet()) {

            Resource resource = resources.get(key);
            String mediaOverlayId = resource.getMediaOverlayId();  // get mediaOverlay id

            if (!StringUtil.isEmpty(mediaOverlayId)) {

                Resource mediaR = resources.get(mediaOverlayId);
                if (mediaR == null) {
                    continue;
                }
                Resource altMediaR = resources.get(mediaOverlayId + "_alt");
                InputStream smilInputStream = result.getStream(contentRoot + mediaR.getHref());

                if (smilInputStream == null) {
                    continue;
                }

                // Nested finally blocks close the alt stream and then the main stream even when
                // parseSmil throws; that exception then propagates out of this method.
                try {
                    Smil smil = smilParser.parseSmil(smilInputStream);

                    mediaOverlayMap.put(mediaOverlayId, smil);             // main smil

                    if (altMediaR != null) {
                        InputStream altSmilInputStream = result.getStream(contentRoot + altMediaR.getHref());

                        if (altSmilInputStream != null) {
                            try {
                                Smil altSmil = smilParser.parseSmil(altSmilInputStream);

                                mediaOverlayMap.put( mediaOverlayId + "_alt", altSmil);    // alt smil

                            } finally {
                                altSmilInputStream.close();
                            }
                        }
                    }

                } finally {
                    smilInputStream.close();
                }

            }
        }

        return mediaOverlayMap;
    }

    /**
     * Returns everything before the last separator, so "OEBPS/content.opf" gives "OEBPS" and
     * "a/b/c.opf" gives "a/b". A path without a separator gives "".
     */
    public static String getAbsoluteOpfDir(String opfPath) {

        String result = "";

        if (opfPath.contains(File.separator)) {
            result = opfPath.substring(0, opfPath.lastIndexOf(File.separator));
        }

        return result;
    }

}
