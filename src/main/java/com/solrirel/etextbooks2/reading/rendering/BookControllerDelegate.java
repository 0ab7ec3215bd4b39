/*
 * Base for BookController's format-specific delegates. It keeps the activity, unit, link handler
 * and zoom view given at construction, tracks the screen page count, and creates the page view
 * factory lazily. Subclasses supply initialisation, search, state saving, href-to-page lookup and
 * the factory itself. The default SMIL provider reports no audio or highlights for any page.
 */
package com.solrirel.etextbooks2.reading.rendering;

import com.solrirel.etextbooks2.Disposable;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.multipage.PageViewFactory;
import com.solrirel.etextbooks2.reading.rendering.multipage.ZoomView;
import com.solrirel.etextbooks2.reading.search.engine.SearchEngine;
import com.solrirel.etextbooks2.reading.smil.SmilProvider;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsQueue;

import java.util.Map;

public abstract class BookControllerDelegate implements Disposable {

	private final ZoomView zoomView;
	private final LinkHandler linkHandler;
	private final ReadableUnit book;

	private final ReadingActivity context;
	/**
	 * Stays -1 until a subclass sets the real count, and getScreenPageCount returns -1 until then.
	 */
	private int screenPageCount = -1;
	private PageViewFactory factory;

	public BookControllerDelegate(ReadingActivity context, ReadableUnit book,
			LinkHandler linkHandler, ZoomView zoomView) {
		this.context = context;
		this.book = book;
		this.linkHandler = linkHandler;
		this.zoomView = zoomView;
	}

	protected void setScreenPageCount(int pageCount) {
		// Rejects -1, the uninitialised marker, as a page count.
		if (pageCount == -1)
			throw new IllegalStateException(
					"You probably forget to call initAsyncMethod");
		screenPageCount = pageCount;
	}

	public int getScreenPageCount() {
		return screenPageCount;
	}

	protected ReadableUnit getBook() {
		return book;
	}

	protected ReadingActivity getContext() {
		return context;
	}

	protected LinkHandler getLinkHandler() {
		return linkHandler;
	}

	public ZoomView getZoomView() {
		return zoomView;
	}

	public PageViewFactory getPageViewFactory() {
		// Created on the first request and reused afterwards; BookController first asks for it
		// when initialisation completes.
		if (factory == null) {
			factory = createPageViewFactory();
		}
		return factory;
	}

	@Override
	public void dispose() {
		// There is nothing to release if the factory was never requested.
		if (factory != null) {
			factory.dispose();
		}
	}

	public abstract void initAsync(Runnable initCB, ErrorCalback errorCB);

	protected abstract PageViewFactory createPageViewFactory();

	public SmilProvider smilProvider(final PageViewProvider pageViewProvider) {
		// Default provider for formats without media overlays: each page gets a fresh empty
		// operations queue, no overlay and no dual audio, and the EpubBook is null.
		return new SmilProvider() {

			@Override
			public OperationsQueue getAudioQueueForPage(int index, boolean dual) {
				return new OperationsQueue();
			}

			@Override
			public OperationsQueue getHighlightQueueForPage(int index,
					boolean dual) {
				return new OperationsQueue();
			}

			@Override
			public boolean hasPageMediaOverlay(int pageIndex) {
				return false;
			}

			public boolean hasPageDualAudio(int pageIndex) {
				return false;
			}

			@Override
			public EpubBook getEpubBook() {
				return null;
			}
		};
	}

	public abstract SearchEngine getSearchEngine();

	public abstract void saveState(Map<String, Object> retainObject);

	public abstract void restoreState(Map<String, Object> retainObject);

	public abstract int pageNumber(String page) throws HrefNotFoundException;

	public abstract boolean usePageCallback();

	public abstract void onDelegateStop();

	/**
	 * A Runnable that also carries an error message, which is null until setMessage is called.
	 */
	public static abstract class ErrorCalback implements Runnable {
		private String message;

		public void setMessage(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}
	}
}
