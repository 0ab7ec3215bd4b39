/*
 * Exposes an EpubBook's cover, title, author, publishers, format, page count, table of contents
 * and glossary through the MetaInfoProvider interface. It mostly reads values that fillInfo and
 * the parser already stored on the book. The table-of-contents provider is created on first
 * request and reused after that.
 */
package com.solrirel.etextbooks2.model.epub3;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.GlossaryItem;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.epub3.parse.Metadata;
import com.solrirel.etextbooks2.model.epub3.parse.Resource;
import com.solrirel.etextbooks2.model.epub3.parse.Resources;
import com.solrirel.etextbooks2.util.Extensions;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class EpubMetaInfoProvider implements MetaInfoProvider {

    /**
     * Shared by all instances; each constructor call reloads it from the app's default_cover.png
     * asset, and it stays null if that asset can't be read.
     */
    public static Bitmap DUMMY_COVER = null;

	private final EpubBook book;
	private TableOfContentProvider tableOfContentProvider;

	public EpubMetaInfoProvider(Context context, EpubBook book) {
		this.book = book;

        try (InputStream coverStream = context.getAssets().open("default_cover.png")) {
			EpubMetaInfoProvider.DUMMY_COVER = BitmapFactory.decodeStream(coverStream);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void dispose() {
		// nothing to do currently
	}
	
	@Override
	public Bitmap getCover() {
		Metadata metaData = book.getMetaData();
		// Falls back to the default cover when the id is empty, the resource is missing, reading
		// fails or the image can't be decoded.
		String coverImageId = metaData.getCoverImageId();
		if (Extensions.isNotEmpty(coverImageId)) {
			Resources resources = book.getResources();
			Resource coverImage = resources.get(coverImageId);
			if (coverImage != null) {
				// Manifest hrefs are relative to the content root, e.g. "OEBPS/" plus
				// "images/cover.jpg" gives "OEBPS/images/cover.jpg" inside the zip.
				String coverHref = book.getContentRoot() + coverImage.getHref();
				try (InputStream coverStream = book.getStream(coverHref)) {
                    Bitmap bitmap = BitmapFactory.decodeStream(coverStream);

                    if (bitmap != null) {
                        return bitmap;
                    }
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

        return EpubMetaInfoProvider.DUMMY_COVER;
	}

	@Override
	public boolean isBookValid() {
		return true;
	}

	@Override
	public String getTitle() {
		return book.getBookTitle();
	}

	@Override
	public String getAuthor() {
		return book.getBookAuthor();
	}
	
	@Override
	public String getSource() {
		return book.getBookPublishers();
	}
	
	@Override
	public Book.Format getFormat()
	{
		// A version of 3.0 or higher maps to Epub3, so 2.0 gives Epub2.
		return (book.getEpubVersion() >= 3.0f) ? Book.Format.Epub3 : Book.Format.Epub2;
	}
	
	@Override
	public int getPageCount() {
        // Counts only linear spine items, so setSpineReferences must have run on the spine.
        return book.getSpine().getLinearReferences().size();
	}

	@Override
	public TableOfContentProvider getTableOfContentProvider() {
		if (tableOfContentProvider == null) {
			tableOfContentProvider = new EpubTableOfContentsProvider(book);
		}
		
		return tableOfContentProvider;
	}
	
	@Override
	public HashMap<String, GlossaryItem> getGlossary() {
		return book.getGlossary();
	}
}
