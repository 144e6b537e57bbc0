/*
 * Error codes, each pairing a numeric code with a description; the only entry carries code 200010.
 */
package com.tapsdk.tapad.constants;

public enum ErrorCodeEnum {
    CONTAINER_NULL(200010, "广告容器为空");

    private final int code;
    private final String desc;

    ErrorCodeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
