/*
 * Keeps decoded bitmaps in a map of weak references, so the garbage collector can still reclaim
 * them, and writes new images as JPEG files into an "images" folder under the app's internal
 * folder. A full-size entry is keyed by file path. A sized entry is keyed by path plus the
 * requested width and height. Both get variants look in memory first and decode from disk on a
 * miss, storing what they decode. getScaled shrinks a full-size image to fit the cover bounds.
 * Access goes through the single instance returned by get().
 */
package com.solrirel.etextbooks2.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.solrirel.etextbooks2.ETextBooksApplication;
import com.solrirel.etextbooks2.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class ImageCache {
    private final static String TAG = ImageCache.class.getSimpleName();

    /**
     * Cover bounds in pixels, read once from dimension resources when the class loads, so loading
     * the class needs the application instance to exist. getScaleFactor fits images inside these
     * bounds.
     */
    private static final int COVER_WIDTH = (int) ETextBooksApplication.getInstance().getApplicationContext().getResources().getDimension(R.dimen.dp_108_large_144_xlarge);
    private static final int COVER_HEIGHT = (int) ETextBooksApplication.getInstance().getApplicationContext().getResources().getDimension(R.dimen.dp_143_large_181_xlarge);
    
    public static final File IMAGE_CACHE_FOLDER = new File(ETextBooksApplication.getInstance().getInternalAppFolder(), "images");
    private static ImageCache instance;

    static {
        // Runs on class load, so the folder exists before saveOnFileSystem opens a file in it.
        if (!IMAGE_CACHE_FOLDER.exists()) {
            IMAGE_CACHE_FOLDER.mkdirs();
        }
    }

    // hashmap to store weak references to the images
    private final HashMap<String, WeakReference<Bitmap>> cache = new HashMap<String, WeakReference<Bitmap>>();
    private final String LOG_TAG = ImageCache.class.getSimpleName();
    
    
    /**
     * Creates the shared instance on first call. The method is synchronized, so concurrent first
     * calls still produce a single instance.
     */
    public synchronized static ImageCache get() {
        if (instance == null) {
        	instance = new ImageCache();
        }
        return instance;
    }

    
    /**
     * The memory entry is keyed by the absolute path inside IMAGE_CACHE_FOLDER, not by imageName.
     * A later get finds it only when given the path this method returns. That path is null if the
     * file can't be opened.
     */
    public String put(String imageName, Bitmap image) {
        File file = new File(IMAGE_CACHE_FOLDER, imageName);        
        cache.put(file.getAbsolutePath(), new WeakReference<Bitmap>(image));
        return saveOnFileSystem(file, image);
    }

    /**
     * A miss covers both a missing entry and a weak reference the garbage collector has cleared.
     * Returns null if the file can't be decoded.
     */
    public Bitmap get(String filename) {
        Bitmap image = getFromCache(filename);

        if (image == null) {
            image = loadAndPut(filename);
        }
        return image;
    }
    
    /**
     * don't use in main thread
     */
    public Bitmap getScaled(String filename) {
        // The same factor is used for both sides, so the aspect ratio is kept. The scaled result
        // is a new bitmap that is not put in the cache.
        Bitmap originalImage = get(filename);
        return originalImage == null ? null : 
        	Bitmap.createScaledBitmap(
	        	originalImage, 
	        	(int)(originalImage.getWidth() * getScaleFactor(originalImage)),
	        	(int)(originalImage.getHeight() * getScaleFactor(originalImage)),
	        	false);
    }
    
    /**
     * Never enlarges. For example, with bounds 144x181 and a 288x300 image, xScale is 0.5 and
     * yScale is about 0.60, so the factor is 0.5 and the result is 144x150. An image inside both
     * bounds keeps factor 1.
     */
    private float getScaleFactor(Bitmap originalImage){
    	float scaleFactor = 1f;
        if (originalImage.getWidth() > COVER_WIDTH || originalImage.getHeight() > COVER_HEIGHT) {
        	float xScale = (float)COVER_WIDTH / originalImage.getWidth();
        	float yScale = (float)COVER_HEIGHT / originalImage.getHeight();
        	scaleFactor = Math.min(xScale, yScale);
        }
        return scaleFactor;
    }

    /**
     * Uses a key separate from the full-size entry, so one file can be held at several requested
     * sizes at once.
     */
    public Bitmap get(String filename, int preferedWidth, int preferedHeight) {
        Bitmap image = getFromCache(filename, preferedWidth, preferedHeight);
        if (image == null) {
            image = loadAndPut(filename, preferedWidth, preferedHeight);
        }
        return image;
    }

    /**
     * load and put image to in memory cache
     *
     * @param filename - file path
     * @return decoded image or null if image can't be decoded
     */
    private Bitmap loadAndPut(String filename) {
        Bitmap image = BitmapFactory.decodeFile(filename);
        if (image != null) {
            cache.put(filename, new WeakReference<Bitmap>(image));
        }
        return image;
    }

    /**
     * load and decode scaled image and put it to in memory cache
     *
     * @param filename  - file path
     * @param reqWidth  - required width
     * @param reqHeight - required height
     * @return decoded image or null if image can't be decoded
     */
    private Bitmap loadAndPut(String filename, int reqWidth, int reqHeight) {
        Log.d(LOG_TAG, "loadAndPut");
        Bitmap image = decodeScaledBitmap(filename, reqWidth, reqHeight);
        if (image != null) {
            cache.put(getKey(filename, reqWidth, reqHeight), new WeakReference<Bitmap>(image));
        }
        return image;
    }

    /**
     * Plain concatenation: "a.jpg" with 200 and 300 gives "a.jpg200300".
     */
    private String getKey(String filename, int reqWidth, int reqHeight) {
        return filename + reqWidth + reqHeight;
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        // For example, a 1000x800 image requested at 200x200 gives widthRatio round(5.0)=5 and
        // heightRatio round(4.0)=4. The smaller value, 4, is used, so neither side drops below the
        // request. An image already within both sizes keeps 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / reqHeight);
            final int widthRatio = Math.round((float) width / reqWidth);

            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }

        return inSampleSize;
    }

    public static Bitmap decodeScaledBitmap(String path, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options without decoding pixels.
        // calculateInSampleSize needs those dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // The second pass decodes the pixels, subsampled by the computed factor.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);

    }

    private Bitmap getFromCache(String file) {
        WeakReference<Bitmap> imageRef = cache.get(file);
        // Null when there is no entry or the bitmap has already been reclaimed.
        return imageRef != null ? imageRef.get() : null;
    }

    private Bitmap getFromCache(String file, int preferedWidth, int preferedHeight) {
        String key = getKey(file, preferedWidth, preferedHeight);
        WeakReference<Bitmap> imageRef = cache.get(key);
        return imageRef != null ? imageRef.get() : null;
    }

    private String saveOnFileSystem(File file, Bitmap image) {
        try {
            FileOutputStream fos = new FileOutputStream(file);
            try {
                // Always writes JPEG at quality 100, whatever extension the file name has.
                image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            } finally {
                try {
                    fos.close();
                } catch (IOException e) {
                    Log.w(TAG, "Cannot close image file in local cache\n", e);
                }
            }
            // Reached even when close fails, because that failure is only logged.
            return file.getAbsolutePath();
        } catch (FileNotFoundException e) {
            Log.w(TAG, "Cannot store image to local cache\n", e);
            return null;
        }
    }
}
