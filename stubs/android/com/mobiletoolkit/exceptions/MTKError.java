package com.mobiletoolkit.exceptions;

/** Stand-in for the MTK VAST player's error: a code and what went wrong. */
public class MTKError extends Exception {

    private final int code;

    public MTKError(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
