package com.solrirel.etextbooks2.model.epub3;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.security.Key;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.io.IOUtils;

/**
 * Decrypts only paths registered through addItem and passes every other stream through unchanged.
 */
public class Encryption {

	private final Set<String> encryptedItems = new HashSet<>();
	private static final String ALGORITHM = "AES";
	private static final String TRANSFORMATION = "AES/CBC/PKCS7Padding";

	public void addItem(EncryptedItem item){
		// Only the path is kept. Every registered entry is decrypted with AES/CBC, whatever
		// algorithm the item names.
		encryptedItems.add(item.getPath());
	}

	private boolean isEncrypted(String path) {
		return encryptedItems.contains(path);
	}

	public InputStream decryptStream(String path, InputStream input) {

		if (isEncrypted(path)) {
			try {

				InputStream is = decryptEpub(input);
				// Entries are AES ciphertext of raw deflate data, so decryption comes before
				// inflating. Inflater(true) expects no zlib header.
				return new InflaterInputStream(new BufferedInputStream(is), new Inflater(true));

			} catch (Exception e) {
				e.printStackTrace();
				// On any failure the caller gets null, not the original stream.
				input = null;
			}
		}

		return input;
	}

	String key = "YOUR_16_BYTE_KEY";

	private InputStream decryptEpub(InputStream original){
		InputStream is = null;
		try{

		   Key skeySpec = new SecretKeySpec(key.getBytes(Charset.forName("US-ASCII")), ALGORITHM); 
		   Cipher c = Cipher.getInstance(TRANSFORMATION);

		   // The whole entry is read into memory. Layout is a 16-byte IV followed by ciphertext,
		   // and input shorter than 16 bytes throws and yields null.
		   byte[] byteInYes = IOUtils.toByteArray(original);
		   // Trim first 16 bytes (IV)
		   byte[] iv = new byte[16];
		   System.arraycopy(byteInYes, 0, iv, 0, 16);
		   IvParameterSpec IV = new IvParameterSpec(iv);
		   byte[] temp = new byte[byteInYes.length-16];
		   System.arraycopy(byteInYes, 16, temp, 0, byteInYes.length-16);
		   byteInYes = temp;

		   c.init(Cipher.DECRYPT_MODE, skeySpec, IV);

		   byte[] byteOutYes = c.doFinal( byteInYes ); 
		   is =  new ByteArrayInputStream(byteOutYes);      
		}catch(Exception e){
			e.printStackTrace();
		}
		return is;

	}

	public long calculateRealSize(String path, long fileSize){
		// Subtracts the 16-byte IV prefix, e.g. 4112 stored bytes gives 4096.
		return isEncrypted(path) ? fileSize - 16 : fileSize;
	}
}
