/*
 * Vertical list of bundle rows built all at once from a BundleCursorAdapter, with at most one row
 * expanded to show its books. It tracks one download: onStartDownload records the bundle code and
 * finds its row, onDownloadProgress forwards to that row, and onFinishDownload hides its bar and
 * clears the tracking. refreshWith rebuilds the rows from a new adapter, keeping the expanded row
 * by bundle ID and the progress bar by bundle code. Restore and delete clicks are passed on as
 * bundle codes, and only while this view is enabled.
 */
package com.solrirel.etextbooks2.settings.admin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.util.StringUtil;

public class BundlePackageListView extends LinearLayout {

    
    public interface OnBundleClickListener {
        void onRestoreClicked(String bundleCode);
        void onDeleteClicked(String bundleCode);
    }
    
    private OnBundleClickListener onBundleClickListener;
    private BundleCursorAdapter adapter;
    private BundlePackageItemView expanded;
    /**
     * Child index of the downloading row, or -1. It becomes stale whenever the rows are rebuilt,
     * so refreshWith looks it up again.
     */
    private int indexOfDownloadedBundle = -1;
    private String downloadedBundleCode;

    private BundlePackageItemView.OnBundleItemClickListener bundleItemClicklistener = new BundlePackageItemView.OnBundleItemClickListener() {

        @Override
        public void onRestoreClicked(BundlePackageItemView v) {
            if (onBundleClickListener != null && isEnabled()) {
                BundleData bundle = v.getBundle();
                onBundleClickListener.onRestoreClicked(bundle.getBundleCode());
            }
        }

        @Override
        public void onDeleteClicked(BundlePackageItemView v) {
            if (onBundleClickListener != null && isEnabled()) {
                onBundleClickListener.onDeleteClicked(v.getBundle().getBundleCode());
            }
        }

        // Tapping the expanded row collapses it. Tapping another row collapses the old one first,
        // so only one row shows books at a time.
        @Override
        public void onBundleClicked(BundlePackageItemView v) {
            if (expanded == v) {
                v.hideBooks();
                expanded = null;
            } else {
                if (expanded != null) {
                    expanded.hideBooks();
                }
                v.showBooks();
                expanded = v;
            }
        }
    };
    
    public BundlePackageListView(Context context) {
        super(context);
        init();
    }

    public BundlePackageListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BundlePackageListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
    }

    public void setOnBundleClickListener(OnBundleClickListener onBundleClickListener) {
        this.onBundleClickListener = onBundleClickListener;
    }

    public void setAdapter(BundleCursorAdapter adapter) {
        this.adapter = adapter;
        loadPackages();
    }

    public void refreshWith(BundleCursorAdapter adapter) {
        this.adapter = adapter;
        // The expanded bundle ID is read before loadPackages, because loadPackages clears the rows
        // and sets expanded to null. The download index is then searched again among the new rows.
        long expandedBundleId = -1;
        
        if (expanded != null) {
            expandedBundleId = expanded.getBundle().getBundleID();
        }
        loadPackages(expandedBundleId);
        findBundleIndexBy(downloadedBundleCode);
        showProgress();
    }
    
    public BundleData getExpandedBundle() {
        return expanded != null ? expanded.getBundle() : null;
    }
    
    private void loadPackages() {
        loadPackages(-1);
    }
    
    private void loadPackages(long expandedBundleId) {
        clear();
        expanded = null;

        // Passing null as convertView makes the adapter create and bind a fresh row for each
        // position. An ID of -1 means no row is re-expanded.
        for (int i = 0; i < adapter.getCount(); i++) {
            BundlePackageItemView view = (BundlePackageItemView) adapter.getView(i, null, null);
            
            view.setOnBundleItemClickListener(bundleItemClicklistener);
            super.addView(view);
            if (expandedBundleId != -1 && view.getBundle().getBundleID() == expandedBundleId) {
                view.showBooks();
                expanded = view;
            }
        }
    }
    
    /**
     * Unhooks this view's listener from each old row before the rows are removed, so removed rows
     * no longer report clicks here.
     */
    private void clear() {
        for (int i = 0; i < getChildCount(); i++) {
            ((BundlePackageItemView) getChildAt(i)).setOnBundleItemClickListener(null);
        }
        removeAllViews();
    }

    public void onStartDownload(String bundleCode) {
        downloadedBundleCode = bundleCode;
        findBundleIndexBy(bundleCode);
        showProgress();
    }

    /**
     * Stores the index of the first child whose bundle code matches. If no child matches or the
     * code is empty, the index becomes -1.
     */
    private void findBundleIndexBy(String bundleCode) {
        if (!StringUtil.isEmpty(bundleCode)) {
            for (int i=0; i<getChildCount(); i++) {
                BundlePackageItemView view = (BundlePackageItemView) getChildAt(i);
                if (bundleCode.equals(view.getBundle().getBundleCode())) {
                    indexOfDownloadedBundle = i;
                    return;
                }
            }
            indexOfDownloadedBundle = -1;
        } else {
            indexOfDownloadedBundle = -1;
        }
    }

    private void showProgress() {
        if (indexOfDownloadedBundle >= 0) {
            BundlePackageItemView view = (BundlePackageItemView) getChildAt(indexOfDownloadedBundle);
            view.showDownloadProgress();
        }
    }


    
    /**
     * The size argument becomes the bar's max. Calls are ignored when no downloading row is known.
     */
    public void onDownloadProgress(int progress, int size) {

        if (indexOfDownloadedBundle >= 0) {
            BundlePackageItemView view = (BundlePackageItemView) getChildAt(indexOfDownloadedBundle);
            view.onDownloadProgress(progress, size);
        }
    }

    /**
     * After the row's bar is hidden, the index and code are cleared, so further progress calls do
     * nothing until the next onStartDownload.
     */
    public void onFinishDownload(String bundleCode) {

        if (indexOfDownloadedBundle >= 0) {
            BundlePackageItemView view = (BundlePackageItemView) getChildAt(indexOfDownloadedBundle);
            view.hideDownloadProgress();
            indexOfDownloadedBundle = -1;
        }
        
        downloadedBundleCode = null;
    }
}
