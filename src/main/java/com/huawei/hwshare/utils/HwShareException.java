/*
 * Declares a checked exception that adds nothing to Exception beyond the four usual constructors
 * for message and cause, so callers must catch or declare it.
 */
package com.huawei.hwshare.utils;

public class HwShareException extends Exception {
    
    private static final long serialVersionUID = -6220379006205046300L;

    public HwShareException () {
        super ();
    }
    public HwShareException (String detailMessage) {
        super (detailMessage);
    }
    
    public HwShareException (Throwable throwable) {
        super (throwable);
    }
    
    public HwShareException(String detailMessage, Throwable throwable) {
        super (detailMessage, throwable);
    }
    
}
