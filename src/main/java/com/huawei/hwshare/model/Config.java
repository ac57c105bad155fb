package com.huawei.hwshare.model;

/**
 * All configurable parameters
 */
public final class Config {
    /*
     * define constant for sort types
     */
    public static final int SORT_BY_DEFAULT = 1;
    /**
     * SORT_FILE_NAME shares the value 1 with SORT_BY_DEFAULT, so the default sort is by name.
     */
    public static final int SORT_FILE_TYPE = 0;
    public static final int SORT_FILE_NAME = 1;
    public static final int SORT_FILE_SIZE = 2;
    public static final int SORT_FILE_DATA = 3;
}
