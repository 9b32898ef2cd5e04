/*
 * Renders server-side pages with MockMvc in a full application context under the test profile.
 * Each check looks at the view name, model attributes and fragments of the returned HTML. The
 * guarded-page test changes the persisted monitoring flag through ConfigService and puts back the
 * earlier value in a finally block, so later tests see the setting they started with.
 */
package com.rallavex.can.controller;

import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import com.rallavex.can.dto.GlobalConfig;
import com.rallavex.can.service.ConfigService;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest
@ActiveProfiles("test")
@AutoConfigureMockMvc
class PageControllerTest {

    @Autowired
    private MockMvc mvc;

    @Autowired
    private ConfigService configService;

    /** Pages that always render: the view, its title and the menu entry it marks active. */
    @ParameterizedTest
    @CsvSource({
            "/dashboard, dashboard, 首页, dashboard",
            "/settings, settings, 设置, settings",
            "/query-stats-dashboard, query_stats_dashboard, 查询统计大盘, queryStatsDashboard",
    })
    void openPageRendersWithMenu(String url, String viewName, String title, String activeMenu) throws Exception {
        // Each open page must mark one menu entry active and load /js/app.js besides naming its
        // view and title.
        mvc.perform(get(url))
                .andExpect(status().isOk())
                .andExpect(view().name(viewName))
                .andExpect(model().attribute("activeMenu", activeMenu))
                .andExpect(content().string(containsString("<title>" + title + "</title>")))
                .andExpect(content().string(containsString("class=\"active\">")))
                .andExpect(content().string(containsString("/js/app.js")));
    }

    @Test
    void loginPageRendersTheForm() throws Exception {
        mvc.perform(get("/login"))
                .andExpect(status().isOk())
                .andExpect(view().name("login"))
                .andExpect(content().string(containsString("id=\"login-form\"")));
    }

    @Test
    void recoveryConfirmShowsAnInvalidLinkWithoutTheButton() throws Exception {
        // A bad signature still renders with status 200. The page marks the link invalid and
        // echoes the signature in data-sig, but has no run button.
        mvc.perform(get("/alerts/recovery").param("event", "1").param("exp", "1").param("sig", "bad"))
                .andExpect(status().isOk())
                .andExpect(view().name("alert_recovery_confirm"))
                .andExpect(model().attribute("linkValid", false))
                .andExpect(content().string(containsString("链接无效")))
                .andExpect(content().string(containsString("data-sig=\"bad\"")))
                .andExpect(content().string(not(containsString("id=\"run\""))));
    }

    /** Guarded pages: off lands on /dashboard (whose menu hides them), on renders the page. */
    @ParameterizedTest
    @CsvSource({
            "/alert-channels, alert_channels, alertChannels",
    })
    void guardedPageFollowsMonitoringSetting(String url, String viewName, String activeMenu) throws Exception {
        // The earlier flag is read first so the finally block can restore it even when an
        // expectation fails.
        boolean before = configService.isMonitoringFeaturesEnabled();
        try {
            setMonitoring(false);
            // With monitoring off the guarded URL redirects. The dashboard's menu then shows
            // neither that page's link nor the /logs link.
            mvc.perform(get(url)).andExpect(redirectedUrl("/dashboard"));
            mvc.perform(get("/dashboard"))
                    .andExpect(status().isOk())
                    .andExpect(content().string(not(containsString("href=\"" + url + "\""))))
                    .andExpect(content().string(not(containsString("href=\"/logs\""))));

            // With monitoring on the same URL renders, the model carries the flag as true, and the
            // menu shows /logs again.
            setMonitoring(true);
            mvc.perform(get(url))
                    .andExpect(status().isOk())
                    .andExpect(view().name(viewName))
                    .andExpect(model().attribute("activeMenu", activeMenu))
                    .andExpect(model().attribute("monitoringFeaturesEnabled", true))
                    .andExpect(content().string(containsString("href=\"/logs\"")));
        } finally {
            setMonitoring(before);
        }
    }

    /**
     * The helper reads the whole global config, changes one flag and saves it back, so the other
     * settings in it are kept.
     */
    private void setMonitoring(boolean on) {
        GlobalConfig config = configService.getGlobalConfig();
        config.setMonitoringFeaturesEnabled(on);
        configService.saveGlobalConfig(config);
    }
}
