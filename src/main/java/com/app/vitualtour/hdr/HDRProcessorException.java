package com.app.vitualtour.hdr;

/**
 * Thrown when a set of images cannot be merged into an HDR image.
 */
public class HDRProcessorException extends Exception {

    /**
     * The message says which check failed.
     */
    public HDRProcessorException(String message) {
        super(message);
    }
}
