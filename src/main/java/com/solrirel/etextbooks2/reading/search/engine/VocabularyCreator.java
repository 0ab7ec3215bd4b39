/*
 * Builds a plain-text word list, a "vocabulary", for each XHTML page of an EPUB book and stores it
 * as a .voc file. For each page it parses the markup into a DOM and walks the body recursively. It
 * collects every non-blank text node outside style elements, normalizes it and writes one entry
 * per line. File locations come from the book's zip path, or its root path when there is no zip.
 * Failures are logged per page and do not stop the remaining pages.
 */
package com.solrirel.etextbooks2.reading.search.engine;

import android.util.Log;

import com.solrirel.etextbooks2.exceptions.Epub3VocabularyException;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.util.DOMUtil;
import com.solrirel.etextbooks2.util.IOUtil;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VocabularyCreator {

    //default extension for vocabulary files
    public static final String VOCABULARY_FILES_EXT = "voc";
    //delimiter to separate texts in vocabulary
    private static final String DELIMITER_FOR_TEXTS = "\n";
    private static final String LOG_TAG = VocabularyCreator.class.getSimpleName();

    public static String getBookVocabularyPath(EpubBook book) {
        // A zip path wins over the root path: "books/a.epub" becomes "books/a/" plus the platform
        // separator.
        String zipPath = book.getZipPath();
        String rootPath = book.getRootPath();
        if (zipPath != null) {
            rootPath = StringUtil.substringBeforeLast(zipPath, '.') + File.separator;
        } else if (rootPath == null) {
            rootPath = null;
        }
        return rootPath;
    }

    public static String getPageVocabularyPath(String vocCachePath, String hRef) {
        // Example: prefix "books/a/" and "OEBPS/ch1.xhtml" give "books/a/OEBPS/ch1.voc". Without a
        // dot, lastIndexOf is -1 and only "voc" is appended to the prefix.
        return vocCachePath + hRef.substring(0, hRef.lastIndexOf(".") + 1) + VOCABULARY_FILES_EXT;
    }

    public static String createVocabularyFor(EpubBook book, String htmlPath) throws Epub3VocabularyException {
        try {
            StringBuilder result = new StringBuilder();
            Document parentDocument = DOMUtil.getFromStream(book.getStream(htmlPath));
            // Only the first body element is scanned, so head text such as the title never enters
            // the vocabulary.
            Node element = parentDocument.getDocumentElement().getElementsByTagName("body").item(0);

            for (String word : findWords(element)) {
                // Each text node becomes its own line, even when the node holds several words.
                result.append(StringUtil.normalizeString(word)).append(DELIMITER_FOR_TEXTS);
            }

            return result.toString();
        } catch (IOException exc) {
            throw new Epub3VocabularyException(String.format("Can't create vocabulary for %s. Page path: %s", book, htmlPath), exc);
        } catch (ParserConfigurationException exc) {
            throw new Epub3VocabularyException(String.format("Can't create vocabulary for %s. Page path: %s", book, htmlPath), exc);
        } catch (SAXException exc) {
            throw new Epub3VocabularyException(String.format("Can't create vocabulary for %s. Page path: %s", book, htmlPath), exc);
        }
    }

    /**
     * create vocabularies for pages. If file with vocabulary not exits - then creates one.
     */
    public static void createVocabularies(EpubBook book, List<String> xhtmlPaths) {
        for (String xhtmlPath : xhtmlPaths) {
            try {
                // The vocabulary is built before any file is touched, so a page that fails to
                // parse leaves no empty file behind.
                String contentText = createVocabularyFor(book, xhtmlPath);

                String wordContainerPath = getPageVocabularyPath(getBookVocabularyPath(book), xhtmlPath);
                File wordContainerFile = new File(wordContainerPath);
                if (!wordContainerFile.exists()) {
                    String absolutePath = wordContainerFile.getAbsolutePath();
                    File f = new File(absolutePath);
                    File parentDirectory = f.getParentFile();
                    // Missing parent directories are created first, because createNewFile fails
                    // when the directory does not exist.
                    if (!parentDirectory.exists()) {
                        parentDirectory.mkdirs();
                    }
                    wordContainerFile.createNewFile();
                }

                IOUtil.writeTextToFile(contentText, wordContainerFile);
            } catch (IOException e) {
                // Errors are only logged, so the loop moves on to the next page.
                Log.e(LOG_TAG, e.getMessage());
            } catch (Epub3VocabularyException e) {
                Log.e(LOG_TAG, e.getMessage());
            }
        }
    }

    /**
     * Find all words from node (recursively).
     */
    private static List<String> findWords(Node parentNode) {
        List<String> res = new ArrayList<>();
        // A text node that is blank falls to the else branch, but it has no children, so it adds
        // nothing.
        if (parentNode.getNodeType() == Node.TEXT_NODE && StringUtil.isNotBlank(parentNode.getTextContent())) {
            res.add(parentNode.getTextContent());
        } else {
            NodeList nodeList = parentNode.getChildNodes();
            for (int i = 0; i < nodeList.getLength(); i++) {
                String name = nodeList.item(i).getLocalName();
                // Children with a null local name, such as text nodes, are always descended into;
                // only elements named "style" are skipped along with their whole subtree.
                if (name == null || name != null && !name.equals("style")) {    //Skip style container
                    res.addAll(findWords(nodeList.item(i)));
                }
            }
        }
        return res;
    }
}
