/*
 * Loads a Bitmap from a URL stream when the location starts with "http", which also matches https,
 * or otherwise from a local file path. The stream is closed afterwards.
 */
package com.solrirel.etextbooks2.downloadCenter;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ImageLoader {

	public static Bitmap loadImage(String location) throws IOException {
		InputStream is;
		if (location.startsWith("http")) {
			URL url = new URL(location);
			is = url.openStream();
		}
		else {
			is = new FileInputStream(location);
		}
		
		try {
			// decodeStream returns null if the data is not a decodable image; the finally block
			// closes the stream either way.
			return BitmapFactory.decodeStream(is);
		}
		finally {
			is.close();
		}
	}
}
