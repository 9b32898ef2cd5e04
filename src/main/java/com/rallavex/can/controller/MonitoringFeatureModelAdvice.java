/*
 * Adds a monitoringFeaturesEnabled model attribute to every controller's views, true only when a
 * ConfigService is injected and reports the features enabled.
 */
package com.rallavex.can.controller;

import com.rallavex.can.service.ConfigService;

import org.springframework.web.bind.annotation.ControllerAdvice;
import org.springframework.web.bind.annotation.ModelAttribute;

@ControllerAdvice
public class MonitoringFeatureModelAdvice {

    private final ConfigService configService;

    public MonitoringFeatureModelAdvice(ConfigService configService) {
        this.configService = configService;
    }

    @ModelAttribute("monitoringFeaturesEnabled")
    public boolean monitoringFeaturesEnabled() {
        return configService != null && configService.isMonitoringFeaturesEnabled();
    }
}
