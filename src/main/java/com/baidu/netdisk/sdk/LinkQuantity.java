/*
 * Maps single or multiple selection to the amount_type value sent with list requests: ONE 1, MULTI
 * 2.
 */
package com.baidu.netdisk.sdk;

/**
 * 选取数量, 单选或是多选
 */
public enum LinkQuantity {
    /**
     * 单选
     */
    ONE(1),

    /**
     * 多选
     */
    MULTI(2);

    private final int value;

    private LinkQuantity(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
