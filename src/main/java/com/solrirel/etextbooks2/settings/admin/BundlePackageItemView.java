/*
 * One row of the bundle package list, showing a bundle's title, size and state, an expandable grid
 * of its books and a restore or download progress bar. setBundle fills the title and size, then
 * applyBundleState resets every view to enabled with no status and picks the status text, restore
 * link and disabled look from the bundle. Clicks on the thumbnail, title, delete button and
 * restore link go to a single OnBundleItemClickListener set by the owning list. The disabled flag
 * left by applyBundleState makes showBooks and hideBooks do nothing.
 */
package com.solrirel.etextbooks2.settings.admin;

import android.content.Context;
import android.database.Cursor;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.model.book.BundleData;
import com.solrirel.etextbooks2.model.book.BundleData.BundleState;
import com.solrirel.etextbooks2.util.StringUtil;

class BundlePackageItemView extends LinearLayout {

    /**
     * Each callback receives the row itself, so the listener can read its bundle and toggle its
     * books.
     */
    interface OnBundleItemClickListener {
        void onBundleClicked(BundlePackageItemView v);
        void onRestoreClicked(BundlePackageItemView v);
        void onDeleteClicked(BundlePackageItemView v);
    }

    private OnBundleItemClickListener onBundleItemClickListener;
    private ImageView thumbnail;
    private TextView  title;
    private TextView  size;
    private TextView  status;
    private TextView  restoreLink;
    private ProgressBar restoreProgress;
    private View      statusPanel;
    private View      deleteButton;
    private BookAdapterView books;
    private Cursor    cursor;
    private BundleData bundle;
    /**
     * Set by disablePackage and cleared at the start of applyBundleState.
     */
    private boolean    disabled;


    public BundlePackageItemView(Context context, Cursor cursor) {
        super(context);
        // init calls isLast on this cursor, so it must be positioned on this row while the view is
        // built. Views inflated from XML have no cursor and always keep the divider.
        this.cursor = cursor;
        init();
    }

    public BundlePackageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BundlePackageItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        // Inflates the layout into this LinearLayout itself, so the findViewById lookups below
        // must come after this call.
        inflate(getContext(), R.layout.bundle_package_item_view, this);
        thumbnail = (ImageView) findViewById(R.id.package_thumbnail);
        title = (TextView) findViewById(R.id.package_title);
        title.setTypeface(ETextBooksApplication.getInstance().getCustomTypeface().MARIAD_PRO_REGULAR);
        size = (TextView) findViewById(R.id.package_size);
        size.setTypeface(ETextBooksApplication.getInstance().getCustomTypeface().MARIAD_PRO_REGULAR);
        deleteButton = findViewById(R.id.package_delete_button);
        status = (TextView) findViewById(R.id.package_status);
        status.setTypeface(ETextBooksApplication.getInstance().getCustomTypeface().MARIAD_PRO_REGULAR);
        restoreLink = (TextView) findViewById(R.id.package_restore_link);
        restoreLink.setTypeface(ETextBooksApplication.getInstance().getCustomTypeface().MARIAD_PRO_REGULAR);
        books = (BookAdapterView) findViewById(R.id.package_books);
        statusPanel = findViewById(R.id.package_status_panel);
        restoreProgress = (ProgressBar) findViewById(R.id.restore_progress);

        // Hide the divider below the last item
        if (cursor != null && cursor.isLast()) {
            findViewById(R.id.hor_div).setVisibility(View.INVISIBLE);
        }

        initListeners();
    }
    
    /**
     * The thumbnail and title handlers check for a missing listener, but the delete and restore
     * handlers call it directly, so setOnBundleItemClickListener must run before those two can be
     * clicked.
     */
    private void initListeners() {
        thumbnail.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBundleItemClickListener != null) {
                    onBundleItemClickListener.onBundleClicked(BundlePackageItemView.this);
                }
            }
        });

        title.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onBundleItemClickListener != null) {
                    onBundleItemClickListener.onBundleClicked(BundlePackageItemView.this);
                }
            }
        });

        deleteButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBundleItemClickListener.onDeleteClicked(BundlePackageItemView.this);
            }
        });

        restoreLink.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onBundleItemClickListener.onRestoreClicked(BundlePackageItemView.this);
            }
        });
    }

    /**
     * An empty title falls back to the bundle code. Integer division turns bytes into whole
     * megabytes, so 5,767,168 bytes becomes 5.
     */
    public void setBundle(BundleData bundle, long headerFileSize) {
        this.bundle = bundle;
        String titleText = bundle.getTitle();
        titleText = StringUtil.isEmpty(titleText) ? bundle.getBundleCode() : titleText;
        title.setText(titleText);
        long finalSize = (headerFileSize / 1024 / 1024);

        // The header size is used only while downloading and only above 1 MB. Otherwise the
        // collection size is shown, with anything below 1 shown as 1 MB. For example, 1,500,000
        // header bytes give 1464 KB and then 1 MB, so the collection size is shown instead.
        if (bundle.getState().equals(BundleState.Downloading) && finalSize > 1) {
            size.setText(finalSize + " MB");
        } else if (bundle.getBookCollectionDetails().getSize() < 1) {
            size.setText("1 MB");
        } else {
            size.setText(bundle.getBookCollectionDetails().getSize() + " MB");
        }
        applyBundleState();
    }

    /**
     * Starts from the enabled look with no status on every call, so nothing left by an earlier
     * state, such as a visible restore link, carries over.
     */
    private void applyBundleState() {
        BundleState state = bundle.getState();

        disabled = false;
        thumbnail.setEnabled(true);
        title.setEnabled(true);
        size.setEnabled(true);
        deleteButton.setEnabled(true);
        statusPanel.setVisibility(GONE);
        status.setVisibility(GONE);
        restoreLink.setVisibility(GONE);

        // A restored bundle is shown disabled with the restored status whatever its state.
        if (bundle.isRestored()) {
            disablePackage();
            setStatus(R.string.package_restored);
        } else {
            // Every state other than Available disables the row and shows the status panel, even
            // Downloading, which sets no status text. Only NotEnoughSpace, Corrupted and Deleted
            // also show the restore link that leads to onRestoreClicked.
            if (state != BundleState.Available) {
                disablePackage();
            }

            switch (state) {
                case Downloading:
                    break;
                case NotEnoughSpace:
                    setStatus(R.string.not_enough_memory);
                    setRestoreLink(R.string.download_again);
                    break;
                case Corrupted:
                    setStatus(R.string.package_corrupt);
                    setRestoreLink(R.string.download_again);
                    break;
                case Expired:
                    setStatus(R.string.package_expired);
                    break;
                case Deleted:
                    setStatus(R.string.package_deleted);
                    setRestoreLink(R.string.restore);
                    break;
                case Restored:
                    setStatus(R.string.package_restored);
                    break;
                case UnavailableDepleted:
                    setStatus(R.string.package_depleted);
                    break;
                case UnavailableExpired:
                    setStatus(R.string.package_expired);
                    break;
                case UnavailableRecalled:
                    setStatus(R.string.package_recalled);
                    break;
                case UnavailableCorrupted:
                    setStatus(R.string.package_corrupt);
                    break;
                default:
                    break;
            }
        }
    }

    private void setStatus(int rid) {
        status.setText(getContext().getString(rid));
        status.setVisibility(VISIBLE);
    }

    private void setRestoreLink(int rid) {
        SpannableString text = new SpannableString(getResources().getString(rid));
        // The span runs from 0 to the full length, so the whole text is underlined like a link.
        text.setSpan(new UnderlineSpan(), 0, text.length(), 0);
        restoreLink.setText(text);
        restoreLink.setVisibility(VISIBLE);
    }

    /**
     * The flag and the views are reset each time the bundle state is applied, so the row stays
     * disabled until a bundle in another state is applied.
     */
    private void disablePackage() {
        disabled = true;
        thumbnail.setEnabled(false);
        title.setEnabled(false);
        size.setEnabled(false);
        deleteButton.setEnabled(false);
        statusPanel.setVisibility(VISIBLE);
    }

    public BundleData getBundle() {
        return bundle;
    }

    /**
     * Builds a new BookListAdapter over the bundle's current book products on each call, so the
     * grid matches the bundle as last set.
     */
    public void showBooks() {
        if (!disabled) {
            BookListAdapter adapter = new BookListAdapter(getContext(), bundle.getBookCollectionDetails().getBookProducts());
            books.setAdapter(adapter);
            books.setVisibility(VISIBLE);
        }
    }

    /**
     * A null adapter makes BookAdapterView remove all its book views, not only hide them.
     */
    public void hideBooks() {
        if (!disabled) {
            books.setAdapter(null);
            books.setVisibility(GONE);
        }
    }

    /**
     * The status and restore link are hidden while the bar is shown; hideDownloadProgress brings
     * them back through applyBundleState.
     */
    public void showDownloadProgress() {
        restoreProgress.setVisibility(VISIBLE);
        restoreLink.setVisibility(GONE);
        status.setVisibility(GONE);
    }

    public void onDownloadProgress(int progress, int max) {
        // The max is set before the progress because ProgressBar clamps progress to its current
        // max.
        restoreProgress.setMax(max);
        restoreProgress.setProgress(progress);
    }

    public void hideDownloadProgress() {
        // Re-applying the state restores the status and link visibility from the bundle this row
        // holds now.
        restoreProgress.setVisibility(GONE);
        
        // Apply state to make sure disable links.
        applyBundleState();
    }

    public void setOnBundleItemClickListener(OnBundleItemClickListener onBundleItemClickListener) {
        this.onBundleItemClickListener = onBundleItemClickListener;
    }
}
