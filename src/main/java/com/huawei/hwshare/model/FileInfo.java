package com.huawei.hwshare.model;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.huawei.hwshare.utils.ShareUtils;

import java.io.File;
import java.text.Collator;
import java.util.Locale;

/**
 * For save video or picture data
 */
public class FileInfo implements Comparable<FileInfo> {
    /**
     * Sub counts past this limit are shown as "1000+" by getSubFileInfo.
     */
    private static final int MAX_FILES_NUMBER_TO_SHOW = 1000;
    private static final int MAX_DIRS_NUMBER_TO_SHOW = 1000;

    private String mFilePath;
    private String mFileName;

    private int mSubVideoNum = 0; // the number of sub video files
    private int mSubDirNum = 0; // the number of directories

    private boolean mIsBeyondMaxFilesNum = false;
    private boolean mIsBeyondMaxDirsNum = false;

    private long mSize;
    private long mLastModified;

    private boolean mIsFile = false; // whether the file info is a file or a directory


    /**
     * Sort order and type are static, so they apply to every FileInfo comparison at once and are
     * not safe to change mid-sort.
     */
    private static boolean isAsc = true;
    private static int sortType = Config.SORT_BY_DEFAULT;
    // ShareUtils.DIRECTORY, MOVIE or UNKNOW
    private int mFileType;

    /*
     * Store share dir information.
     * If the dir is only a normal dir, this item is null.
     */
    private ShareDirInfo mShareDirInfo;

    /*
     * Sign this item is a share dir or not.
     */
    private boolean mIsShareDir = false;

    /**
     * Creates a new empty object
     */
    private FileInfo() {
        fillToEmpty();
    }

    /**
     * Constructor
     * @param filePath path of specified file
     */
    public FileInfo(String filePath) {
        // Rejects both null and "", since new File("") would give an empty name.
        if (TextUtils.isEmpty(filePath)) {
            throw new IllegalArgumentException("The file path must be not null,please check!");
        }
        mFilePath = filePath;
        File file = new File(filePath);
        mFileName = file.getName();
        mIsFile = file.isFile();
        // If the file does not exist, return 0
        if (mIsFile) {
            mSize = file.length();
        } else {
            mSize = 0;
        }
        mLastModified = file.lastModified();

        // Only sets a type for directories (DIRECTORY) or files without an extension (UNKNOW);
        // files with an extension keep type 0 from this constructor.
        initFileTypeAndPostfix();
    }

    /**
     * Constructor
     * @param file file to load
     * @param fileType type of the file
     */
    public FileInfo(File file, int fileType) {
        if (file == null) {
            fillToEmpty();
        } else {
            mFilePath = file.getAbsolutePath();
            mFileName = file.getName();
            mIsFile = file.isFile();
            // Set before initFileTypeAndPostfix, which overrides it with DIRECTORY for directories
            // and UNKNOW for files without an extension.
            mFileType = fileType;
            if (mIsFile) {
                mSize = file.length();
            } else {
                mSize = 0;
            }
            mLastModified = file.lastModified();
            initFileTypeAndPostfix();
        }
    }

    /**
     * Create FileInfo by share dir info.
     * @param c database cursor.
     * @return a FileInfo object with share dir data.
     */
    public static FileInfo createFileInfoByShareDir(Context context, Cursor c) {
        // A null cursor gives null, not an empty object.
        if (c == null) {
            return null;
        } else {
            FileInfo object = new FileInfo();
            object.mIsShareDir = true;
            object.mShareDirInfo = ShareDirInfo.from(context, c);
            // The share path serves as both path and display name, and the type stays UNKNOW from
            // fillToEmpty.
            object.mFilePath = object.mShareDirInfo.getmSharePath();
            object.mFileName = object.mFilePath;
            return object;
        }

    }

    /**
     * Initialize mFileType for directories and files without extension.
     */
    private void initFileTypeAndPostfix() {
        // Example: "a.mp4" gives 1, "readme" gives -1.
        int pos = mFileName.lastIndexOf('.');

        if (!mIsFile) {
            mFileType = ShareUtils.DIRECTORY;
        } else if (pos == -1) {
            mFileType = ShareUtils.UNKNOW;
        }
    }

    /**
     * Resets all fields to defaults
     */
    private void fillToEmpty() {
        mFilePath = "";
        mFileName = "";
        mSize = 0;

        mSubVideoNum = 0;
        mSubDirNum = 0;

        mLastModified = 0;

        mIsFile = false;
        mFileType = ShareUtils.UNKNOW;
    }

    public String getFileName() {
        return this.mFileName;
    }

    public ShareDirInfo getShareDirInfo() {
        if (mIsShareDir) {
            return mShareDirInfo;
        } else {
            return null;
        }
    }

    public static boolean isAsc() {
        return isAsc;
    }

    public static void setAsc(boolean isAsc) {
        FileInfo.isAsc = isAsc;
    }

    public static int getSortType() {
        return sortType;
    }

    public static void setSortType(int sortType) {
        FileInfo.sortType = sortType;
    }

    public boolean isMovie() {
        return mFileType == ShareUtils.MOVIE;
    }

    public boolean isDirectory() {
        return mFileType == ShareUtils.DIRECTORY;
    }

    public boolean isShareDir() {
        return mIsShareDir;
    }

    public long getFileSize() {
        return mSize;
    }

    public long getmLastModified() {
        return mLastModified;
    }

    /**
     * Gives "videos:dirs", e.g. "12:3" or "1000+:3", counted from the folder now; null for files.
     */
    public String getSubFileInfo() {
        File[] subFiles = mIsFile ? null : new File(mFilePath).listFiles();
        mSubVideoNum = 0;
        mSubDirNum = 0;
        for (File subFile : (subFiles == null) ? new File[0] : subFiles) {
            if (subFile.isDirectory()) {
                mSubDirNum++;
            } else if (ShareUtils.getTypeIdByFileName(subFile.getName()) == ShareUtils.MOVIE) {
                mSubVideoNum++;
            }
        }
        mIsBeyondMaxFilesNum = mSubVideoNum > MAX_FILES_NUMBER_TO_SHOW;
        mIsBeyondMaxDirsNum = mSubDirNum > MAX_DIRS_NUMBER_TO_SHOW;
        return mIsFile ? null :
                (mIsBeyondMaxFilesNum ? "1000+" : mSubVideoNum + "") + ":" +
                (mIsBeyondMaxDirsNum ? "1000+" : mSubDirNum + "");
    }

    public int compareTo(FileInfo another) {
        int flag = 0;

        // In ascending order directories come before files.
        if (!another.mIsFile) {
            if (!this.mIsFile) {
                String lFileName = this.mFileName.toLowerCase();
                String rFileName = another.mFileName.toLowerCase();
                if (sortType == Config.SORT_FILE_NAME) { // sort by name
                    flag = Collator.getInstance(Locale.CHINA).compare(lFileName,
                            rFileName);
                } else if (sortType == Config.SORT_FILE_DATA) { // sort by modified data
                    if (mLastModified == another.mLastModified) {
                        flag = 0;
                    } else if (mLastModified > another.mLastModified) {
                        flag = 1;
                    } else {
                        flag = -1;
                    }
                } else if (sortType == Config.SORT_FILE_SIZE) {
                    // Directories have no size, so size sort falls back to the name.
                    flag = Collator.getInstance(Locale.CHINA).compare(lFileName,
                            rFileName);
                } else if (sortType == Config.SORT_FILE_TYPE) {
                    if (mFileType == another.mFileType) {
                        flag = 0;
                    } else if (mFileType > another.mFileType) {
                        flag = 1;
                    } else {
                        flag = -1;
                    }
                }
                // Ties fall back to the lowercased name so the order stays stable between equal
                // keys.
                if (flag == 0) {
                    flag = Collator.getInstance(Locale.CHINA).compare(lFileName,
                            rFileName);
                }

                if (!isAsc) {
                    flag = -flag;
                }
                return flag;
            }
            if (isAsc) {
                return 1;
            }
            return -1;
        } else if (!this.mIsFile) {
            if (isAsc) {
                return -1;
            }
            return 1;
        }

        // files
        if (sortType == Config.SORT_FILE_NAME) { // sort by name
            // Unlike the directory branch, file names compare without lowercasing.
            flag = (Collator.getInstance(Locale.CHINA).compare(mFileName,
                    another.mFileName));
        } else if (sortType == Config.SORT_FILE_SIZE) {
            if (mSize == another.mSize) {
                flag = 0;
            } else if (mSize > another.mSize) {
                flag = 1;
            } else {
                flag = -1;
            }
        } else if (sortType == Config.SORT_FILE_TYPE) { // sort by file type
            if (mFileType == another.mFileType) {
                flag = 0;
            } else if (mFileType > another.mFileType) {
                flag = 1;
            } else {
                flag = -1;
            }
            // same type: compare by extension
            if (flag == 0) {
                String aPostfix = "";
                String bPostfix = "";
                if (mFileName.toLowerCase().contains(".")) {
                    // Example: "Clip.MP4" gives "mp4"; a name with no dot gives "", which sorts
                    // first.
                    aPostfix = mFileName.toLowerCase().substring(mFileName.toLowerCase().lastIndexOf(".") + 1);
                }
                if (another.mFileName.toLowerCase().contains(".")) {
                    bPostfix = another.mFileName.toLowerCase().substring(another.mFileName.toLowerCase().lastIndexOf(".") + 1);
                }
                flag = aPostfix.compareTo(bPostfix);
            }
        } else { // sort by date
            if (mLastModified == another.mLastModified) {
                flag = 0;
            } else if (mLastModified > another.mLastModified) {
                flag = 1;
            } else {
                flag = -1;
            }
        }
        if (flag == 0) {
            flag = Collator.getInstance(Locale.CHINA).compare(mFileName,
                    another.mFileName);
        }

        if (!isAsc) {
            flag = -flag;
        }
        return flag;
    }

    @Override
    public boolean equals(Object fileInfo) {
        if (fileInfo != null) {
            if (fileInfo == this) {
                return true;
            } else if (fileInfo instanceof FileInfo) {
                FileInfo other = (FileInfo) fileInfo;
                String otherPath = other.getFilePath();
                return otherPath != null && otherPath.equals(mFilePath);
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (mFilePath == null) ? 0 : mFilePath.hashCode();
    }

    @Override
    public String toString() {
        return "File Path: " + mFilePath;
    }

    public String getFilePath() {
        return mFilePath;
    }

    /**
     * Provides a File object for this File Info
     *
     * @return a File object
     */
    public File getFile() {
        return new File(mFilePath);
    }

}
