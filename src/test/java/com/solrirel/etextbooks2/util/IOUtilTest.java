package com.solrirel.etextbooks2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solrirel.etextbooks2.model.book.toc.DefaultTableOfContents;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.model.epub3.EpubTOCReference;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * A table of contents stored as LibraryManager stores it: the text goes into an SQL string
 * literal, so it must hold no quote or line break, and it must read back whole.
 */
public class IOUtilTest {

    @Test
    public void tableOfContentsSurvivesTheStringRoundTrip() throws Exception {
        EpubTOCReference chapter = new EpubTOCReference("c1", "ch1.xhtml", "Chapter 1", 1);
        List<EpubTOCReference> sections = new ArrayList<EpubTOCReference>();
        sections.add(new EpubTOCReference("s1", "ch1.xhtml#cells", "Cell's parts", 2));
        chapter.setChildren(sections);
        DefaultTableOfContents toc = new DefaultTableOfContents();
        toc.addItem(chapter);

        String stored = IOUtil.writeToString(toc);
        assertTrue(stored, stored.matches("[A-Za-z0-9+/=]+"));

        TableOfContents read = (TableOfContents) IOUtil.readFromString(stored);
        EpubTOCReference readChapter = (EpubTOCReference) read.getItems().get(0);
        assertEquals("Chapter 1", readChapter.getTitle());
        EpubTOCReference readSection = readChapter.getChildren().get(0);
        assertEquals("Cell's parts", readSection.getTitle());
        assertEquals("ch1.xhtml", readSection.getHref());
        assertEquals("cells", readSection.getElementId());
        assertEquals(1, readSection.getDepth());
    }
}
