/*
 * A process-wide singleton that sweeps a list of IP addresses against a list of ports and records
 * the hosts it finds. setScanParams or setScanParamsBySys must run first, then scan() starts
 * twenty threads sharing one runnable and blocks until they are joined. nextScanEntry hands out
 * one (IP, port, timeout) entry per call under the instance lock, in the order chosen by
 * mDefaultScanMethod, and returns null once every pair has been handed out. Completion and
 * discoveries reach the caller's Handler as messages, and the save methods merge hosts into the
 * ConnectHost table, keyed by MAC and the current Wi-Fi BSSID.
 */
package com.huawei.hwshare.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.huawei.hwshare.model.DbAssistant;
import com.huawei.hwshare.model.ScanEntry;
import com.huawei.hwshare.model.ScanResult;
import com.huawei.hwshare.model.Shares;
import com.huawei.hwshare.utils.HwShareScannerException;
import com.huawei.hwshare.utils.ShareUtils;

import java.util.Arrays;

/**
 * <br>类描述:扫描功能类，负责扫描启动，扫描结果回调，保存扫描结果等
 */
public class Scanner {
    /**
     * Connect timeout for the first mScanSpeedAlterThreshold entries; later entries get the
     * shorter HIGH value.
     */
    private static final int LOW_SCAN_SOCKET_CONNECT_TIMEOUT = 2000;
    private static final int HIGH_SCAN_SOCKET_CONNECT_TIMEOUT = 1000;
    public static final int EVENT_SCAN_FINISH = 1000;
    public static final int EVENT_SCAN_FAILED = 1001;
    public static final int EVENT_NEW_SHARED_HOST = 1002;
    // 扫描方式一:先IP后端口扫描
    public static final int SCAN_METHOD_PORT1IP2 = 1;
    // 扫描方式二:跳步搜索扫描
    public static final int SCAN_METHOD_SALTATORY = 2;
    // 扫描方式三:中心发散扫描
    public static final int SCAN_METHOD_DIFFUSE = 3;
    public static final int PORT_MICROSOFT_DS = 445;
    public static final int PORT_NETBIOS_SSN = 139;
    /**
     * Upper bound passed to each Thread.join in scan(), so it applies per worker, not to the whole
     * scan.
     */
    private static final long MAX_SCANNING_TIMEOUT = 600000L;
    private static final String TAG = "HwShare/Scanner";
    private static final int THREADS_NUM = 20;
    private static Scanner sInstance = null;
    /**
     * Number of entries handed out before getTimeoutForScanEntry switches to the shorter timeout.
     */
    private static int mScanSpeedAlterThreshold = 50;
    /**
     * Stride between IP indices in the saltatory order.
     */
    private static final int SCAN_STEP = 98;
	/**
	 * Static saltatory state, reset only when mScannedNumber is 0, so it is shared by every call
	 * of one scan.
	 */
	private static int factor = 1;
	private static int baseIpIndex = 0;
	//发散扫描时用到的全局变量
	//某次和下次IP下标的间隔距离
	private static int nextDistance = 1;
	//-1：向低地址扫描，1：向高地址扫描，每次交替方向并使nextDistance累加1
	private static int diffuse = -1; 
    private Handler mCallbackHandler;
    private Context mContext;
    private WifiInfo mCurWifiInfo;
    /**
     * Addresses to probe; locateStartIndexByMyIP expects them in ascending numeric order.
     */
    private String[] mIPs;
    private int mCurrentIpIndex;
    private int mCurrentPortIndex;
    private int[] mPorts;
    // 记录当前已取出的扫描条目数
    private int mScannedNumber;
    /**
     * One slot per worker, refilled with new Thread objects on every scan().
     */
    private Thread[] mScanThreads; 
    private ScanThreadRunnable mScanRunnable;
    private int mScanId;
    private String mCurMyIP;
    // 标识是否设置扫描ID
    private boolean mIsSetScanId;
    /**
     * Only assigned in the constructor, so the diffuse order is the one nextScanEntry uses.
     */
    private int mDefaultScanMethod;
    private boolean mIsParamsInit;
    // 标识当前是否处于扫描状态
    private boolean mIsScanning;
    // 标识当前扫描结果
    private ScanResult mScanResult;
    private Scanner() {
        // 构造不完全，需要先调用setScanParams
        mIPs = null;
        mPorts = null;
        mScanThreads = new Thread[THREADS_NUM];
        mScanRunnable = null;
        mCurMyIP = null;
        // 标识是否设置扫描ID
        mIsSetScanId = false;
        mDefaultScanMethod = SCAN_METHOD_DIFFUSE;
        mIsParamsInit = false; 
        mIsScanning= false;
        Log.d(TAG, "Scanner default");
    }

    /**
     * Lazy creation under the class lock, so concurrent first callers get the same instance.
     */
    public static synchronized Scanner getInstance() {
        if (null == sInstance) {
            sInstance = new Scanner();
        }
        return sInstance;
    }
    
    /**
     * Rejects new parameters while a scan runs, copies both arrays so later edits by the caller do
     * not change the sweep, and resets the cursor and result holder; a null array is stored as
     * null.
     */
    public synchronized void setScanParams(Context context,
                                           Handler callbackHandler,
                                           String[] aIPArray,
                                           int[] aPortArray,
                                           String myIP,
                                           WifiInfo wifiInfo) 
                                           throws HwShareScannerException {
        if (mIsScanning) {
            throw new HwShareScannerException(HwShareScannerException.MESSAGE_SCANNER_BUSY);
        }
        mIPs = (null != aIPArray ? Arrays.copyOf(aIPArray, aIPArray.length) : null);
        mPorts = null != aPortArray ? Arrays.copyOf(aPortArray, aPortArray.length) : null;
        mScannedNumber = 0;
        setmCurrentIpIndex(0);
        setmCurrentPortIndex(0);
        mScanResult = new ScanResult(mPorts);
        mCurMyIP = myIP;
        mCurWifiInfo = wifiInfo;
        mContext = context;
        mCallbackHandler = callbackHandler;
        mIsParamsInit = true;
    }
    /**
     * 根据系统返回的结果设置扫描参数 
     * @return true: success;  false: failed
     */
    public boolean setScanParamsBySys(Context context, Handler callbackHandler) throws HwShareScannerException {
        WifiManager wifiManager = null;
        DhcpInfo dhcpInfo = null;
        String myIP = null;
        String[] ipRange = null;
        // Two ports per IP, so each address yields a 139 entry and then a 445 entry.
        int[] portArray = {PORT_NETBIOS_SSN, PORT_MICROSOFT_DS};
        wifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        if (null != wifiManager) {
            dhcpInfo = wifiManager.getDhcpInfo();
            if (null != dhcpInfo) {
                myIP = ShareUtils.ipTransfer(dhcpInfo.ipAddress);
                // The candidate range comes from ShareUtils, using this device's address, the
                // gateway and the netmask.
                ipRange = ShareUtils.getIpScope(dhcpInfo.ipAddress, dhcpInfo.gateway, dhcpInfo.netmask);
            }
            // Stored even when the check below fails, so a failed call still replaces
            // mCurWifiInfo.
            mCurWifiInfo = wifiManager.getConnectionInfo();
        } 
        // 如果mCurWifiInfo为null, 则表示并没有连接Wifi, 此时无法获取自己的IP,也不支持共享服务
        // 所以必须获取好
        if (null == ipRange || null == myIP || null == mCurWifiInfo) {
            Log.e(TAG, "get scan IP scope from system failed, myIP:" + myIP + ", mCurWifiInfo:" + mCurWifiInfo);
            return false;
        }
        // Can still throw if a scan is in progress.
        setScanParams(context, callbackHandler, ipRange, portArray, myIP, mCurWifiInfo);
        return true;
    }
    private synchronized void setmCurrentIpIndex(int newIndex) {
        mCurrentIpIndex = newIndex;
    }
    
    private synchronized void setmCurrentPortIndex(int newIndex) {
        mCurrentPortIndex = newIndex;
    }
    
    public synchronized boolean isScannerBusy() {
        return mIsScanning;
    }
    /**
     * Synchronized so that concurrent callers never get the same index pair; an unknown method
     * yields null, the same value that marks the end of the sweep.
     */
    public synchronized ScanEntry nextScanEntry() {
        ScanEntry entry = null;
        switch(mDefaultScanMethod) {
            case SCAN_METHOD_PORT1IP2:
                entry = portFirstIpSecond();
                break;
            case SCAN_METHOD_DIFFUSE:
                entry = diffuseSelectOrder();
                break;
            case SCAN_METHOD_SALTATORY:
                entry = saltatorySelectOrder();
                break;
            default:
                Log.e(TAG, "unspport scan method");
                break;
        }
        return entry;
    }
    /**
     * The count is read before it is incremented, so with a threshold of 50 the entries handed out
     * at counts 0 to 49 get 2000 and all later entries get 1000.
     */
    private int getTimeoutForScanEntry() {
        return (mScannedNumber < mScanSpeedAlterThreshold) ?
                LOW_SCAN_SOCKET_CONNECT_TIMEOUT : HIGH_SCAN_SOCKET_CONNECT_TIMEOUT;
    }
    /**
     * Checked before indexing the arrays; when it is true the caller gets null for this call, but
     * the cursor is still advanced.
     */
    private boolean IsInvalidScanIndex() {
        return mCurrentIpIndex < 0 || mCurrentIpIndex >= mIPs.length || mCurrentPortIndex < 0 || mCurrentPortIndex > mPorts.length;
    }
    /**
     * Walks every IP for the first port, then every IP for the next port: with 3 IPs and 2 ports
     * the order is (0,0) (1,0) (2,0) (0,1) (1,1) (2,1).
     */
    private ScanEntry portFirstIpSecond() {
        ScanEntry retScanEntry = null;
        // The port index reaches mPorts.length only after the last IP of the last port, which ends
        // the sweep.
        if (mCurrentPortIndex >= mPorts.length) {
            Log.w(TAG, "Scan to [" + mCurrentIpIndex + ", " + mCurrentPortIndex + "] beyond MAX limit [" 
                     + mIPs.length + ", " + mPorts.length + "], scanning stopped");
            return null;
        }
        if (IsInvalidScanIndex()) {
            Log.w(TAG, "scan IP index " + mCurrentIpIndex + " exceed IP array range[0, " + mIPs.length
                       + "], or scan port index " + mCurrentPortIndex + " exceed Ports array range[0, "
                       + mPorts.length + "] scanning stopped");
        } else {
            retScanEntry = new ScanEntry(mIPs[mCurrentIpIndex], mPorts[mCurrentPortIndex], getTimeoutForScanEntry());
        }
        // The port index moves on only when the IP index wraps: with 3 IPs, (ip + 1) / 3 is 1 only
        // at ip 2, and the modulo then resets ip to 0.
        setmCurrentPortIndex(mCurrentPortIndex + (mCurrentIpIndex + 1) / mIPs.length);
        setmCurrentIpIndex((mCurrentIpIndex + 1) % mIPs.length);
        
        mScannedNumber += 1;
        return retScanEntry;
    }
    /**
     * 跳步扫描：每个IP的端口扫完后，下一个IP下标为baseIpIndex + factor * SCAN_STEP，
     * 超出IP数组范围时baseIpIndex加1并从新的基准下标重新跳步
     * */
    private ScanEntry saltatorySelectOrder() {
        // Ends once every IP and port pair has been counted, whatever order was used.
        if (mScannedNumber >= mIPs.length * mPorts.length) {
            Log.w(TAG, "Already scan " + mScannedNumber + " entries, come to MAX limit:"
                                 + mIPs.length * mPorts.length + " scanning stopped");
            return null;
        }
        //mScannedNumber为0时，初始化需要初始化的变量，不在构造函数里初始化，防止重复调用此函数时重新初始化
        if (0 == mScannedNumber) {
            factor = 1;
            baseIpIndex = 0;
        }
        ScanEntry retScanEntry = null;
        //此处要用恒等式 0<=mCurrentIpIndex<mIPs.length 来避免数组越界
        if (IsInvalidScanIndex()) {
            Log.w(TAG, "scan IP index " + mCurrentIpIndex +  " exceed IP array range[0, " 
                       + mIPs.length + "], or scan port index " + mCurrentPortIndex + " exceed Ports array range[0, "
                       + mPorts.length + "] scanning stopped");
        } else {
            retScanEntry = new ScanEntry(mIPs[mCurrentIpIndex], mPorts[mCurrentPortIndex], getTimeoutForScanEntry());
        }
        // All ports of one IP are handed out before the IP index moves.
        if (mCurrentPortIndex < mPorts.length - 1) {
            setmCurrentPortIndex(mCurrentPortIndex + 1);
        } else {
            setmCurrentPortIndex(0);
            // With 254 IPs the order is 0, 98, 196; then 0 + 3*98 = 294 is out of range, so the
            // base becomes 1 and the walk continues with 1, 99, 197, then 2, and so on.
            int index = baseIpIndex + factor * SCAN_STEP;
            if (index >= mIPs.length) {
                setmCurrentIpIndex(baseIpIndex + 1);
                baseIpIndex++;
                factor = 1;
            } else {
                factor++;
                setmCurrentIpIndex(index);
            }
        }
        mScannedNumber += 1;
        return retScanEntry;
    }
    /**
     * 以自身ip地址为中心，向两侧交替扩散扫描
     * 
     */
    private ScanEntry diffuseSelectOrder() {
        if (mScannedNumber >= mIPs.length * mPorts.length) {
            Log.w(TAG, "SUPER Already scan " + mScannedNumber + " entries, come to MAX limit:"
                                 + mIPs.length * mPorts.length + " scanning stopped");
            return null;
        }
        // 只第一次进入扫描时，才更新起始IP下标
        if (0 == mScannedNumber) {              
            // Starts at or near this device's own address, and resets the static step state left
            // over from an earlier scan.
            setmCurrentIpIndex(locateStartIndexByMyIP());
            nextDistance = 1;
			diffuse = -1;
        }
        ScanEntry retScanEntry = null;
        /** 扫描之前的检查工作，检查IP和端口下标是否在数组合法范围内 */
        if (IsInvalidScanIndex()) {
            Log.w(TAG, "scan IP index " + mCurrentIpIndex +  " exceed IP array range[0, " + mIPs.length 
                       + "], or scan port index " + mCurrentPortIndex + " exceed Ports array range["
                       + 0 + ", " + mPorts.length + "] scanning stopped");
        } else {
            retScanEntry = new ScanEntry(mIPs[mCurrentIpIndex], mPorts[mCurrentPortIndex], getTimeoutForScanEntry());
        }
        // The IP moves only after the last port of the current IP.
        if (mCurrentPortIndex < mPorts.length - 1) {
            setmCurrentPortIndex(mCurrentPortIndex + 1);
        } else {
            setmCurrentPortIndex(0);
            // Alternates sides with a growing distance: from 5 at distance 1 going down gives 4;
            // the direction then flips and the distance becomes 2, giving 6.
            int nextIndex = mCurrentIpIndex + diffuse * nextDistance;
            // 小于0或者不小于mIPs.length时改为单向扫描，因为nextIndex作为数组下标使用
            if (nextIndex < 0) {
                // A zero distance switches to one-way stepping, handled by the last branch on
                // later calls.
                nextDistance = 0;
				diffuse = 1;
                nextIndex = mCurrentIpIndex + 1;
            } else if (nextIndex >= mIPs.length) {
                nextDistance = 0;
				diffuse = -1;
                nextIndex = mCurrentIpIndex - 1;
            } else if (0 != nextDistance) { // 扫描已正常进入
                diffuse *= -1;
                nextDistance++;
            } else {
				// One-way mode moves one slot in the direction set when the edge was hit; the
				// total-count check stops the walk before it leaves the array for good.
				nextIndex = mCurrentIpIndex + 1 * diffuse;
			}
            setmCurrentIpIndex(nextIndex);
        }
       mScannedNumber += 1;
       return retScanEntry;
    }
    /**
     * 
     * 使用二分法查找自己ip的下标作为后面点面扩散查找时的初始值
     * 
     */
    private int locateStartIndexByMyIP() {
        //查找自己ip的下标作为mCurrentIpIndex的初始值
        //计算好IPS数组中间位置，计算出的结果只是个近似值
        int start = 0;
        int end = mIPs.length - 1;
        int middle = 0;
        long myIpLong = ShareUtils.stringIpToLong(mCurMyIP);
        while (start <= end) {
            middle = (start + end) / 2;
            if (myIpLong == ShareUtils.stringIpToLong(mIPs[middle])) {
                break;
            } else if (myIpLong < ShareUtils.stringIpToLong(mIPs[middle])) {
                end = middle - 1;
            } else {
                start = middle + 1;
            }
        }
        return middle;
    }
    /**
     * 
     * <br>功能简述:获取当前扫描结果
     * 
     * @return 扫描结果
     */
    public ScanResult getCurrentScanResult() {
        return mScanResult;
    }

    /**
     * The result holder rides in obj. arg1 carries the scan id only after scan(int), and the flag
     * is cleared so a later plain scan() does not reuse the id.
     */
    public void notifyScanFinish() {
        Log.d(TAG, "notifyScanFinish");
        if (null == mCallbackHandler) {
            Log.w(TAG, "No callback handler");
            return;
        } 
        Message msg = mCallbackHandler.obtainMessage(EVENT_SCAN_FINISH);
        msg.obj = mScanResult;
        if (mIsSetScanId) {
            msg.arg1 = mScanId;
            mIsSetScanId = false;          
        }
        mCallbackHandler.sendMessage(msg);
    }
    /**
     * Sends a bare event with no payload; the receiver has to read results elsewhere, for example
     * through getCurrentScanResult.
     */
    public void notifyNewSharedHostFound() {
        Log.d(TAG, "notifyNewSharedHostFound");
        if (null == mCallbackHandler) {
            Log.w(TAG, "No callback handler");
            return;
        } 
        Message msg = mCallbackHandler.obtainMessage(EVENT_NEW_SHARED_HOST);
        mCallbackHandler.sendMessage(msg);
    }
  
    /**
     * Repeats scan()'s checks so that the id is not recorded when the scanner is uninitialised or
     * busy.
     */
    public void scan(int scanId) throws HwShareScannerException {
        if (false == mIsParamsInit) {
            throw new HwShareScannerException(HwShareScannerException.MESSAGE_NON_INIT_PARAMS);
        }
        if (mIsScanning) {
            throw new HwShareScannerException(HwShareScannerException.MESSAGE_SCANNER_BUSY);
        }
        mIsSetScanId = true;
        mScanId = scanId;
        scan();
    }
    /**
     * Blocks the calling thread until every worker has been joined or has timed out, then always
     * posts EVENT_SCAN_FINISH.
     */
    public void scan() throws HwShareScannerException {
        if (false == mIsParamsInit) {
            throw new HwShareScannerException(HwShareScannerException.MESSAGE_NON_INIT_PARAMS);
        }
        if (mIsScanning) {
            throw new HwShareScannerException(HwShareScannerException.MESSAGE_SCANNER_BUSY);
        }
        if (!ShareUtils.isWifiConnected(mContext)) {
            throw new HwShareScannerException(HwShareScannerException.MESSAGE_WIFI_DISCONNECTED);
        }
        // Resets the indices and the count so that a second scan with the same parameters starts
        // over.
        setmCurrentIpIndex(0);
        setmCurrentPortIndex(0);
        mScannedNumber = 0;
        mIsScanning = true;
        // Marks every stored host of the current network as not visible, so that only hosts saved
        // again during this scan end up visible (update and insert both set visible to 1).
        updateHostsVisbleByBssid(mContext, mCurWifiInfo.getBSSID(), 0);
        // A single runnable is shared by all twenty threads and receives this scanner.
        mScanRunnable = new ScanThreadRunnable(this);
        for (int i = 0; i < THREADS_NUM; i ++) {
            mScanThreads[i] = new Thread(mScanRunnable);
            mScanThreads[i].start();
        }
        try { 
            for (int i = 0; i < THREADS_NUM; i++) {  
                Log.d(TAG, "Thread:" + mScanThreads[i] + "will be joined");
                // Each join waits on its own, so in the worst case the total wait is twenty times
                // MAX_SCANNING_TIMEOUT.
                mScanThreads[i].join(MAX_SCANNING_TIMEOUT);  
                Log.d(TAG, "Thread:" + mScanThreads[i] + "has joined");
            }
        } catch (InterruptedException e) {
            // An interrupt skips joining the remaining threads, but the finally block still clears
            // the busy flag and sends the finish message.
            Log.e(TAG, "thread is interrupted");
        } finally {
            mIsScanning = false;
            notifyScanFinish();
        }
        Log.d(TAG, "All scan tracations finished");    
    }
    /**
     * Batch version of saveScanResultForOne: it hides the network's hosts, then updates or inserts
     * each result.
     */
    public void saveScanResult() {
        ScanEntry[] scanEntryArray = null;
        if (null != mScanResult) {
            scanEntryArray = mScanResult.getRstArray();
        }
        Log.d(TAG, "scan result num:" + (null == scanEntryArray ? 0 : scanEntryArray.length));
        if (null == mScanResult || null == scanEntryArray || 0 == scanEntryArray.length) {
            Log.w(TAG, "No scan result to save");
            return;
        }
        if (null == mContext) {
            Log.e(TAG, "context is null, stop to save scan result");
            return;
        }
        String scanMac = null;
        String dbMac = null;
        Cursor cursor = null;
        Uri insertUri = null;
        updateHostsVisbleByBssid(mContext, mCurWifiInfo.getBSSID(), 0);
        for (int i = 0; i < scanEntryArray.length; i++) {
            cursor = getCursorByScanEntry(scanEntryArray[i]);
            scanMac = scanEntryArray[i].getmMac();
            // Column 5 of the projection is compared with the scanned MAC; an entry without a MAC
            // never matches and is inserted.
            dbMac = ((null != cursor) ? (cursor.getString(5)) : null);
            if (null != cursor && null != scanMac && null != dbMac && scanMac.equals(dbMac)) {
                Log.d(TAG, "host:" + scanEntryArray[i].getmIP() + " is already in DB, update status");
                updateSavedHostStatus(scanEntryArray[i], cursor);
            } else {
                Log.d(TAG, "host:" + scanEntryArray[i].getmIP() + " is not in DB, insert it");
                insertUri = insertNewShareHost(scanEntryArray[i]);
                if (null == insertUri) {
                    Log.e(TAG, "try to insert host info failed, IP:" + scanEntryArray[i].getmIP());
                }
            }
            // The cursor is closed on every iteration, including after an update.
            if (null != cursor) {
                cursor.close();
            }
        }
    }
    /**
     *    保存单条扫描结果：数据库中已有相同mac和bssid的主机时更新其状态，否则插入新主机
     */
    public synchronized void saveScanResultForOne(ScanEntry scanEntry) {
        if(null == scanEntry) {
            Log.w(TAG, "scan result rstEntry is null");
            return;
        }
        if (null == mContext) {
            Log.e(TAG, "context is null, stop to save rstEntry");
            return;
        }
        String scanMac = null;
        String dbMac = null;
        Cursor cursor = null;
        Uri insertUri = null;
        // Unlike saveScanResult, this does not reset visibility first; it only adds or refreshes
        // this one host.
        cursor = getCursorByScanEntry(scanEntry);
        scanMac = scanEntry.getmMac();
        dbMac = ((null != cursor) ? (cursor.getString(5)) : null);
        if (null != cursor && null != scanMac && null != dbMac && scanMac.equals(dbMac)) {
            Log.d(TAG, "host:" + scanEntry.getmIP() + " is already in DB, update status");
            updateSavedHostStatus(scanEntry, cursor);
        } else {                         
            Log.d(TAG, "host:" + scanEntry.getmIP() + " is not in DB, insert it");
            insertUri = insertNewShareHost(scanEntry);
            if (null == insertUri) {
                Log.e(TAG, "try to insert host info failed, IP:" + scanEntry.getmIP());
            }
        }
        if (null != cursor) {
            cursor.close();
        }
    }
    /**
     * Returns a cursor already on the first row whose mac and bssid match, or null when the entry
     * has no MAC or nothing matches; the caller must close a non-null cursor.
     */
    private Cursor getCursorByScanEntry(ScanEntry entry) {
        String whereClause = null;
        String orderBy = null;
        String[] selectionArgs = null;
        Cursor cursor = null;
        if (null == entry || null == entry.getmMac()) {
            return null;
        }
        
        whereClause = "mac =? AND bssid =?";
        selectionArgs = new String[] {entry.getmMac(), mCurWifiInfo.getBSSID()};
        Log.d(TAG, "scan entry mac:" + entry.getmMac() + ", bssid:" + mCurWifiInfo.getBSSID());
        cursor = DbAssistant.query(mContext, mContext.getContentResolver(),
                         Shares.ConnectHost.CONTENT_URI, Shares.ConnectHost.PROJECTION_ALL,															
                         whereClause, selectionArgs, orderBy);
        if (null != cursor) {
            try {
                Log.d(TAG, "curor count:" + cursor.getCount());
                // moveToNext positions the cursor on the first row, which the callers read with
                // getString and getInt without moving it.
                if (0 == cursor.getCount() || !cursor.moveToNext()) {
                    cursor.close();
                    cursor = null;
                }
            } catch(Exception e) {
                e.printStackTrace();
            }
        }        
        return cursor;
    }
    /**
     * Sets visible on every ConnectHost row of the given BSSID and returns whatever
     * DbAssistant.update reports.
     */
    public int updateHostsVisbleByBssid(Context context, String wifiBssid, int visible) { 
        ContentValues contentValues = new ContentValues(1);
        contentValues.put("visible", visible);
        String where = "bssid = ?";
        String[] whereArgs = new String[] {wifiBssid};
        return DbAssistant.update(context, context.getContentResolver(),
                      Shares.ConnectHost.CONTENT_URI, contentValues, where, whereArgs);
    }
    /**
     * Reads the row id from column 0 and the stored state from column 10, refreshes the IP and
     * port, and marks the row visible.
     */
    private void updateSavedHostStatus(ScanEntry entry, Cursor cursor) {
        ContentValues value = new ContentValues(4);
        int id = cursor.getInt(0);
        value.put("ip", entry.getmIP());
        value.put("port", entry.getmPort());
        int state = cursor.getInt(10);
        // 状态为1的主机改为状态3，其余状态保持不变
        if (state == 1) {       
            state = 3;
        }
        value.put("state", state);
        value.put("visible", 1);
        // The update targets the single row by its id URI, so no selection is passed.
        Uri uri = ContentUris.withAppendedId(Shares.ConnectHost.CONTENT_URI, id);
        Log.d(TAG, "will update uri:" + uri);
        DbAssistant.update(mContext, mContext.getContentResolver(),
                           uri, value, null, null);
    }
    private Uri insertNewShareHost(ScanEntry entry) {
        if(null == entry) {
            return null;
        }
        ContentValues value = new ContentValues();
        // A new host's alias starts out as its host name; both are left unset when no name was
        // resolved.
        if (null != entry.getmHostName()) {
            value.put("host_name", entry.getmHostName());
            value.put("alias_name", entry.getmHostName());
        }
        value.put("ip", entry.getmIP());
        value.put("port", entry.getmPort());
        if (null != entry.getmMac()) {
            value.put("mac", entry.getmMac());
        }
        value.put("enable_anonymous", 1);
        // New hosts start with state 2, anonymous access enabled, and the SSID and BSSID of the
        // current connection.
        value.put("state", 2);
        value.put("ssid", mCurWifiInfo.getSSID());
        value.put("bssid", mCurWifiInfo.getBSSID());
        value.put("visible", 1);
        Uri insertUri = DbAssistant.insert(mContext, mContext.getContentResolver(),
                                Shares.ConnectHost.CONTENT_URI, value);
        return insertUri;
    }
    /**
     * Has an effect only after scan() has created a runnable; the stopping itself is left to that
     * runnable.
     */
    public void stopCurScan() {
        Log.d(TAG, "stopCurScan mScanRunnable:" + mScanRunnable);
        if (null != mScanRunnable) {
        	mScanRunnable.stopScanThread();
        }
    }

    private void onDestroy() {
        stopCurScan();
    }
    /**
     * Stops any running scan and drops the singleton, so the next getInstance builds a fresh,
     * uninitialised scanner.
     */
    public synchronized static void destroy() {
        Log.d(TAG, "Scanner destroy");
        if (null != sInstance ) {
            sInstance.onDestroy();
            sInstance = null;
        }
    }
}
