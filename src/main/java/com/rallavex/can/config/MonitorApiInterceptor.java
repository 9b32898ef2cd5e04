/*
 * Rejects any request whose X-API-Key header does not match the key held by ConfigService. A
 * rejected request gets a 401 JSON body, and the handler chain stops there.
 */
package com.rallavex.can.config;

import com.rallavex.can.service.ConfigService;
import com.rallavex.can.util.Sha256Utils;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * Guards /api/v1/monitor/**: the request must carry the monitor API key in the X-API-Key header.
 */
@Component
public class MonitorApiInterceptor implements HandlerInterceptor {
    public static final String HEADER_API_KEY = "X-API-Key";

    private final ConfigService configService;

    public MonitorApiInterceptor(ConfigService configService) {
        this.configService = configService;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler)
            throws IOException {
        String apiKey = request.getHeader(HEADER_API_KEY);
        // The expected key is fetched from ConfigService on every request rather than kept in a
        // field; a null header is passed straight to constantTimeEquals.
        if (Sha256Utils.constantTimeEquals(apiKey, configService.getOrCreateApiKey())) {
            return true;
        }
        response.setStatus(HttpStatus.UNAUTHORIZED.value());
        response.setContentType("application/json;charset=UTF-8");
        // A missing or empty header gets a different message from a wrong key. Returning false
        // keeps the controller from running.
        String message = apiKey == null || apiKey.isEmpty() ? "缺少 API Key（请求头 X-API-Key）" : "API Key 无效";
        response.getWriter().write("{\"success\":false,\"message\":\"" + message + "\"}");
        return false;
    }
}
