/*
 * Before each handler runs, works out a username and tenant id for the request and stores them in
 * UserContextHolder, then clears them once the request completes. preHandle always returns true,
 * so no request is rejected here.
 */
package com.rallavex.can.config;

import com.rallavex.can.context.UserContextHolder;
import com.rallavex.can.service.ConfigService;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 用户上下文拦截器，负责从请求头或请求参数中解析用户身份并写入上下文。
 */
@Component
public class UserContextInterceptor implements HandlerInterceptor {

    private static final String HEADER_USERNAME = "X-User";
    private static final String HEADER_TENANT = "X-Tenant";

    private final ConfigService configService;

    public UserContextInterceptor(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) {
        String username = resolveUsername(request);
        String tenantId = resolveTenantId(request, username);
        UserContextHolder.setContext(username, tenantId);
        return true;
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response, Object handler,
                                Exception ex) {
        // afterCompletion runs for every request whose preHandle returned true, so the context set
        // in preHandle is always cleared.
        UserContextHolder.clear();
    }

    /**
     * Lookup order is the X-User header, then the X-Username header, then the username request
     * parameter, then "admin". Blank values fall through, and the result is trimmed.
     */
    private String resolveUsername(HttpServletRequest request) {
        String username = request.getHeader(HEADER_USERNAME);
        if (!StringUtils.hasText(username)) {
            username = request.getHeader("X-Username");
        }
        if (!StringUtils.hasText(username)) {
            username = request.getParameter("username");
        }
        if (!StringUtils.hasText(username)) {
            username = "admin";
        }
        return username.trim();
    }

    /**
     * The X-Tenant header wins. Otherwise the value comes from configService.getParameterValue
     * with the username. A blank result becomes null rather than "".
     */
    private String resolveTenantId(HttpServletRequest request, String username) {
        String tenantId = request.getHeader(HEADER_TENANT);
        if (!StringUtils.hasText(tenantId)) {
            tenantId = configService.getParameterValue(username);
        }
        return StringUtils.hasText(tenantId) ? tenantId.trim() : null;
    }
}
