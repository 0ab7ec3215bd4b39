/*
 * Runs an EPUB 3 book for the reader. initAsync reads the zipped book on a background executor,
 * fills in a missing table of contents and glossary, and starts a ZipWebServer over the archive.
 * It then builds the popup managers, page view factory and search engine before posting the init
 * callback to the caller's thread. Page lookups map spine hrefs or served URLs to indexes in the
 * book's linear spine, and the size of that spine also sets the screen page count. saveState hands
 * the server and book to a retained map and restoreState takes them back, so a recreated
 * controller can skip reading and serving the book again, while dispose frees only what this
 * instance still holds.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3;

import android.os.Handler;
import android.widget.ArrayAdapter;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.executors.GlobalExecutor;
import com.solrirel.etextbooks2.model.book.MetaInfoProvider;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.model.book.toc.TableOfContentProvider;
import com.solrirel.etextbooks2.model.book.toc.TableOfContents;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.EpubMetaInfoProvider;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.model.epub3.readers.EpubReader;
import com.solrirel.etextbooks2.proxy.webserver.ZipWebServer;
import com.solrirel.etextbooks2.proxy.webserver.ZipWebServerHandler;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.BookControllerDelegate;
import com.solrirel.etextbooks2.reading.rendering.LinkHandler;
import com.solrirel.etextbooks2.reading.rendering.PageViewProvider;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.FootnotePopupManager;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.GlossaryPopupManager;
import com.solrirel.etextbooks2.reading.rendering.epub3.glossary.popup.PopupManager;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.search.engine.Epub3SearchEngine;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;
import com.solrirel.etextbooks2.reading.smil.SmilProvider;
import com.solrirel.etextbooks2.reading.toc.TOCList;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Epub3BookControllerDelegate
		extends BookControllerDelegate {

    /**
     * Keys under which saveState stores, and restoreState reads, the book and web server in the
     * retained map.
     */
    private static final String BOOK_KEY = "epubBookKey";

	private static final String SERVER_KEY = "webServer";

	// web server
	private ZipWebServer webServer;

	/**
	 * Built at the end of a successful initAsync and null until then.
	 */
	private SearchEngine engine;
    private EpubBook epubBook;
    private PopupManager glossaryPopupManager;
	private PopupManager footnotePopupManager;
    /**
     * Set in initAsync and handed out by createPageViewFactory; usePageCallback dereferences it,
     * so both need init to have finished.
     */
    private WebPageViewFactory cachedFactory;

	public Epub3BookControllerDelegate(ReadingActivity context, ReadableUnit book, LinkHandler linkHandler, ZoomView zoomView) throws IOException {
        super(context, book,linkHandler,zoomView);
	}

	/**
	 * Moves the server and book into the retained map and clears the fields, so a later dispose on
	 * this instance neither stops the server nor disposes the book that the next instance will
	 * reuse. Nothing is stored when no server is running.
	 */
	@Override
	public void saveState(Map<String, Object> retainObject) {
		if(webServer != null) {
			retainObject.put(SERVER_KEY, webServer);
			webServer = null;
            // if there's no web server, no need to hold onto the book either
            retainObject.put(BOOK_KEY, epubBook);
            epubBook = null;
        }
	}

	/**
	 * Takes back whatever saveState stored; a missing entry leaves its field as it is, and
	 * initAsync then creates only what is still null.
	 */
	@Override
	public void restoreState(Map<String, Object> retainObject) {
		ZipWebServer server = (ZipWebServer) retainObject.get(SERVER_KEY);
		if(server != null) {
			webServer = server;
		}
        EpubBook book = (EpubBook) retainObject.get(BOOK_KEY);
        if (book != null) {
            epubBook = book;
        }
	}

	/**
	 * After saveState both fields are null, so nothing is stopped or disposed here.
	 */
	@Override
	public void dispose() {
        super.dispose();
		if(webServer != null) {
			webServer.stop();
		}
        if (epubBook != null)
        {
            epubBook.dispose();
        }
	}

	/**
	 * A served page URL is cut down to its href inside the content root before the lookup; any
	 * other string is used as an href as it is.
	 */
	@Override
	public int pageNumber(String page) throws HrefNotFoundException {
		String realPage = page;
		if(page.startsWith("http://")) {
			realPage = extractPageHrefFromUrl(page);
		}
		return getPageIndexForHref(epubBook, realPage);
	}

    /**
     * Returns the first linear spine index whose resource href is a prefix of pageHref, so
     * "ch2.xhtml#p4" still matches "ch2.xhtml", or whose printed-page href equals pageHref
     * ignoring case. Throws HrefNotFoundException when no entry matches.
     */
    public static int getPageIndexForHref(EpubBook epubBook, String pageHref) throws HrefNotFoundException {
        List<SpineReference> linearReferences = epubBook.getSpine().getLinearReferences();
        for (int index = 0; index < linearReferences.size(); index++) {
        	SpineReference ref = linearReferences.get(index);
            if(pageHref.startsWith(ref.getResource().getHref()) ||
               pageHref.equalsIgnoreCase(ref.getResource().getPrintedPageHref())) {
                return index;
            }
        }
        throw new HrefNotFoundException();
    }

	@Override
	public SearchEngine getSearchEngine() {
		return engine;
	}

    @Override
    public PageViewFactory createPageViewFactory() {
        return cachedFactory;
    }

    @Override
    public SmilProvider smilProvider(PageViewProvider pageViewProvider) {
        // Needs initAsync to have started the web server; the provider shares its URL processor
        // with the page views.
        return new Epub3SmilProvider(epubBook, webServer.getUrlProcessor(),pageViewProvider);

    }

	@Override
	public void initAsync(final Runnable initCB, final BookControllerDelegate.ErrorCalback errorCallback) {
		// Created on the calling thread, so both callbacks are posted back to it; that thread
		// needs a Looper.
		final Handler handler = new Handler();
		GlobalExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final ReadingActivity context = getContext();
                final String filePath = getBook().getUrl();

                try {
                    // A book or server restored by restoreState is reused, so the zip is read and
                    // the server started only when they are missing.
                    if (epubBook == null) {
                        epubBook = EpubReader.readZipNew(filePath);
                        if (epubBook == null) {
                            // readZipNew answers a file it cannot read with null.
                            throw new IOException("Can not read " + filePath);
                        }
                        makeTocIfEmpty();
                        makeReadableUnitGlossaryIfEmpty();
                    }
                    if (webServer == null) {
                        webServer = new ZipWebServer(epubBook, new ZipWebServerHandler(epubBook),
                                ETextBooksApplication.getInstance().getInternalPath());
                        webServer.start();
                    }
                    glossaryPopupManager = new GlossaryPopupManager(context, epubBook);
                    footnotePopupManager = new FootnotePopupManager(context, epubBook);
                    // A page change closes an open popup.
                    context.getBookController().getControl().addPageChangedListener(glossaryPopupManager);
                    context.getBookController().getControl().addPageChangedListener(footnotePopupManager);

                    cachedFactory = new WebPageViewFactory(context, epubBook, webServer.getUrlProcessor(),
                          glossaryPopupManager, footnotePopupManager, getLinkHandler(), getZoomView());

                } catch (IOException e) {
                    // On a read failure the error callback gets the broken-file message and init
                    // stops here, leaving the engine and page count unset and initCB never posted.
                    e.printStackTrace();
					errorCallback.setMessage(context.getString(R.string.book_file_is_broken));
					handler.post(errorCallback);
                    return;
                }

                engine = new Epub3SearchEngine(epubBook);
                // The page count is the number of linear spine entries, the same range that
                // getPageIndexForHref returns indexes in.
                setScreenPageCount(epubBook.getSpine().getLinearReferences().size());

                handler.post(initCB);
            }

            // If there is no toc (tests for empty TOC) trying to extract it from book meta data
            private void makeTocIfEmpty() {
                // Works on the application's current readable unit rather than getBook(); when
                // that unit's TOC has no items, the TOC is taken from the EPUB metadata.
                ETextBooksApplication application = ETextBooksApplication.getInstance();
                final ReadableUnit book = application.getCurrentReadableUnit();
                final TOCList tocListInstance = application.getTocListInstance();
                boolean isTocEmpty = book.getTableOfContents().getItems().isEmpty();
                if (isTocEmpty) {
                    MetaInfoProvider provider = new EpubMetaInfoProvider(application, epubBook);
                    TableOfContentProvider contentsProvider = provider.getTableOfContentProvider();
                    if (provider != null) {
                        book.setContent(contentsProvider.getTableOfContents());
						TableOfContents contents = book.getTableOfContents();
						// A null table after setContent falls back to an empty list, so the
						// adapter still receives a list.
						final List<TOCReference> tocItems = contents != null ? contents.getItems() : Collections.<TOCReference>emptyList();
                        // The adapter is set on the UI thread because this method runs on the
                        // executor thread.
                        getContext().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ArrayAdapter<TOCReference> tableOfContentsAdapter = tocListInstance.new TableOfContentsAdapter(getContext(), tocItems);
                                tocListInstance.setAdapter(tableOfContentsAdapter);
                            }
                        });
                    }
                }
            }

            private void makeReadableUnitGlossaryIfEmpty() {
                 ETextBooksApplication application = ETextBooksApplication.getInstance();
                 ReadableUnit book = application.getCurrentReadableUnit();
                 // Only a null glossary is replaced; one already set, even if empty, is kept.
                 if(book.getGlossary() == null){
                     MetaInfoProvider provider = new EpubMetaInfoProvider(application, epubBook);
                     book.setGlossary(provider.getGlossary());
                 }

            }


        });
	}

	private String extractPageHrefFromUrl(String url) {
		String contentRoot = epubBook.getContentRoot();
		return url.substring(url.indexOf(contentRoot) + contentRoot.length());
	}

    @Override
    public boolean usePageCallback() {
        return cachedFactory.isEnabledPageCallback();
    }

    /**
     * Nothing is released on stop; the server and book stay up until dispose.
     */
    @Override
    public void onDelegateStop() {
    }
}
