/*
 * Deserializes objects like ObjectInputStream but maps three fully qualified class names found in
 * the stream onto the table-of-contents model classes, so streams naming those classes still load.
 * Any other name goes through the default lookup.
 */
package com.solrirel.etextbooks2.util;

import com.solrirel.etextbooks2.model.book.toc.DefaultTableOfContents;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.epub3.EpubTOCReference;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;

public class HackyObjectInputStream extends ObjectInputStream {
	public HackyObjectInputStream(InputStream in)
			throws StreamCorruptedException, IOException {
		super(in);
	}

	@Override
	protected Class<?> resolveClass(ObjectStreamClass classDesc)
			throws IOException, ClassNotFoundException {
		// Only the resolved class changes; its serialVersionUID and fields must still match the
		// descriptor in the stream, or reading fails.
		return classDesc.getName().equals("com.solrirel.etextbooks2.library.DefaultTableOfContents") 
				? DefaultTableOfContents.class
				: classDesc.getName().equals("com.solrirel.etextbooks2.library.TOCReference") ? TOCReference.class
						: classDesc.getName().equals("com.solrirel.etextbooks2.epub.EpubTOCReference") ? EpubTOCReference.class : super.resolveClass(classDesc);
	}
}
