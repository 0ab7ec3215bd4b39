package com.solrirel.etextbooks2.model.book.toc;

import java.io.Serializable;
import java.util.List;

/**
 * Serializable, so implementations must hold only serializable state, such as TOCReference items.
 */
public interface TableOfContents extends Serializable {

	List<TOCReference> getItems();

}
