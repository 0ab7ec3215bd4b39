package com.solrirel.etextbooks2.settings.admin;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solrirel.etextbooks2.R;
import com.solrirel.etextbooks2.cache.ImageCache;
import com.solrirel.etextbooks2.model.book.Book;

import java.util.List;

/**
 * One row per book of a bundle package: its cover thumbnail and title. BookAdapterView asks for
 * every row with no view to reuse.
 */
class BookListAdapter extends ArrayAdapter<Book> {

    private final LayoutInflater inflater;

    public BookListAdapter(Context context, List<Book> books) {
        super(context, R.layout.bundle_package_book_list_item, books);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : inflater.inflate(R.layout.bundle_package_book_list_item, parent, false);
        Book book = getItem(position);

        ((TextView) view.findViewById(R.id.title_view)).setText(book.getTitle());

        // The sentinel URL means there is no cover yet; then, or on a cache miss, the default
        // image shows, also in a reused row.
        ImageView thumbnail = (ImageView) view.findViewById(R.id.book_thumbnail);
        thumbnail.setImageResource(R.drawable.book_default);
        String imageUrl = book.getImageUrl();
        if (!Book.NON_DOWNLOADED_BOOK_THUMBNAIL_URL.equalsIgnoreCase(imageUrl)) {
            ViewGroup.LayoutParams params = thumbnail.getLayoutParams();
            Bitmap cover = ImageCache.get().get(imageUrl, params.width, params.height);
            if (cover != null) {
                thumbnail.setImageBitmap(cover);
            }
        }
        return view;
    }
}
