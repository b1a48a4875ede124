/*
 * Lists task states, each with a fixed integer code that index() returns; the codes do not follow
 * declaration order, so failed is 0 and succeed is 10.
 */
package com.syrotro.station.elink.model;

public enum TaskStatus {

    created(1), // 初始化状态
    waiting(5), // 等待分配决策

    process(2), // 处理中
    paused(3), // 暂停操作
    canceled(4), // 取消操作

    succeed(10), // 任务成功

    failed(0);  // 任务失败

    private final int index;

    TaskStatus(int index) {
        this.index = index;
    }

    public int index() {
        return this.index;
    }

}
