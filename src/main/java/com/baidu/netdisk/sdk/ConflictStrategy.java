/*
 * Maps upload name-clash handling to the number sent as conflict_strategy: overwrite 1, rename 2,
 * skip 3.
 */
package com.baidu.netdisk.sdk;

/**
 * 上传时文件重名的处理策略
 */
public enum ConflictStrategy {
    /**
     * 覆盖
     */
    OVERWRITE(1),

    /**
     * 重命名
     */
    RENAME(2),

    /**
     * 跳过
     */
    SKIP(3);

    private final int value;

    private ConflictStrategy(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
