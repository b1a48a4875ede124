// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.api;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * The JSON envelope of every answer: code (200 on success), msg and data.
 */
@Getter
@Setter
@NoArgsConstructor
public class R<T> {
    private int code = ResultCode.SUCCESS.getCode();
    private String msg = ResultCode.SUCCESS.getMessage();
    private T data;

    public R(T data) {
        this.data = data;
    }

    public R(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public boolean isSuccess() {
        return code == ResultCode.SUCCESS.getCode();
    }

    public static <T> R<T> DATA(T data) {
        return new R<>(data);
    }

    public static <T> R<T> data(T data) {
        return new R<>(data);
    }

    public static <T> R<T> data(T data, String msg) {
        R<T> r = new R<>(data);
        r.setMsg(msg);
        return r;
    }

    public static <T> R<T> OK() {
        return new R<>();
    }

    public static <T> R<T> OK(String msg) {
        return new R<>(ResultCode.SUCCESS.getCode(), msg);
    }

    public static <T> R<T> FAILED(String msg) {
        return new R<>(ResultCode.FAILURE.getCode(), msg);
    }
}
