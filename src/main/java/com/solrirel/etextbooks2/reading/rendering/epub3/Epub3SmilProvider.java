/*
 * Answers media-overlay questions for positions in the book's linear spine and builds the
 * SmilConverter that plays a page's SMIL audio and highlights it in that page's WebView. A page
 * has an overlay when its spine resource names a media-overlay id that the book resolves to a
 * Smil; the dual-audio variant uses the same id with "_alt" appended. Both queue getters go
 * through getSmilConverterForPage, which looks up the Smil and wraps it with the page view taken
 * from the PageViewProvider.
 */
package com.solrirel.etextbooks2.reading.rendering.epub3;

import android.util.Log;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.solrirel.etextbooks2.model.epub3.EpubBook;
import com.solrirel.etextbooks2.model.epub3.parse.SpineReference;
import com.solrirel.etextbooks2.proxy.webserver.UrlProcessor;
import com.solrirel.etextbooks2.reading.rendering.PageViewProvider;
import com.solrirel.etextbooks2.reading.smil.SmilConverter;
import com.solrirel.etextbooks2.reading.smil.SmilProvider;
import com.solrirel.etextbooks2.reading.smil.data.Smil;
import com.solrirel.etextbooks2.reading.smil.highlight.AudioManager;
import com.solrirel.etextbooks2.reading.smil.highlight.WebViewHighlighter;
import com.solrirel.etextbooks2.reading.smil.operation.OperationsQueue;
import com.solrirel.etextbooks2.util.StringUtil;

import java.io.File;
import java.util.List;

public class Epub3SmilProvider  implements SmilProvider {

    private final EpubBook book;

    private final UrlProcessor urlWrapper;

    private final PageViewProvider pageViewProvider;

    /**
     * Filled by getSmilConverterForPage and keyed by spine position.
     */
    private final SparseArray<SmilConverter<? extends View>> cachedConverters = new SparseArray<SmilConverter<? extends View>>();

    private final String LOG_TAG = Epub3SmilProvider.class.getSimpleName();

    public Epub3SmilProvider(EpubBook book, UrlProcessor urlWrapper, PageViewProvider pageViewProvider) {
        this.book = book;
        this.urlWrapper = urlWrapper;
        this.pageViewProvider = pageViewProvider;
    }

    /**
     * Returns false for a position outside the spine, an empty overlay id, or an id the book has
     * no Smil for.
     */
    @Override
    public boolean hasPageMediaOverlay(int position){
        boolean hasMediaOverlay = false;
        SpineReference spineReference = getSpineReference(position);
        if (spineReference != null){
            String smilId = spineReference.getResource().getMediaOverlayId();
            if (!StringUtil.isEmpty(smilId)){
                Smil smil = book.getSmil(smilId);
                hasMediaOverlay = smil != null ? true : false;
            }
        }
        return hasMediaOverlay;
    }

    /**
     * Runs the same checks as hasPageMediaOverlay, but looks up the overlay id plus "_alt", so
     * "s1" is checked as "s1_alt".
     */
    @Override
    public boolean hasPageDualAudio(int position){
        boolean hasDualAudio = false;
        SpineReference spineReference = getSpineReference(position);
        if (spineReference != null){
            String smilId = spineReference.getResource().getMediaOverlayId();
            if (!StringUtil.isEmpty(smilId)){
                Smil smil = book.getSmil(smilId + "_alt");
                hasDualAudio = smil != null ? true : false;
            }
        }
        return hasDualAudio;
    }

    /**
     * The page must have the requested overlay, since the lookup throws IllegalStateException
     * otherwise; checking hasPageMediaOverlay or hasPageDualAudio first avoids that.
     */
    @Override
    public OperationsQueue getAudioQueueForPage(int position, boolean isDualSpeed) {
        SmilConverter<? extends View> smilConverter = getSmilConverterForPage(position, isDualSpeed);
		return smilConverter.getAudioOperationsQueue();
	}

    @Override
    public OperationsQueue getHighlightQueueForPage(int position, boolean isDualSpeed) {
        SmilConverter<? extends View> smilConverter = getSmilConverterForPage(position, isDualSpeed);
		return smilConverter.getHighlightOperationsQueue();
	}


	/**
	 * Returns null for a position outside the spine and throws IllegalStateException when the page
	 * has no overlay id or no matching Smil. Otherwise it builds a new converter on each call,
	 * with a fresh AudioManager and the directory holding the SMIL file as its root, and stores it
	 * under the position.
	 */
	private SmilConverter<? extends View> getSmilConverterForPage(int position, boolean isDualSpeed){
		SmilConverter<? extends View> smilConverter;
		SpineReference spineReference = getSpineReference(position);
		if (spineReference == null) {
			smilConverter = null;
		} else {
			String smilId = spineReference.getResource().getMediaOverlayId();
			if (StringUtil.isEmpty(smilId)){
				throw new IllegalStateException("This page hasn't media overlay.");
			}
			Smil smil;
			if (isDualSpeed){
				smil = book.getSmil(smilId + "_alt");
			}else{
				smil = book.getSmil(smilId);
			}
			if (smil == null){
				throw  new IllegalStateException("This page hasn't media overlay.");
			}
			smilConverter = null;
			// The parent of a path such as "OPS/smil/ch1.smil" is "OPS/smil"; a bare file name has
			// no parent and yields null.
			File smilFile = new File(smil.getSmilPath());
			if (smilConverter == null || !smilConverter.isUpToDate()){
				smilConverter = createSmilConverter(smil, smilFile.getParent(), new AudioManager(),
						urlWrapper, position);
				cachedConverters.put(position,smilConverter);
			}
			Log.d(LOG_TAG,"is smil up to date "  + smilConverter.isUpToDate());
		}
		return smilConverter;
	}

    /**
     * Returns null for any position outside 0..size-1 instead of raising an index exception.
     */
    private SpineReference getSpineReference(int position) {
		List<SpineReference> linearReferences = book.getSpine().getLinearReferences();
		return (position < 0 || position >= linearReferences.size()) ? null : linearReferences.get(position);
	}

    /**
     * Expects the page view to be a ViewGroup whose first child is the WebView; the casts fail
     * otherwise.
     */
    public SmilConverter<? extends View> createSmilConverter(Smil smil, String smilRoot, AudioManager audioManager,
			 												 UrlProcessor urlWrapper, int position) {
		ViewGroup pageView = (ViewGroup) pageViewProvider.getPageView(position);
		WebView webView = (WebView) pageView.getChildAt(0);
		return new SmilConverter<WebView>(new WebViewHighlighter(), audioManager, smil, smilRoot, webView,  urlWrapper);
	}

    @Override
    public EpubBook getEpubBook() {
        return book;
    }
}
