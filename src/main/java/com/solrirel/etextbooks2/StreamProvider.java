/*
 * Interface that opens a stream for a URI string and reports its size, where either call may throw
 * IOException.
 */
package com.solrirel.etextbooks2;

import java.io.IOException;
import java.io.InputStream;

public interface StreamProvider {

    InputStream getStream(String uri) throws IOException;

    long getSize(String uri) throws IOException;

}
