/*
 * Maps netdisk categories to the numbers 1 to 7 that requests send in file_category lists. For
 * example, VIDEO and DOCUMENT go out as [1,4].
 */
package com.baidu.netdisk.sdk;

/**
 * 文件分类, 取值为网盘的分类编号
 */
public enum FileCategory {
    /**
     * 视频
     */
    VIDEO(1),

    /**
     * 音频
     */
    AUDIO(2),

    /**
     * 图片
     */
    IMAGE(3),

    /**
     * 文档
     */
    DOCUMENT(4),

    /**
     * 应用
     */
    APPLICATION(5),

    /**
     * 其他
     */
    OTHER(6),

    /**
     * 种子
     */
    BT(7);

    private final int value;

    private FileCategory(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
