// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.api;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Codes of the JSON envelope R.
 */
@Getter
@RequiredArgsConstructor
public enum ResultCode {
    SUCCESS(200, "操作成功"),
    FAILURE(500, "操作失败"),
    UN_AUTHORIZED(401, "请求未授权"),
    FORBIDDEN(403, "无权限");

    private final int code;
    private final String message;
}
