package com.rallavex.can.config;

import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Web 配置：注册拦截器，用户上下文拦截器排除登录、自检、监控接口与静态资源路径。
 */
@Configuration
public class WebConfig implements WebMvcConfigurer {

    private static final String[] EXCLUDE_PATHS = {
            "/",
            "/login",
            "/api/login/**",
            "/api/self-check/**",
            "/api/v1/monitor/**",
            "/css/**",
            "/js/**",
            "/images/**",
            "/static/**",
            "/webjars/**",
            "/favicon.ico"
    };

    private final UserContextInterceptor userContextInterceptor;
    private final MonitorApiInterceptor monitorApiInterceptor;

    public WebConfig(UserContextInterceptor userContextInterceptor, MonitorApiInterceptor monitorApiInterceptor) {
        this.userContextInterceptor = userContextInterceptor;
        this.monitorApiInterceptor = monitorApiInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Registered first, so its preHandle runs before the user-context interceptor on any path
        // both would match.
        registry.addInterceptor(monitorApiInterceptor).addPathPatterns("/api/v1/monitor/**");
        registry.addInterceptor(userContextInterceptor)
                .addPathPatterns("/**")
                .excludePathPatterns(EXCLUDE_PATHS);
    }
}
