/*
 * Hosts the book's table of contents in a sliding panel. init inflates the panel layout into this
 * view and sets the title typeface. It also routes TOC item clicks to the panel's
 * listItemClickListener, passing the clicked TOCReference's pointer. The save and restore methods
 * keep no state.
 */
package com.solrirel.etextbooks2.reading.toc;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.exceptions.HrefNotFoundException;
import com.solrirel.etextbooks2.model.book.toc.TOCReference;
import com.solrirel.etextbooks2.reading.slidingPanel.SlidingPanelView;
import com.solrirel.etextbooks2.util.CustomTypeFace;

public class BookInfoPanel extends SlidingPanelView {
    private final String LOG_TAG = BookInfoPanel.class.getSimpleName();
    private TOCList contentsList;
    private CustomTypeFace customTypeface;


    public BookInfoPanel(Context context) {
        super(context);
    }

    public BookInfoPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BookInfoPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void init(Context context) {
        customTypeface = ETextBooksApplication.getInstance().getCustomTypeface();
        LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the layout is added to this panel and the returned view is the
        // panel itself.
        View content = inflater.inflate(R.layout.book_info_panel, this, true);
        ((TextView)content.findViewById(R.id.contents_tv)).setTypeface(customTypeface.MARIAD_PRO_REGULAR);
        contentsList = ((TOCList)content.findViewById(R.id.contents_tab_content));
        contentsList.setOnItemClickListener(new ContentItemClickListener());
    }

    /**
     * Does nothing; the panel keeps no state across a Bundle.
     */
    public void onSaveInstanceState(Bundle savedInstanceState) {

    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {

    }

    private class ContentItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The TOC adapter's items must be TOCReference objects, because of this cast.
            TOCReference selectedTocItem = (TOCReference)contentsList.getAdapter().getItem(position);
            Log.d(LOG_TAG, "onItemClick " + selectedTocItem.getPointer());
            // With no listener set, the click is only logged, and the selected position is not
            // updated.
            if (listItemClickListener != null) {
                try {
                    // The position is marked before navigation, so it stays selected even if the
                    // pointer lookup throws HrefNotFoundException, which is only printed.
                    contentsList.setSelectedItemPos(position);
                    listItemClickListener.onListItemClick(selectedTocItem.getPointer());
                } catch (HrefNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
