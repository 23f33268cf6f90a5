/*
 * Integer task state codes from pending through finished. The values are not contiguous, so
 * compare against these constants, not by range.
 */
package com.baidu.netdisk.sdk;

public interface State {
    /**
     * 任务待执行
     */
    int PENDING         = 100;
    
    /**
     * 任务执行中
     */
    int RUNNING         = 104;
    
    /**
     * 任务暂停中
     */
    int PAUSE           = 105;
    
    /**
     * 任务失败
     */
    int FAILED          = 106;
    
    /**
     * 任务等待WiFi状态
     */
    int WAITING_WIFI    = 11;
    
    /**
     * 任务已删除
     */
    int TASK_DELETE     = 10;
    
    /**
     * 任务成功完成
     */
    int FINISHED        = 110;
}
