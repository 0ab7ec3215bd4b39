package com.solrirel.etextbooks2;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.solrirel.etextbooks2.library.storage.LibraryManager;
import com.solrirel.etextbooks2.model.book.Book;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * The start (not part of the default test run): mvn -B -Pstart test [-Dbook=FILE]. Starts the real
 * app from its manifest at LoadingActivity, prints the activity in front and what the library holds,
 * and writes target/start.png of the front screen. It runs on a tablet screen, which the app's
 * dimensions are made for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp")
public class Launch {

    @Test
    public void start() throws Exception {
        String bookPath = System.getProperty("book");
        File book = bookPath == null || bookPath.length() == 0 ? null : new File(bookPath);

        Activity front = AppStarter.start(book);

        List<Book> books = LibraryManager.get().getBooks();
        System.out.println("Front activity: " + front.getClass().getName());
        System.out.println("Books in library: " + books.size());
        for (Book each : books) {
            System.out.println("  " + each.getTitle() + " (" + each.getFormat() + ", " + each.getState() + ")");
        }

        View decor = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target", "start.png");
        FileOutputStream out = new FileOutputStream(png);
        try {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
        System.out.println("Screen: " + png.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
