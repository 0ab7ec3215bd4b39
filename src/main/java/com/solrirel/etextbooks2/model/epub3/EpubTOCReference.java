package com.solrirel.etextbooks2.model.epub3;

import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class EpubTOCReference extends TOCReference {

    public static final int PLAY_ORDER_UNSPECIFIED = -1;
    private static final long serialVersionUID = 1L;

	private final String href;
    private final String elementId; // fragment after '#' // Optional
    private final int playOrder; // Optional
    private final String id;

    /**
     * List of child epub toc references
     */
    private List<EpubTOCReference> children = new ArrayList<EpubTOCReference>();

    /**
     * The full href goes to the superclass, while this class keeps it split: "ch1.xhtml#sec2"
     * becomes href "ch1.xhtml" and elementId "sec2".
     */
    public EpubTOCReference(String id, String href, String title, int playOrder) {
        super(title, 0, href);

        this.href = StringUtil.substringBefore(href, '#');
        this.elementId = StringUtil.substringAfter(href, '#');
        this.id = id;
        this.playOrder = playOrder;
    }

    public String getId() {
        return this.id;
    }

    public String getHref() {
        return href;
    }

    public String getElementId() {
        return elementId;
    }

    public int getPlayOrder() {
        return playOrder;
    }

    /**
     * Set depth on this section and all it children
     *
     * @param depth
     */
    @Override
    public void setDepth(int depth) {
        // Recurses through the whole subtree, so grandchildren end up at depth + 2.
        super.setDepth(depth);
        for (EpubTOCReference child : children) {
            child.setDepth(getDepth() + 1);
        }
    }

    /**
     * Add a child to this section
     *
     * @param childSection
     */
    public void addChildSection(EpubTOCReference childSection) {
        // Does not set the child's depth; call setDepth on this section afterwards to renumber it.
        children.add(childSection);
    }

    /**
     * Set children in new depth structure
     *
     * @param childSection
     */
    public void setChildren(List<EpubTOCReference> childSection) {
        // Keeps the caller's list itself rather than a copy, so later changes to that list show up
        // here.
        children = childSection;
        for (EpubTOCReference section : children) {
            section.setDepth(getDepth() + 1);
        }
    }

    /**
     * Check if this section have children
     *
     * @return true if have child section
     */
    public boolean hasChild() {
        return (children.size() > 0);
    }

    /**
     * Get children of this section
     *
     * @return Return list of child sections
     */
    public List<EpubTOCReference> getChildren() {
        return children;
    }
}
