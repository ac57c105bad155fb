/*
 * Checked exception for scan failures whose message text carries the kind of failure.
 * ShareUtils.getErrorCodeFromScanException compares the message for exact equality with the three
 * MESSAGE_ constants to choose a SCAN_ERROR code. Throwers must therefore pass one of these
 * constants as it stands; any other message maps to the general error.
 */
package com.huawei.hwshare.utils;

public class HwShareScannerException extends Exception {
    private static final long serialVersionUID = -2470878247436441894L;

    public static final String MESSAGE_WIFI_DISCONNECTED = "wlan is disconnect";

    public static final String MESSAGE_SCANNER_BUSY = "Scanner is busy";

    public static final String MESSAGE_NON_INIT_PARAMS = "non-initialized parameters";

    public HwShareScannerException() {
        super();
    }

    public HwShareScannerException(String detailMessage) {
        super(detailMessage);
    }

    public HwShareScannerException(Throwable throwable) {
        super(throwable);
    }

    public HwShareScannerException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
