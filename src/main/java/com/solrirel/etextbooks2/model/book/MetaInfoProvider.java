/*
 * Per-book metadata source giving page count, table of contents, cover bitmap, format, author,
 * title, glossary keyed by string, source and a validity check; being Disposable, implementations
 * have a release step.
 */
package com.solrirel.etextbooks2.model.book;

import android.graphics.Bitmap;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;

import java.util.HashMap;

public interface MetaInfoProvider extends Disposable
{
	public abstract int getPageCount();
	
	public abstract TableOfContentProvider getTableOfContentProvider();
	
	public abstract Bitmap getCover();

	public abstract Book.Format getFormat();

	public abstract String getAuthor();
	
	public abstract String getTitle();

	public abstract HashMap<String, GlossaryItem> getGlossary();

	public abstract String getSource();

	public abstract boolean isBookValid();

}
