package com.draroro.http;

import java.io.IOException;

/**
 * Thrown when passed in Base64 data is invalid.
 */
public class Base64DataException extends IOException {
    /**
     * Extends IOException, so callers already catching IOException also catch bad Base64 input.
     */
    public Base64DataException(String detailMessage) {
        super(detailMessage);
    }

}
