/*
 * Negative upload error codes: missing local file, no space, file too large.
 */
package com.baidu.netdisk.sdk;

public interface UploadErrorNo {
    /**
     * 本地文件不存在
     */
    int LOCAL_FILE_NOT_EXIST  = -513;

    /**
     * 空间不足
     */
    int SPACE_FULL  = -514;
    
    /**
     * 文件过大
     */
    int FILE_IS_TOO_LARGE = -515;
}
