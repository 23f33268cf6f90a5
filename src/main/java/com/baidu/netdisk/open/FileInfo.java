/*
 * Carries one file's path, direct link and task state across processes as a Parcelable.
 * writeToParcel writes the two strings and then the int in the same order that CREATOR reads them
 * back, so the two must change together or every later field shifts.
 */
package com.baidu.netdisk.open;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 网盘客户端回传的文件信息
 */
public class FileInfo implements Parcelable {

    /**
     * 文件路径
     */
    public String mPath;

    /**
     * 文件直链
     */
    public String mDlink;

    /**
     * 任务状态, 取值见 {@link com.baidu.netdisk.sdk.State}
     */
    public int mState;

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel source) {
            FileInfo info = new FileInfo();
            info.mPath = source.readString();
            info.mDlink = source.readString();
            info.mState = source.readInt();
            return info;
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero means none of the three fields is a file descriptor needing special marshalling.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mDlink);
        dest.writeInt(mState);
    }
}
