/*
 * Holds the ordered spine items and a cached subset of those marked linear, which is rebuilt
 * whenever the list is replaced.
 */
package com.solrirel.etextbooks2.model.epub3;

import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;

import java.util.ArrayList;
import java.util.List;

public class Spine {
    private String tocRef;
    private List<SpineReference> references;
    /**
     * Null until setSpineReferences runs; the no-argument constructor does not fill it.
     */
    private List<SpineReference> linearReferences;

    public Spine() {
        references = new ArrayList<SpineReference>();
    }

    public void setTocRef(String tocRef) {
        this.tocRef = tocRef;
    }

    public String getTocRef() {
        return tocRef;
    }

    public void setSpineReferences(List<SpineReference> list) {
        references = list;
        processLinearReferences();
    }

    /**
     * Keeps reading order: items [a linear, b non-linear, c linear] give [a, c].
     */
    private void processLinearReferences() {
        linearReferences = new ArrayList<SpineReference>();

        for (SpineReference ref : references) {
            if (ref.isLinear()) {
                linearReferences.add(ref);
            }
        }
    }

    public List<SpineReference> getReferences() {
        return references;
    }

    public List<SpineReference> getLinearReferences() {
        return linearReferences;
    }
}
