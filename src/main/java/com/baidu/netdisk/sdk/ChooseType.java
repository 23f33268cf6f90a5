/*
 * Maps what the user may pick to the number sent as choose_type: files 1, folders 2, either 3.
 */
package com.baidu.netdisk.sdk;

/**
 * 选取类型, 选取文件或是文件夹
 */
public enum ChooseType {
    /**
     * 选取文件
     */
    FILE_CHOOSE(1),

    /**
     * 选取文件夹
     */
    DIR_CHOOSE(2),

    /**
     * 文件和文件夹均可选取
     */
    MULTI_CHOOSE(3);

    private final int value;

    private ChooseType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
