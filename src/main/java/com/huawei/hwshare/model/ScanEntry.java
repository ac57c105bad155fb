/*
 * Holds one scan target (IP and port, plus optional MAC, host name, check count and socket
 * timeout) and defines equality, hashing and ordering by port first and then by the dotted IPv4
 * address compared number by number. Only port and IP take part in equals, hashCode and compareTo,
 * so entries that differ in MAC or host name still match. Malformed IP strings make compareTo
 * throw NumberFormatException, while equals reports them as unequal.
 */
package com.huawei.hwshare.model;

import android.util.Log;

public class ScanEntry implements Comparable<ScanEntry> {
    private static final String TAG = "HwShare/ScanEntry";
    private int mId = 0;
    private String mIP;
    private int mPort;
    private String mHostName;

    private int mCheckTimes = 0;
    private int mSocketTimeout = 0;
    private String mMac;

    public ScanEntry(String ip, int port, String mac, String hostName) {
        mIP = ip;
        mPort = port;
        mMac = mac;
        mHostName = hostName;
    }

    public ScanEntry(int id, String ip, int port, int checkTimes) {
        mId = id;
        mIP = ip;
        mPort = port;
        mCheckTimes = checkTimes;
    }

    public ScanEntry(String ip, int port) {
        mIP = ip;
        mPort = port;
    }

    public ScanEntry(String ip, int port, int socketTimeout) {
        mIP = ip;
        mPort = port;
        mSocketTimeout = socketTimeout;
    }

    /**
     * Copies IP, port, MAC and host name only; id, check count and socket timeout start at 0 in
     * the copy.
     */
    public ScanEntry(ScanEntry se) {
        mIP = se.mIP;
        mPort = se.mPort;
        mMac = se.mMac;
        mHostName = se.mHostName;
    }

    public int getmId() {
        return mId;
    }

    public String getmIP() {
        return mIP;
    }

    public int getmPort() {
        return mPort;
    }

    public String getmMac() {
        return mMac;
    }

    public void setmMac(String mac) {
        mMac = mac;
    }

    public String getmHostName() {
        return mHostName;
    }

    public void setmHostName(String mHostName) {
        this.mHostName = mHostName;
    }

    public void setmCheckTimes(int mCheckTimes) {
        this.mCheckTimes = mCheckTimes;
    }

    public int getmCheckTimes() {
        return mCheckTimes;
    }

    public int getmSocketTimeout() {
        return mSocketTimeout;
    }

    public void setmSocketTimeout(int mSocketTimeout) {
        this.mSocketTimeout = mSocketTimeout;
    }

    /**
     * Compare ip address.
     * @param ip ip address to compare.
     * @return 0 if the IP addresses equal each other,
     * 1 if this IP address greater than passed,
     * -1 if this IP address less than passed.
     */
    public int compareToIP(String ip) throws NumberFormatException{
        int ret = 0;

        if (ip == null || ip.isEmpty()) {
            throw new NumberFormatException("Empty IP address");
        }

        // split takes a regex, so the dot is escaped; the length check then requires exactly four
        // parts on both sides.
        String[] myAddrs = mIP.split("\\.");
        String[] otherAddrs = ip.split("\\.");
        if (myAddrs.length != 4 || otherAddrs.length != 4) {
            throw new NumberFormatException("Wrong Ip Formate");
        }

        for (int i = 0; i < myAddrs.length; i++) {
            int myTmp = Integer.valueOf(myAddrs[i]);
            int otherTmp = Integer.valueOf(otherAddrs[i]);
            if (myTmp > otherTmp) {
                ret = 1;
                break;
            } else if (myTmp < otherTmp) {
                ret = -1;
                break;
            } else {
                ret = 0;
            }
        }
        return ret;
    }

    @Override
    public int hashCode() {
        // From the port and the IP's numbers, as equals compares them.
        int hash = mPort;
        for (String part : String.valueOf(mIP).split("\\.")) {
            try {
                hash = 31 * hash + Integer.parseInt(part);
            } catch (NumberFormatException e) {
                hash = 31 * hash;
            }
        }
        return hash;
    }

    @Override
    public boolean equals(Object se) {
        boolean isSame = false;
        if (this == se) {
            isSame = true;
        } else if (se == null) {
            isSame = false;
        } else if (getClass() != se.getClass()) {
            // An exact class match is required, so an instance of a subclass never equals a plain
            // ScanEntry.
            isSame = false;
        } else {
            ScanEntry other = (ScanEntry) se;
            try {
                if (mPort != other.mPort) {
                    isSame = false;
                } else {
                    int rst = compareToIP(other.mIP);
                    if (rst == 0) {
                        isSame = true;
                    } else {
                        isSame = false;
                    }
                }
            } catch (NumberFormatException e) {
                // A malformed IP on either side is logged and treated as unequal instead of
                // throwing.
                Log.e(TAG, "wrong format ip, e:" + e);
                isSame = false;
            }
        }
        return isSame;
    }

    @Override
    public int compareTo(ScanEntry another) throws NumberFormatException {
        int ret = 0;
        if (mPort > another.mPort) {
            ret = 1;
        } else if (mPort < another.mPort) {
            ret = -1;
        } else {
            ret = 0;
        }
        if (ret == 0) {
            ret = this.compareToIP(another.mIP);
        }
        return ret;
    }

    @Override
    public String toString() {
        return "" + mPort + ":" + mIP;
    }
}
