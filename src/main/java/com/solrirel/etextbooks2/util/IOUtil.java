package com.solrirel.etextbooks2.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import com.solrirel.etextbooks2.model.epub3.EpubBook;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Serializable;
import java.io.Writer;

/**
 * Stream, file and serialization helpers. Text is read and written as UTF-8.
 */
public class IOUtil {

    private static final String LOG_TAG = IOUtil.class.getSimpleName();

    private static final String CHARSET = "UTF-8";

    /**
     * Reads the whole stream as text, keeping its line breaks. The stream is not closed.
     */
    public static String readStream(InputStream is) throws IOException {
        Reader reader = new InputStreamReader(is, CHARSET);
        StringBuilder result = new StringBuilder();
        char[] buffer = new char[8192];
        int read;
        while ((read = reader.read(buffer)) != -1) {
            result.append(buffer, 0, read);
        }
        return result.toString();
    }

    /**
     * Neither stream is closed here; only the output is flushed.
     */
    public static void copy(InputStream is, OutputStream os) throws IOException {
        Extensions.copy(is, os);
    }

    /**
     * Like {@link #copy(InputStream, OutputStream)}, adding every chunk written to the handler's
     * progress.
     */
    public static void copy(InputStream is, OutputStream os, ProgressHandler progressHandler) throws IOException {
        byte[] buffer = new byte[Extensions.BUFFER_SIZE];
        int read;
        while ((read = is.read(buffer)) > 0) {
            os.write(buffer, 0, read);
            progressHandler.addProgress(read);
        }
        os.flush();
    }

    /**
     * Null is ignored, and a failure to close is only logged.
     */
    public static void closeStream(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Can't close stream", e);
            }
        }
    }

    /**
     * Java serialization encoded as Base64 on one line, so the text holds no quotes and can be
     * put inside an SQL string literal. Null is written too, and reads back as null.
     */
    public static String writeToString(Serializable object) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
        return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * Reverses {@link #writeToString(Serializable)}. HackyObjectInputStream maps the class names
     * older versions stored to the current ones.
     */
    public static Object readFromString(String text) throws IOException, ClassNotFoundException {
        byte[] bytes = Base64.decode(text, Base64.DEFAULT);
        ObjectInputStream in = new HackyObjectInputStream(new ByteArrayInputStream(bytes));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    public static String getHtmlTextFromFile(String path) throws IOException {
        InputStream is = new FileInputStream(path);
        try {
            return readStream(is);
        } finally {
            is.close();
        }
    }

    /**
     * Replaces the file's content with the text.
     */
    public static void writeTextToFile(String text, File file) throws IOException {
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), CHARSET);
        try {
            writer.write(text);
        } finally {
            writer.close();
        }
    }

    /**
     * Copies the book entry at entryPath into the app's private files folder as fileName, where
     * Context.openFileInput finds it. Returns false when the entry can't be read or written.
     */
    public static boolean createTempFile(Context context, EpubBook book, String entryPath, String fileName) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = book.getStream(entryPath);
            // The book answers null for an entry it doesn't hold.
            if (in == null) {
                throw new FileNotFoundException(entryPath);
            }
            out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            copy(in, out);
            return true;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't copy " + entryPath + " to " + fileName, e);
            return false;
        } finally {
            closeStream(in);
            closeStream(out);
        }
    }
}
