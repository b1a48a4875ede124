// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.tool.api;

import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.MissingRequestHeaderException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.station.core.auth.CurrentUser;
import org.station.core.exception.CodedException;

/**
 * Answers every failure with the envelope R: 401 without a valid token, 403 without the right,
 * otherwise HTTP 200 with code 500 (or the CodedException's code) and the message.
 */
@Slf4j
@RestControllerAdvice
public class GlobalExceptionHandler {

    @ExceptionHandler(CurrentUser.UnauthorizedException.class)
    public ResponseEntity<R<Void>> unauthorized(CurrentUser.UnauthorizedException e) {
        return ResponseEntity.status(HttpStatus.UNAUTHORIZED).body(new R<>(ResultCode.UN_AUTHORIZED.getCode(), e.getMessage()));
    }

    @ExceptionHandler(CurrentUser.ForbiddenException.class)
    public ResponseEntity<R<Void>> forbidden(CurrentUser.ForbiddenException e) {
        return ResponseEntity.status(HttpStatus.FORBIDDEN).body(new R<>(ResultCode.FORBIDDEN.getCode(), e.getMessage()));
    }

    @ExceptionHandler(CodedException.class)
    public R<Void> coded(CodedException e) {
        log.warn("业务异常 {}: {}", e.getCode(), e.getMessage());
        int code = e.getCode() != null && e.getCode().matches("\\d{1,9}") ? Integer.parseInt(e.getCode()) : ResultCode.FAILURE.getCode();
        return new R<>(code, e.getMessage());
    }

    @ExceptionHandler({IllegalArgumentException.class, IllegalStateException.class, NullPointerException.class,
        MissingServletRequestParameterException.class, MissingRequestHeaderException.class})
    public R<Void> failed(Exception e) {
        log.warn("请求失败: {}", e.getMessage());
        return R.FAILED(e.getMessage());
    }

    @ExceptionHandler(Exception.class)
    public R<Void> error(Exception e) {
        log.error("请求异常", e);
        return R.FAILED(e.getMessage());
    }
}
