/*
 * Checked exception that can carry the size of a file that did not fit, with a sentinel value
 * meaning the size is unknown.
 */
package com.solrirel.etextbooks2.exceptions;

/**
 * Exception is thrown if device has no enough space to acomodate some files
 * */
public class NotEnoughSpaceException extends Exception {

    /**
     * Sentinel for an unknown size. A caller that passes -1 explicitly gets the same result as one
     * using the no-size constructor.
     */
    public static final long FILE_SIZE_UNSPECIFIED = -1;

    private static final long serialVersionUID = 1145280083408167056L;

    private long fileSize = FILE_SIZE_UNSPECIFIED;

    public NotEnoughSpaceException(long fileSize) {
        super();
        this.fileSize = fileSize;
    }

    public NotEnoughSpaceException(long fileSize, String detailMessage) {
        super(detailMessage);
        this.fileSize = fileSize;
    }

    public NotEnoughSpaceException(long fileSize, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.fileSize = fileSize;
    }

    public NotEnoughSpaceException(long fileSize, Throwable throwable) {
        super(throwable);
        this.fileSize = fileSize;
    }

    public NotEnoughSpaceException() {
        this(FILE_SIZE_UNSPECIFIED);
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Compares only against the sentinel, so 0 and every other value, including other negatives,
     * count as specified.
     */
    public boolean isFileSizeSpecified() {
        return fileSize != FILE_SIZE_UNSPECIFIED;
    }
}
