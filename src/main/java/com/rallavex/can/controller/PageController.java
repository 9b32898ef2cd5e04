/*
 * Maps browser paths to server-rendered view names and fills each model with a page title and an
 * active menu key. The alert configuration, recovery audit, middleware monitoring, template and
 * log pages are gated by monitoringFeaturesEnabled and redirect to the dashboard when it is false.
 * The recovery confirmation page verifies event, exp and sig through AlertRecoveryLinkService and
 * exposes the outcome and the raw parameters to the view. Both dependencies may be null through
 * the no-argument constructor, and each place that uses one checks for null first.
 */
package com.rallavex.can.controller;

import com.rallavex.can.service.AlertRecoveryLinkService;
import com.rallavex.can.service.ConfigService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class PageController {

    private final ConfigService configService;
    private final AlertRecoveryLinkService recoveryLinkService;

    /**
     * Builds the controller with no services. Gated pages then stay reachable, because the gate
     * treats a missing ConfigService as enabled, and every recovery link is reported invalid.
     */
    public PageController() {
        this(null, null);
    }

    @Autowired
    public PageController(ConfigService configService, AlertRecoveryLinkService recoveryLinkService) {
        this.configService = configService;
        this.recoveryLinkService = recoveryLinkService;
    }

    @GetMapping("/")
    public String index() {
        // The root path only redirects, which makes the login view the entry page.
        return "redirect:/login";
    }
    
    @GetMapping("/login")
    public String login() {
        return "login";
    }

    @GetMapping("/dashboard")
    public String dashboard(Model model) {
        model.addAttribute("title", "首页");
        model.addAttribute("activeMenu", "dashboard");
        return "dashboard";
    }
    
    @GetMapping("/settings")
    public String settings(Model model) {
        model.addAttribute("title", "设置");
        model.addAttribute("activeMenu", "settings");
        return "settings";
    }

    @GetMapping("/alert-channels")
    public String alertChannels(Model model) {
        // The gate is checked before any model attribute is set, so a disabled request gets only
        // the redirect.
        if (!monitoringFeaturesEnabled()) {
            return "redirect:/dashboard";
        }
        model.addAttribute("title", "告警配置");
        model.addAttribute("activeMenu", "alertChannels");
        return "alert_channels";
    }

    @GetMapping("/alerts/recovery-audit")
    public String recoveryAudit(Model model) {
        if (!monitoringFeaturesEnabled()) {
            return "redirect:/dashboard";
        }
        model.addAttribute("title", "恢复审计");
        model.addAttribute("activeMenu", "recoveryAudit");
        return "alert_recovery_audit";
    }

    @GetMapping("/middleware-monitor")
    public String middlewareMonitor(Model model) {
        if (!monitoringFeaturesEnabled()) {
            return "redirect:/dashboard";
        }
        model.addAttribute("title", "中间件监控");
        model.addAttribute("activeMenu", "middlewareMonitor");
        return "middleware_monitor";
    }

    @GetMapping("/middleware-monitor/builtin-templates/new")
    public String builtinMonitorTemplateForm(Model model) {
        if (!monitoringFeaturesEnabled()) {
            return "redirect:/dashboard";
        }
        model.addAttribute("title", "内置监控模板定义");
        model.addAttribute("activeMenu", "middlewareMonitor");
        return "builtin_monitor_template_form";
    }

    @GetMapping("/middleware-monitor/builtin-templates/{id}/edit")
    public String editBuiltinMonitorTemplateForm(Model model) {
        if (!monitoringFeaturesEnabled()) {
            return "redirect:/dashboard";
        }
        model.addAttribute("title", "内置监控模板定义");
        model.addAttribute("activeMenu", "middlewareMonitor");
        return "builtin_monitor_template_form";
    }
    
    @GetMapping("/logs")
    public String logs(Model model) {
        if (!monitoringFeaturesEnabled()) {
            return "redirect:/dashboard";
        }
        model.addAttribute("title", "日志查看");
        model.addAttribute("activeMenu", "logs");
        return "log_viewer";
    }

    @GetMapping("/alerts/recovery")
    public String recoveryConfirm(@RequestParam(value = "event", required = false) String event,
                                  @RequestParam(value = "exp", required = false) String exp,
                                  @RequestParam(value = "sig", required = false) String sig,
                                  Model model) {
        // A missing link service yields an invalid result with a reason rather than a skipped
        // check, so the page renders the same attributes either way.
        AlertRecoveryLinkService.VerifyResult result = recoveryLinkService == null
                ? AlertRecoveryLinkService.VerifyResult.invalid("链接服务不可用")
                : recoveryLinkService.verify(event, exp, sig);
        model.addAttribute("title", "告警恢复确认");
        // The outcome is split into three separate attributes. The raw parameters follow unchanged
        // and are null when absent, since all three are optional.
        model.addAttribute("linkValid", result.valid());
        model.addAttribute("linkExpired", result.expired());
        model.addAttribute("linkReason", result.reason());
        model.addAttribute("eventParam", event);
        model.addAttribute("expParam", exp);
        model.addAttribute("sigParam", sig);
        return "alert_recovery_confirm";
    }

    private boolean monitoringFeaturesEnabled() {
        // A null ConfigService counts as enabled, so gated pages open when no configuration is
        // injected; otherwise the configured flag decides.
        return configService == null || configService.isMonitoringFeaturesEnabled();
    }
}
