// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.security;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.stereotype.Component;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;
import org.station.core.cache.CacheService;
import org.station.core.config.BasicConfig;
import org.station.core.tool.utils.JsonUtil;

/**
 * Sign-in stand-in: resolves the request's token (header "Authorization: Bearer &lt;token&gt;")
 * to the account kept in Redis, refuses requests without one (401), and, when
 * BasicConfig.enableActionAccessControl is on, refuses an ActionAccessControl action that the
 * account's roles don't grant (403; system administrators pass).
 */
@Component
@RequiredArgsConstructor
public class TokenInterceptor implements HandlerInterceptor {
    private final CacheService cacheService;
    private final BasicConfig basicConfig;
    private final ObjectProvider<IActionService> actionService;

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String token = StringUtils.removeStart(request.getHeader("Authorization"), "Bearer ");
        String key = StringUtils.isBlank(token) ? null : AppUserInfo.cacheKeyOf(token.trim());
        String json = key == null ? null : cacheService.get(key);
        CurrentUser.set(JsonUtil.parseObject(json, AppUserInfo.class));
        String userId = CurrentUser.getUserIdNonNull();
        // the session lasts SESSION_SECONDS after its last request
        cacheService.set(key, json, AppUserInfo.SESSION_SECONDS);

        if (handler instanceof HandlerMethod method && Boolean.TRUE.equals(basicConfig.getEnableActionAccessControl())
                && !CurrentUser.isSysAccount()) {
            ActionAccessControl acc = method.getMethodAnnotation(ActionAccessControl.class);
            if (acc != null) {
                Integer projectId = CurrentProject.projectId();
                IActionService checker = actionService.getObject();
                boolean granted = projectId != null
                        ? checker.checkByActionAndProject(projectId, userId, acc.value())
                        : checker.checkByAction(userId, acc.value());
                if (!granted) {
                    throw new CurrentUser.ForbiddenException("无权限: " + acc.name());
                }
            }
        }
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler, Exception ex) {
        CurrentUser.set(null);
    }
}
