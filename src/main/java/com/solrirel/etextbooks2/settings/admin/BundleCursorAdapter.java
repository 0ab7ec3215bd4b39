/*
 * Turns each cursor row into a BundlePackageItemView by converting the row to a BundleData through
 * LibraryManager. It also passes along a header file size that is fixed at construction.
 */
package com.solrirel.etextbooks2.settings.admin;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.BundleData;

public class BundleCursorAdapter extends CursorAdapter {

    /**
     * Byte count that the item view divides down to megabytes for a bundle that is downloading.
     */
    private long headerFileSize;

    public BundleCursorAdapter(Context context, Cursor c, long headerFileSize) {
        super(context, c, 0);
        this.headerFileSize = headerFileSize;
    }

    @Override
    public BundlePackageItemView newView(Context context, Cursor cursor, ViewGroup parent) {
        return new BundlePackageItemView(context, cursor);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        BundlePackageItemView bundleView = (BundlePackageItemView) view;
        BundleData bundle = LibraryManager.get().createBundleFromCursor(cursor);
        bundleView.setBundle(bundle, headerFileSize);
    }
}
