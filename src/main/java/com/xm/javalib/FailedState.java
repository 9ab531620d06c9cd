/*
 * Failure reasons passed to the scan, UDP and provisioning callbacks, each carrying a message
 * string. setMessage replaces the message on the shared constant, so every later user of that
 * constant sees the change.
 */
package com.xm.javalib;

public enum FailedState {

    /**
     * 蓝牙没有开启
     */
    BLUETOOTH_IS_DISABLED("蓝牙没有开启"),
    /**
     * 扫描蓝牙失败
     */
    START_DISCOVERY_FAILED("扫描蓝牙失败"),

    CAN_NOT_FIND_DEVICE("扫描失败"),

    BLUETOOTH_CONNECT_TIMEOUT("4"),

    BLUETOOTH_IS_DISCONNECTED("设备未链接"),

    BLUETOOTH_WRITE_DATA_FAILED("写入数据失败"),

    BLUETOOTH_SEND_DATA_FAILED("发送数据失败"),

    CONFIG_FAILED("2"),

    RECEIVE_MESSAGE_ERR("收广播失败"),

    IS_RUNNING("1");

    String message;

    public String getMessage() {
        return this.message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    FailedState(String message) {
        this.message = message;
    }

}
