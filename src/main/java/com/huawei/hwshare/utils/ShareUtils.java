/*
 * Gathers static helpers for network scanning and file sharing: conversions between dotted IPv4
 * strings, ints and unsigned longs; MAC byte and string conversion; listing the hosts of a subnet;
 * extension-to-MIME lookup over a fixed table; Wi-Fi state checks; and posting scan-failure codes
 * to a Handler. The IP helpers share one convention. An int holds the first octet in its lowest
 * byte, and Integer.reverseBytes turns it into a numeric network-order value whenever arithmetic
 * on the address is needed. No state is kept between calls.
 */
package com.huawei.hwshare.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Utility class.
 */
public class ShareUtils {

    private static final String TAG = "HwShare/Utils";

    /**
     * File category ids. getTypeId and getTypeIdByFileName return only MOVIE or UNKNOW from this
     * set.
     */
    public static final int TXT = 2;
    public static final int HTM = 3;
    public static final int MOVIE = 4;
    public static final int MUSIC = 5;
    public static final int PHOTO = 6;
    public static final int PKG = 7;
    public static final int ZIP = 8;
    public static final int UNKNOW = 9;
    public static final int DIRECTORY = 1;
    public static final int DIRECTORY_DISABLE =10;
    public static final int BACK = 11;
    public static final int WORD = 12;
    public static final int EXCEL = 13;
    public static final int PPT = 14;
    public static final int PDF = 15;
    
    /**
     * Error codes that sendScanFailedMessage carries in Message.arg1.
     */
    public static final int SCAN_ERROR_GENERAL = 0;     // Other unknown error
    public static final int SCAN_ERROR_WIFI_DISCONNECTED = 1;
    public static final int SCAN_ERROR_SCANNER_BUSY = 2;
    public static final int SCAN_ERROR_NON_INIT_PARAMS = 3;
    public static final int SCAN_ERROR_FAIL_TO_INIT_PARAMS = 4;
    public static final int SCAN_ERROR_FAIL_TO_CONNECT_HOST = 5;
    
    public static final boolean SYS_WIFI_CONNECTED = true;
    public static final boolean SYS_WIFI_DISCONNECT = false;

    public static final int MAC_ADDR_LENGTH = 6;

    /**
     * Each row is {extension, MIME type}, matched by exact comparison against a lowercased
     * extension; the first hit wins. Every row is a video type.
     */
    private static final String MIME_MapTable[][] = {
            // { postfix, MIME-TYPE }
            { "rm", "video/rm" }, { "rmvb", "video/rmvb" },
            { "wmv", "video/wmv" }, { "mkv", "video/mkv" },
            { "mod", "video/mod" }, { "vob", "video/vob" },
            { "m4u", "video/vnd.mpegurl" }, { "m4v", "video/x-m4v" },
            { "mov", "video/quicktime" }, { "mp4", "video/mp4" },
            { "mpe", "video/mpeg" }, { "mpeg", "video/mpeg" },
            { "mpg", "video/mpeg" }, { "mpg4", "video/mp4" },
            { "3gp", "video/3GPP" }, { "3gpp", "video/3GPP" },
            { "asf", "video/x-ms-asf" }, { "asx", "video/x-ms-asf" },
            { "avi", "video/x-msvideo" },

    };

    /**
     * transfer integer to long.
     * 
     * @param iVal
     *            integer value.
     * @return the long value of input parameter.
     */
    public static long int2long(int iVal) {
        // Masks off the sign bit, then restores bit 31 as a plain long bit, which gives the
        // unsigned value: -1 becomes 4294967295 (0xFFFFFFFF).
        long lVal = (0x7fffffff & iVal);
        if (iVal < 0) {
            lVal = (lVal | 0x80000000L);
        }
        return lVal;
    }

    /**
     * transfer IP integer to IP format string.
     * 
     * @param nwIp
     *            IP in Network Byte Order
     * @return the format of IP string match like follow:"nnn.nnn.nnn.nnn"
     */
    public static String ipTransfer(int nwIp) {
        String strIP = null;
        if (0 != nwIp) {
            if (nwIp < 0) {
                nwIp += 0x100000000L;
            }
            strIP = String.format("%d.%d.%d.%d", nwIp & 0xff, nwIp >> 8 & 0xff,
                    nwIp >> 16 & 0xff, nwIp >> 24 & 0xff);
        }
        return strIP;
    }

    /**
     * Transfer the string format of IP to the Host Byte Order digital.
     * 
     * @param ipString
     *            IP in string format
     * @return IP in Host Byte Order integer(Host Byte Order)
     * @throws IllegalArgumentException
     */
    public static int stringIpToInt(String ipString)
            throws IllegalArgumentException {

        int ret = 0;

        // Null or empty input throws IllegalArgumentException. So does a part count other than
        // four, or a part that is not numeric.
        if ((null == ipString) || ipString.isEmpty()) {
            throw new IllegalArgumentException("Empty IP string");
        }
        String[] subIP = ipString.split("\\.");
        if ((null == subIP) || (4 != subIP.length)) {
            throw new IllegalArgumentException("Error format IP String");
        }
        try {
            ret |= Integer.valueOf(subIP[0]);
            ret |= (Integer.valueOf(subIP[1])) << 8;
            ret |= (Integer.valueOf(subIP[2])) << 16;
            ret |= (Integer.valueOf(subIP[3])) << 24;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Error format IP String");
        }
        
        return ret;
    }

    /**
     * Transfer the string format of IP to the Host Byte Order digital. If the IP
     * format is error, return 0. Return value is long type.
     * 
     * @param ipString
     * @return
     */
    public static long stringIpToLong(String ipString) {

        long longIp = 0;
        try {
            int nwoIp = stringIpToInt(ipString);
            longIp = int2long(Integer.reverseBytes(nwoIp));
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Error format IP:" + ipString);
        }

        return longIp;
    }

    /**
     * Transfer the string format of IP to InetAddress object.
     * 
     * @param ipString
     *            the String object with IP format.
     * @return the instance of InetAddress with normal IP or null with error IP
     *         format.
     */
    public static InetAddress stringIpToInetAddress(String ipString) {
        InetAddress addr = null;
        try {
            // getByName is the static method inherited from InetAddress. If it throws
            // UnknownHostException, the error is logged and null is returned.
            addr = Inet4Address.getByName(ipString);
        } catch (UnknownHostException e) {
            Log.e(TAG, "IP:" + ipString + ", UnknownHostException e:" + e);
        }
        return addr;
    }
    
    /**
     * Null input returns null.
     */
    public static byte[] stringMacToBytes(String macString) {
        byte[] macBytes = null;
        if (macString != null) {
            macBytes = new byte[MAC_ADDR_LENGTH];
            for (int i = 0; i < MAC_ADDR_LENGTH; i++) {
                // Reads two hex digits per byte at offsets 0, 3, 6 and so on up to 15, so the
                // separator characters at positions 2, 5 and so on are skipped whatever they are.
                // "00:1a:2b:3c:4d:5e" works. A string shorter than 17 characters throws
                // StringIndexOutOfBoundsException, and a non-hex pair throws
                // NumberFormatException.
                macBytes[i] = (byte)Integer.parseInt(macString.substring(i * 3, i * 3 + 2), 16);
            }
        }

        return macBytes;
    }

    // MAC Address - binary type to platform type
    public static String macTransfer(byte[] macAddr) {

        String macString = null;
        if ((macAddr != null) && (macAddr.length == MAC_ADDR_LENGTH)) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < macAddr.length; i++) {
                String prefix = "";
                // Pads a byte whose high nibble is zero, because toHexString drops leading zeros:
                // 0x0A becomes "0a", not "a". An array that is not exactly six bytes long returns
                // null.
                if ((macAddr[i] & 0xFF & 0xF0) == 0) {
                    prefix = "0";
                }
                strBuilder.append(prefix).append(
                        Integer.toHexString(macAddr[i] & 0xFF).toLowerCase());
                if (i < macAddr.length - 1) {
                    strBuilder.append(":");
                }
            }
            macString = strBuilder.toString();
        }

        return macString;
    }

    /**
     * Inputs use the low-byte-first form of ipTransfer. They are reversed so that masking and
     * counting work on numeric network-order values. The result is null when no address is left.
     */
    public static String[] getIpScope(int hostIp, int gateway, int netmask) {
        int nwoHostIp = Integer.reverseBytes(hostIp);
        int nwoGateway = Integer.reverseBytes(gateway);
        int nwoNetmask = Integer.reverseBytes(netmask);
        String[] hostScope = null;
        int networkIp = nwoHostIp & nwoNetmask;
        int maxHostNum = ~nwoNetmask - 1;
        int validHostNum = maxHostNum - 1 /* local host */- 1; /* gateway */

        Log.d(TAG,
                "HostIP:" + ipTransfer(hostIp) + " gateway:"
                        + ipTransfer(gateway) + " netmask:"
                        + ipTransfer(netmask));

        if (validHostNum <= 0) {
            Log.e(TAG, "No valide IP left in the sub-net [localhost:"
                    + ipTransfer(hostIp) + " gateway:" + ipTransfer(gateway)
                    + " netmask:" + ipTransfer(netmask) + "]");
        } else {
            hostScope = new String[validHostNum];
            
            int count = 0;
            // Host number 0, the network address, is never produced. The count guard keeps writes
            // inside the array when the gateway lies outside the subnet and so is not skipped; in
            // that case the last candidate is dropped.
            for (int hostNo = 1; hostNo <= maxHostNum; hostNo++) {
                int tmp_ip = networkIp | hostNo;
                if ((tmp_ip != nwoHostIp) && ((tmp_ip != nwoGateway))) {
                    if (count < validHostNum) {
                        hostScope[count ++] = ipTransfer(Integer.reverseBytes(tmp_ip));
                    }
                }
            }
        }

        return hostScope;
    }

    public static String[] getDefaultIpScope() {
        String[] hostScope = new String[254];
        for (int i = 0; i < hostScope.length; i++) {
            hostScope[i] = "192.168.1." + (i + 1);
        }

        return hostScope;
    }

    /**
     * 
     * @param postfix
     * @return top-level media type of the MIME type, or null if unknown
     */
    public static String getTypeByPostFix(String postfix) {
        // postfix must be non-null. Matching ignores case through toLowerCase, so "MP4" finds
        // "video/mp4" and returns "video".
        String extension = postfix.toLowerCase();
        for (int i = 0; i < MIME_MapTable.length; i++) {
            if (extension.equals(MIME_MapTable[i][0])) {
                return MIME_MapTable[i][1].substring(0, MIME_MapTable[i][1].indexOf("/"));
            }
        }
        return null;
    }

    public static String getMimeTypeByPostFix(String postfix) {
        String extension = postfix.toLowerCase();
        for (int i = 0; i < MIME_MapTable.length; i++) {
            if (extension.equals(MIME_MapTable[i][0])) {
                return MIME_MapTable[i][1];
            }
        }
        return null;
    }

    /**
     * Only the text after the last dot is used, so "a.b.mkv" gives "video/mkv". No dot, an unknown
     * extension, or an empty one after a trailing dot gives null.
     */
    public static String getMimeTypeByFileName(String fileName) {
        String mimeType;
        int position = fileName.lastIndexOf('.');
        if (position != -1) {
            String postFix = fileName.substring(position + 1);
            mimeType = getMimeTypeByPostFix(postFix);
        } else {
            mimeType = null;
        }
        return mimeType;
    }

    public static int getTypeId(String postfix) {
        int type = UNKNOW;

        String mType = getTypeByPostFix(postfix);
        if (mType != null) {
            // The table holds only video types, so this returns MOVIE for a listed extension and
            // UNKNOW for anything else.
            if (mType.equals("video")) {
                type = MOVIE;
            }
        }
        return type;
    }

    public static int getTypeIdByFileName(String fileName) {
        int type = UNKNOW;
        int position = fileName.lastIndexOf('.');
        if (position != -1) {
            String postFix = fileName.substring(position + 1);
            type = getTypeId(postFix);
        }

        return type;
    }

    /**
     * Reads the wifi.interface system property and falls back to "wlan0" when it is unset or
     * empty.
     */
    public static String getWlanIface() {
        String sWlanIface = SystemProperties.get("wifi.interface", "wlan0");
        if (TextUtils.isEmpty(sWlanIface)) {
            sWlanIface = "wlan0";
        }
        return sWlanIface;
    }
    
    
    /**
     * A null NetworkInfo counts as disconnected.
     */
    public static boolean getSysWifiState(NetworkInfo networkInfo) {
        boolean state = false;
        if (networkInfo == null) {
            Log.e(TAG, "getSysWifiState networkInfo is null");
        } else {
            state = networkInfo.isConnected();
            Log.d(TAG, "getSysWifiState wifi state:" + state);
        }

        return state;
    }

    /**
     * Queries the TYPE_WIFI network info. A missing ConnectivityManager also gives false.
     */
    public static boolean isWifiConnected(Context context) {
        boolean isWifiConnected = false;
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            Log.e(TAG, "ConnectivityManager is null");
        } else {
            NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            isWifiConnected = getSysWifiState(networkInfo);
        }
        
        return isWifiConnected;
    }
    
    /**
     * handler is dereferenced directly here, so it must be non-null.
     */
    public static void sendSimpleMessage(Handler handler, int what) {
        Message msg = handler.obtainMessage(what);
        handler.sendMessage(msg);
    }
    
    /**
     * what identifies the message, and errCode travels in arg1, normally as one of the SCAN_ERROR
     * codes. A null handler is logged and the send is skipped.
     */
    public static void sendScanFailedMessage(Handler handler, int what, int errCode) {
        if (null == handler) {
            Log.e(TAG, "handler is null, unable to send message.");
            return;
        }
        Message msg = handler.obtainMessage(what);
        msg.arg1 = errCode;
        handler.sendMessage(msg);
    }
    
    /**
     * Same as the overload above, but arg1 is derived from the exception message.
     */
    public static void sendScanFailedMessage(Handler handler, 
            int what, HwShareScannerException e) {
        if (null == handler) {
            Log.e(TAG, "handler is null, unable to send message.");
            return;
        }
        Message msg = handler.obtainMessage(what);
        msg.arg1 = getErrorCodeFromScanException(e);
        handler.sendMessage(msg);
    }
    
    /**
     * e must be non-null. Its message is matched by exact equality with the
     * HwShareScannerException constants; a null, empty or other message gives SCAN_ERROR_GENERAL.
     * This mapping never yields FAIL_TO_INIT_PARAMS or FAIL_TO_CONNECT_HOST.
     */
    public static int getErrorCodeFromScanException(HwShareScannerException e) {
        int errCode = SCAN_ERROR_GENERAL;
        String errMessage = e.getMessage();
        
        if (!TextUtils.isEmpty(errMessage)) {
            if (errMessage.equals(HwShareScannerException.MESSAGE_WIFI_DISCONNECTED)) {
                errCode = SCAN_ERROR_WIFI_DISCONNECTED;
            } else if (errMessage.equals(HwShareScannerException.MESSAGE_SCANNER_BUSY)) {
                errCode = SCAN_ERROR_SCANNER_BUSY;
            } else if (errMessage.equals(HwShareScannerException.MESSAGE_NON_INIT_PARAMS)) {
                errCode = SCAN_ERROR_NON_INIT_PARAMS;
            }
        }
        
        return errCode;
    }

    /**
     * Uses reflection to write !bDismiss into the private boolean field mShowing. The field is
     * looked up on the class two levels above the dialog's runtime class, so the dialog must be a
     * subclass of a subclass of the class that declares it. Any failure, such as no such field at
     * that level, is caught and its stack trace printed, and the field is left unchanged.
     */
    public static void showingDialog(DialogInterface dialog, boolean bDismiss) {
        try {
        Field field = null;
        Class<?> superclass1 = null;
        Class<?> superclass2 = null;
        
        Log.d(TAG, "dialog.getClass():" + dialog.getClass().getSimpleName());
        superclass1 = dialog.getClass();
        if (superclass1 != null) {
            superclass1 = superclass1.getSuperclass();
        }
        if (superclass1 != null) {
            superclass2 = superclass1.getSuperclass();
        }
        if (superclass2 != null) {
            field = superclass2.getDeclaredField("mShowing");
            field.setAccessible(true);
            field.set(dialog, !bDismiss);
        }
    } catch (Exception e) {
        e.printStackTrace();
    }
    }
    
    /**
     * Percent-encodes only '@', so "user@domain" becomes "user%40domain". Null passes through.
     */
    public static String plainText2JcifsText(String plainText) {
        return (null == plainText) ? null : plainText.replaceAll("@", "%40");
    }

    public static String debugStrWithoutPwd(String authStr, String pwd) {
        return (null == authStr) ? null : (TextUtils.isEmpty(pwd) ? authStr : authStr.replace(pwd, "******"));
    }
}
