// Replacement for the maker's library org.station.core (not available here): written from this project's calls.
package org.station.core.log;

import java.util.Date;

import org.springframework.core.MethodParameter;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.support.WebDataBinderFactory;
import org.springframework.web.context.request.NativeWebRequest;
import org.springframework.web.method.support.HandlerMethodArgumentResolver;
import org.springframework.web.method.support.ModelAndViewContainer;
import org.station.core.auth.AppUserInfo;
import org.station.core.auth.CurrentProject;
import org.station.core.auth.CurrentUser;

/**
 * Fills a controller's "@Operation UserOperation" argument with the operation, the project and
 * the acting account.
 */
@Component
public class OperationArgumentResolver implements HandlerMethodArgumentResolver {

    @Override
    public boolean supportsParameter(MethodParameter parameter) {
        return parameter.hasParameterAnnotation(Operation.class) && UserOperation.class.equals(parameter.getParameterType());
    }

    @Override
    public Object resolveArgument(MethodParameter parameter, ModelAndViewContainer mavContainer,
                                  NativeWebRequest webRequest, WebDataBinderFactory binderFactory) {
        Operation operation = parameter.getParameterAnnotation(Operation.class);
        UserOperation userOperation = new UserOperation();
        userOperation.setOperation(operation.operate());
        userOperation.setOperateTarget(operation.target());
        userOperation.setProjectId(CurrentProject.projectId());
        userOperation.setActedAt(new Date());
        AppUserInfo user = CurrentUser.getAccount();
        if (user != null) {
            userOperation.setActor(user.getRealName());
            userOperation.setActorId(user.getId());
        }
        return userOperation;
    }
}
