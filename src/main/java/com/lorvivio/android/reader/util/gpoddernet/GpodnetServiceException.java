/*
 * A checked failure of a directory request. The message form carries the HTTP status and URL; the
 * cause form wraps an I/O or JSON error.
 */
package com.lorvivio.android.reader.util.gpoddernet;

/**
 * A failed request to the podcast directory, or an answer it could not read.
 */
public class GpodnetServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public GpodnetServiceException(String message) {
        super(message);
    }

    public GpodnetServiceException(Throwable cause) {
        super(cause);
    }
}
