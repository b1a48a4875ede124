// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import jakarta.servlet.http.HttpServletRequest;

import java.util.Arrays;
import java.util.Date;
import java.util.Objects;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MultipartFile;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentUser;
import org.station.core.log.event.ApiLogEvent;
import org.station.core.log.event.UserOperationEvent;
import org.station.core.security.RequestHelper;
import org.station.core.tool.utils.JsonUtil;

/**
 * Publishes a UserOperationEvent after a controller call with an Operation argument returned
 * normally, and an ApiLogEvent after every call of an ApiLog method.
 */
@Aspect
@Component
@RequiredArgsConstructor
public class LogAspect {
    private final ApplicationEventPublisher publisher;

    @Around("execution(* *(.., @org.station.core.log.Operation (*), ..))")
    public Object userOperation(ProceedingJoinPoint point) throws Throwable {
        Object result = point.proceed();
        Arrays.stream(point.getArgs())
                .filter(UserOperation.class::isInstance)
                .forEach(o -> publisher.publishEvent(new UserOperationEvent(this, (UserOperation) o)));
        return result;
    }

    @Around("@annotation(apiLog)")
    public Object apiLog(ProceedingJoinPoint point, ApiLog apiLog) throws Throwable {
        long start = System.currentTimeMillis();
        LogApi log = new LogApi();
        log.setTitle(apiLog.value());
        log.setMethodName(point.getSignature().getDeclaringTypeName() + "." + point.getSignature().getName());
        log.setParams(StringUtils.left(params(point.getArgs()), 4000));
        HttpServletRequest request = RequestHelper.request();
        if (request != null) {
            log.setRequestUri(request.getRequestURI());
            log.setMethod(request.getMethod());
            log.setRemoteIp(request.getRemoteAddr());
            log.setUserAgent(StringUtils.left(request.getHeader("User-Agent"), 500));
        }
        try {
            return point.proceed();
        } catch (Throwable e) {
            log.setError(StringUtils.left(e.getMessage(), 500));
            throw e;
        } finally {
            AppUserInfo user = CurrentUser.getAccount();
            log.setCreateUser(user == null ? null : user.getId());
            log.setCreateTime(new Date());
            log.setTime(System.currentTimeMillis() - start);
            publisher.publishEvent(new ApiLogEvent(this, log));
        }
    }

    /**
     * The call's arguments as JSON; passwords are not logged.
     */
    private static String params(Object[] args) {
        Object[] loggable = Arrays.stream(args)
                .filter(Objects::nonNull)
                .filter(o -> !(o instanceof MultipartFile) && !(o instanceof jakarta.servlet.ServletRequest)
                        && !(o instanceof jakarta.servlet.ServletResponse))
                .toArray();
        try {
            return JsonUtil.toJson(loggable).replaceAll("\"(password|captchaValue|smsCode)\":\"[^\"]*\"", "\"$1\":\"***\"");
        } catch (IllegalArgumentException e) {
            return Arrays.toString(loggable);
        }
    }
}
