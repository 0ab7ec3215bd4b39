/*
 * Backs the book screen's unit list. Each row shows a package unit's title, size and state, plus
 * read, download, update and delete controls whose visibility follows the unit's state and whether
 * the service is downloading. Row views carry a ViewHolder tag, which the owning activity also
 * reads to update progress. One inner listener, registered in the constructor and removed by
 * onUnbind, follows the row that last started a download. notifyDataSetChanged also moves an
 * Updated book back to Common once none of its units is Updated.
 */
package com.solrirel.etextbooks2.library.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solrirel.etextbooks2.AlertDialogFragment;
import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.downloadCenter.DownloadService;
import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;
import com.solrirel.etextbooks2.model.book.PackageType;
import com.solrirel.etextbooks2.reading.ReadingActivity;
import com.solrirel.etextbooks2.reading.rendering.ReadableUnit;
import com.solrirel.etextbooks2.util.CustomTypeFace;

import java.io.File;
import java.util.List;

public class BookProductAdapter extends ArrayAdapter<PackageType> {
    private final String LOG_TAG = BookProductAdapter.class.getSimpleName();
    /**
     * Created with its parents when the class loads, if absent. The download, update and delete
     * handlers remove per-book files named with the book id plus _epub2CustomPageIndexingFile from
     * it.
     */
    public static final File PAGE_INDEX_FOLDER = new File(ETextBooksApplication.getInstance().getInternalPath(), "pageIndexing");
    
    static {
        if (!PAGE_INDEX_FOLDER.exists()){
            PAGE_INDEX_FOLDER.mkdirs();
        }
    }
    
    /**
     * False hides the delete button on downloaded units.
     */
    private final boolean removable;
    private final LayoutInflater inflater;
    private final DownloadService downloadService;
    private final UnitDownloadListenerImpl downloadListener;
    private final Activity activity;
    private CustomTypeFace customTypeFace;
    /**
     * Captured once at construction. notifyDataSetChanged checks and saves this instance, not the
     * book later returned by getCurrentBook.
     */
    private Book mCurrentBook;

    /**
     * The download service is dereferenced immediately to register the listener, so it cannot be
     * null. The listener stays registered until onUnbind is called.
     */
    public BookProductAdapter(Activity context, boolean removable, List<PackageType> units,
            DownloadService downloadService) {
        super(context, R.layout.book_unit_item, units);
        this.activity = context;
        this.removable = removable;
        this.downloadService = downloadService;
        downloadListener = new UnitDownloadListenerImpl();
        downloadService.addDownloadListener(downloadListener);
        inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCurrentBook = ETextBooksApplication.getInstance().getCurrentBook();
        customTypeFace = ETextBooksApplication.getInstance().getCustomTypeface();
    }
    
    /**
     * Inflates a fresh row on each call and ignores convertView, so every row view has its own
     * ViewHolder bound to one unit.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PackageType bookUnit = getItem(position);
        final View view = inflater.inflate(R.layout.book_unit_item, parent, false);
        final ViewHolder viewHolder = new ViewHolder();
       
        viewHolder.unitTitle = (TextView)view.findViewById(R.id.unit_title);
        viewHolder.deleteUnitButton = view.findViewById(R.id.delete_unit_btn);
        viewHolder.downloadUnitButton = view.findViewById(R.id.download_unit_btn);
        viewHolder.progressBar = (ProgressBar) view.findViewById(R.id.unit_download_progress);
        viewHolder.readUnitButton = view.findViewById(R.id.read_unit_btn);
        viewHolder.updateButton = view.findViewById(R.id.update_unit_btn);
        viewHolder.unit = bookUnit;
        viewHolder.unitSize = (TextView)view.findViewById(R.id.unit_size);
        viewHolder.downloadingLabel = view.findViewById(R.id.downloadingLabel);

        viewHolder.unitSize.setTypeface(customTypeFace.MARIAD_PRO_BOLD);
        viewHolder.unitTitle.setTypeface(customTypeFace.MARIAD_PRO_BOLD);

        view.setTag(viewHolder);
        
        updateUI(viewHolder);
        registerListeners(viewHolder);
        return view;
    }
    
    private void updateUI(final ViewHolder viewHolder){

        viewHolder.unitTitle.setText(viewHolder.unit.getPackageTitle());
        // sizes below 1 MB are shown as 1 MB
        if (viewHolder.unit.getSize() < 1) {
            viewHolder.unitSize.setText("1 MB");
        } else {
            viewHolder.unitSize.setText(viewHolder.unit.getSize() + " MB");
        }
        // The row controls are then set from the unit's stored state.
        enableDownloadedState(viewHolder.unit.getState(), viewHolder);

    }
    
    /**
     * Dispatches on the unit state; a state outside these four leaves the row as inflated.
     * isDownloading is read once here and disables new downloads or updates while any download
     * runs.
     */
    private void enableDownloadedState(PackageType.State state, ViewHolder viewHolder) {
        boolean isDownloading = downloadService.isDownloading();
        
        if (PackageType.State.Downloaded.equals(state)) {
            enableDownloadedState(viewHolder);
        } else if (PackageType.State.Progress.equals(state)) {
            enableProgressState(viewHolder);
        } else if (PackageType.State.New.equals(state)) {
            enableNewState(viewHolder, isDownloading);
        } else if (PackageType.State.Updated.equals(state)) {
            enableUpdatedState(viewHolder, isDownloading);
        }
        
    }
    
    /**
     * Downloaded: read is shown, delete only when removable, and the progress bar is reset to 0.
     */
    private void enableDownloadedState(ViewHolder viewHolder) {
        viewHolder.readUnitButton.setVisibility(View.VISIBLE);
        viewHolder.deleteUnitButton.setVisibility(removable ? View.VISIBLE : View.INVISIBLE);
        viewHolder.downloadUnitButton.setVisibility(View.INVISIBLE);
        viewHolder.updateButton.setVisibility(View.GONE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.downloadingLabel.setVisibility(View.GONE);
        viewHolder.progressBar.setProgress(0);
    }
    
    /**
     * A unit stored in Progress is shown as downloading only while the service reports a download,
     * and this row then becomes the listener's target. Otherwise the unit is shown as New, set to
     * New and saved.
     */
    private void enableProgressState(ViewHolder viewHolder) {
        boolean isPrestart = downloadService.isDownloading();
        if (isPrestart) {
            viewHolder.deleteUnitButton.setVisibility(View.INVISIBLE);
            viewHolder.readUnitButton.setVisibility(View.INVISIBLE);
            viewHolder.downloadUnitButton.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.downloadingLabel.setVisibility(View.VISIBLE);
            downloadListener.setViewHolder(viewHolder);
            viewHolder.updateButton.setVisibility(View.GONE);
        } else {
            enableNewState(viewHolder, false);
            viewHolder.unit.setState(PackageType.State.New);
            LibraryManager.get().updateBookUnit(viewHolder.unit);
        }
    }
    
    private void enableNewState(ViewHolder viewHolder, boolean isDownloading) {
        viewHolder.deleteUnitButton.setVisibility(View.INVISIBLE);
        viewHolder.readUnitButton.setVisibility(View.INVISIBLE);
        viewHolder.downloadUnitButton.setVisibility(View.VISIBLE);
        viewHolder.progressBar.setVisibility(View.GONE);
        viewHolder.downloadingLabel.setVisibility(View.GONE);
        // Download stays visible but is disabled while another download is running.
        viewHolder.downloadUnitButton.setEnabled(!isDownloading);
        viewHolder.updateButton.setVisibility(View.GONE);
    }
    /**
     * Updated: the Downloaded layout plus an update button, which is disabled while a download
     * runs.
     */
    private void enableUpdatedState(ViewHolder viewHolder, boolean isDownloading) {
        enableDownloadedState(viewHolder);
        viewHolder.updateButton.setVisibility(View.VISIBLE);
        viewHolder.updateButton.setEnabled(!isDownloading);
    }
    
    /**
     * The handlers capture this holder and its unit. Download and update each point the shared
     * listener at this holder before calling the service.
     */
    private void registerListeners(final ViewHolder viewHolder) {
        final PackageType bookUnit = viewHolder.unit;
        viewHolder.readUnitButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                ETextBooksApplication app = ETextBooksApplication.getInstance();
                app.setCurrentReadableUnit(bookUnit);
                // The current book's id is stored, while the clicked unit becomes the readable
                // unit.
                app.sotreCurrentBookId(app.getCurrentBook().getId());
                startBookActivity();
            }
        });
        
        viewHolder.downloadUnitButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                final ReadableUnit book = ETextBooksApplication.getInstance().getCurrentBook();
                
                // The book's page-indexing file is removed before the unit is fetched.
                File pageIndexingFile = new File(PAGE_INDEX_FOLDER, String.valueOf(book.getId()) + "_epub2CustomPageIndexingFile");

                if(pageIndexingFile.exists()){
                    pageIndexingFile.delete();
                }

                downloadListener.setViewHolder(viewHolder);
                // setViewHolder comes first so the listener targets this row before the service is
                // asked to load.
                downloadService.loadUnit(getCurrentBook(), bookUnit);
            }
        });
        
        viewHolder.updateButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                
                // The update runs only after the user confirms in this dialog.
                AlertDialogFragment alertDialog = AlertDialogFragment.create(activity.getString(R.string.update_unit_confirmation_message), activity.getString(R.string.update), activity.getString(R.string.cancel));
                alertDialog.setOnOkClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        final ReadableUnit book = ETextBooksApplication.getInstance().getCurrentBook();
                        
                        File pageIndexingFile = new File(PAGE_INDEX_FOLDER, String.valueOf(book.getId()) + "_epub2CustomPageIndexingFile");

                        if(pageIndexingFile.exists()){
                            pageIndexingFile.delete();
                        }
                        downloadListener.setViewHolder(viewHolder);
                        downloadService.updateUnit(getCurrentBook(), bookUnit);
                        // Refreshing also lets notifyDataSetChanged re-check the book's Updated
                        // state.
                        notifyDataSetChanged();

                    }
                });
                alertDialog.show(activity.getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
            }
        });

       
        viewHolder.deleteUnitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Deletion also waits for confirmation. The delete button is visible only on
                // downloaded units of a removable book.
                AlertDialogFragment alertDialog = AlertDialogFragment.create(activity.getString(R.string.delete_unit_confirmation_message), activity.getString(R.string.delete), activity.getString(R.string.cancel));
                alertDialog.setOnOkClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        final ReadableUnit book = ETextBooksApplication.getInstance().getCurrentBook();

                        File pageIndexingFile = new File(PAGE_INDEX_FOLDER, String.valueOf(book.getId()) + "_epub2CustomPageIndexingFile");

                        if(pageIndexingFile.exists()){
                            pageIndexingFile.delete();
                        }

                        // Delete removes the unit's file, marks the unit New and saves it.
                        new File(bookUnit.getUrl()).delete();
                        bookUnit.setState(PackageType.State.New);
                        LibraryManager.get().updateBookUnit(bookUnit);
                        notifyDataSetChanged();
                    }
                });
                alertDialog.show(activity.getFragmentManager(), AlertDialogFragment.DIALOG_TAG);
            }
        });
    }
    
    private Book getCurrentBook() {
        return ETextBooksApplication.getInstance().getCurrentBook();
    }
    
    private void startBookActivity() {
        Intent i = new Intent(activity, ReadingActivity.class);
        activity.startActivity(i);
        activity.finish();
    }

    /**
     * Holds one row at a time, and setViewHolder replaces it, so only the last row that started a
     * download or update gets these callbacks. The log line calls toString, which returns the
     * unit's title.
     */
    private class UnitDownloadListenerImpl extends DownloadService.UnitDownloadListener.Default {
        private ViewHolder viewHolder;

        public void setViewHolder(ViewHolder viewHolder) {
            this.viewHolder = viewHolder;
            Log.d(LOG_TAG, "setViewHolder " + viewHolder.toString());
        }
        
        /**
         * Calls enableProgressState, which shows progress only if the service reports a download;
         * otherwise the row reverts to New. It then makes the bar indeterminate, refreshes the
         * list and saves the unit.
         */
        @Override public void onPrestart() {
            if (viewHolder != null) {

                enableProgressState(viewHolder);
                viewHolder.progressBar.setIndeterminate(true);

                notifyDataSetChanged();

                LibraryManager.get().updateBookUnit(viewHolder.unit);
            }
        }

        /**
         * size becomes the bar's maximum. Progress values arrive through the activity's listener,
         * which sets max and progress itself.
         */
        @Override
        public void onStart(int size) {
            if (viewHolder != null){
                viewHolder.progressBar.setIndeterminate(false);
                viewHolder.progressBar.setMax(size);
            }
        }

        @Override
        public void onPreFinish(boolean success) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (viewHolder != null) {
                        
                    }
                }
            });
        }
    }
  
    /**
     * The activity calls this in onStop and before rebuilding its content on finish, so a replaced
     * adapter stops receiving callbacks.
     */
    public void onUnbind(){
        downloadService.removeDownloadListner(downloadListener);
    }
    
    /**
     * Tag of every row view. Its fields are package-private so the activity in the same package
     * can read unit and progressBar.
     */
    public class ViewHolder {
        TextView unitTitle;
        View readUnitButton;
        View deleteUnitButton;
        View downloadUnitButton;
        View downloadingLabel;
        ProgressBar progressBar;
        TextView unitSize;
        PackageType unit;
        View updateButton;
        
        @Override
        public String toString() {
            return unit.getTitle();
        }
    }
    
    /**
     * Runs the base refresh first, then the check below on the book captured at construction.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (Book.BookState.Updated.equals(mCurrentBook.getState())) {
            // if book is in status update and no unit is left to update, change book status to common
            boolean allUnitsDownloaded = true;
            // For example, with units in states Downloaded and Updated the loop stops at the
            // second unit and the book stays Updated; with no unit Updated, the book becomes
            // Common and is saved.
            for (int i = 0; i < getCount(); i++) {
                if (PackageType.State.Updated.equals(getItem(i).getState())) {
                    allUnitsDownloaded = false;
                    break;
                }
            }
            if (allUnitsDownloaded) {
                mCurrentBook.setState(Book.BookState.Common);
                LibraryManager.get().updateBookState(mCurrentBook);
            }
        }
    }
}
