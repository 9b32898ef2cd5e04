/*
 * Exercises the settings REST API through MockMvc against the full test-profile application:
 * global settings through both the dedicated and the combined endpoint plus YAML export, encrypted
 * storage of the database password, validation of the Loki URL, and the API key guarding the
 * monitor API. Raw rows read through JdbcTemplate and decrypted values from ConfigService are
 * compared with what the API serves. The first test sets the recovery-link fields off and blank at
 * its end.
 */
package com.rallavex.can.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.not;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.jayway.jsonpath.JsonPath;
import com.rallavex.can.service.ConfigService;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

@SpringBootTest
@ActiveProfiles("test")
@AutoConfigureMockMvc
class SettingsApiTest {
    @Autowired
    private MockMvc mvc;
    @Autowired
    private JdbcTemplate jdbc;
    @Autowired
    private ConfigService configService;

    /**
     * The body is sent as written, so each test controls the exact JSON text, including
     * string-typed booleans.
     */
    private static MockHttpServletRequestBuilder json(MockHttpServletRequestBuilder request, String body) {
        return request.contentType(MediaType.APPLICATION_JSON).content(body);
    }

    @Test
    void globalSettingsRoundTripThroughBothEndpoints() throws Exception {
        mvc.perform(json(put("/api/settings/global"), "{\"maxDelayDeviation\":15,\"historyRetentionDays\":7,"
                        + "\"incrementalSyncWindow\":3,\"incrementalSyncEnabled\":true,\"dashboardBaseUrl\":\"http://a\","
                        + "\"recoveryManualLinkEnabled\":true}"))
                .andExpect(jsonPath("$.success").value(true));
        mvc.perform(get("/api/settings/global")).andExpect(jsonPath("$.maxDelayDeviation").value(15));

        // The combined PUT carries the recovery-link settings like every other global field.
        mvc.perform(json(put("/api/settings"), "{\"globalConfig\":{\"maxDelayDeviation\":20,"
                        + "\"dashboardBaseUrl\":\"http://b\",\"recoveryManualLinkEnabled\":\"true\"}}"))
                .andExpect(jsonPath("$.success").value(true));
        // The string "true" sent in the combined PUT comes back as the boolean true, and
        // maxDelayDeviation 20 replaces the 15 written earlier.
        mvc.perform(get("/api/settings"))
                .andExpect(jsonPath("$.globalConfig.maxDelayDeviation").value(20))
                .andExpect(jsonPath("$.globalConfig.dashboardBaseUrl").value("http://b"))
                .andExpect(jsonPath("$.globalConfig.recoveryManualLinkEnabled").value(true));
        // The export is an attachment named can-config.yaml carrying the same values as plain key:
        // value lines.
        mvc.perform(get("/api/settings/export-yaml"))
                .andExpect(header().string("Content-Disposition", containsString("can-config.yaml")))
                .andExpect(content().string(containsString("dashboardBaseUrl: http://b")))
                .andExpect(content().string(containsString("recoveryManualLinkEnabled: true")));
        // Its response is not checked.
        mvc.perform(json(put("/api/settings/global"), "{\"recoveryManualLinkEnabled\":false,\"dashboardBaseUrl\":\"\"}"));
    }

    @Test
    void databasePasswordIsStoredEncryptedAndBlankKeepsIt() throws Exception {
        // The %s slot takes the password, so the same body goes out first with s3cret and then
        // with an empty password.
        String body = "{\"dbType\":\"PostgreDB\",\"host\":\"127.0.0.1\",\"port\":1,\"database\":\"d\","
                + "\"username\":\"u\",\"password\":\"%s\"}";
        String path = "/api/settings/database";
        mvc.perform(json(put(path), body.formatted("s3cret"))).andExpect(jsonPath("$.success").value(true));
        // A blank password keeps the stored one instead of clearing it, and GET returns the
        // password as an empty string.
        mvc.perform(json(put(path), body.formatted(""))).andExpect(jsonPath("$.success").value(true));
        mvc.perform(get(path)).andExpect(jsonPath("$.host").value("127.0.0.1"))
                .andExpect(jsonPath("$.password").value(""));
        // The raw config_parameter row holds the password only in an ENC:-prefixed form, while
        // ConfigService hands back the decrypted s3cret.
        String stored = jdbc.queryForObject("SELECT param_value FROM config_parameter WHERE param_name = 'dbConfig'",
                String.class);
        assertThat(stored).doesNotContain("s3cret").contains("ENC:");
        assertThat(configService.getDatabaseConfig().getPassword()).isEqualTo("s3cret");

        // maskSecrets=true keeps the password out of the export; without it the plaintext is
        // written as password: s3cret.
        mvc.perform(get("/api/settings/export-yaml").param("maskSecrets", "true"))
                .andExpect(content().string(not(containsString("s3cret"))));
        mvc.perform(get("/api/settings/export-yaml")).andExpect(content().string(containsString("password: s3cret")));
    }

    @Test
    void lokiUrlMustBeAnHttpRoot() throws Exception {
        // Only an http(s) URL without a path is accepted: a /loki path and an ftp scheme are
        // refused, and saving an empty URL marks Loki as not configured.
        mvc.perform(json(put("/api/settings/loki"), "{\"baseUrl\":\"http://127.0.0.1:3100/loki\"}"))
                .andExpect(jsonPath("$.success").value(false));
        mvc.perform(json(put("/api/settings/loki"), "{\"baseUrl\":\"ftp://127.0.0.1:3100\"}"))
                .andExpect(jsonPath("$.success").value(false));
        mvc.perform(json(put("/api/settings/loki"), "{\"baseUrl\":\"http://127.0.0.1:3100\"}"))
                .andExpect(jsonPath("$.success").value(true));
        mvc.perform(get("/api/settings/loki")).andExpect(jsonPath("$.data.configured").value(true));
        mvc.perform(json(put("/api/settings/loki"), "{\"baseUrl\":\"\"}")).andExpect(jsonPath("$.success").value(true));
        mvc.perform(get("/api/settings/loki")).andExpect(jsonPath("$.data.configured").value(false));
    }

    @Test
    void monitorApiNeedsTheCurrentApiKey() throws Exception {
        String key = JsonPath.read(mvc.perform(get("/api/settings/api-key")).andReturn()
                .getResponse().getContentAsString(), "$.apiKey");
        // A second read returns the same key, so reading does not rotate it.
        mvc.perform(get("/api/settings/api-key")).andExpect(jsonPath("$.apiKey").value(key));

        // A missing X-API-Key header gives 401 with a JSON body whose success is false; a wrong
        // key also gives 401.
        mvc.perform(get("/api/v1/monitor/tasks/sync-status")).andExpect(status().isUnauthorized())
                .andExpect(jsonPath("$.success").value(false));
        mvc.perform(get("/api/v1/monitor/tasks/sync-status").header("X-API-Key", "wrong"))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/api/v1/monitor/tasks/sync-status").header("X-API-Key", key)).andExpect(status().isOk());

        // After regeneration the old key is refused at once and only the new one is accepted.
        String regenerated = JsonPath.read(mvc.perform(post("/api/settings/api-key/regenerate")).andReturn()
                .getResponse().getContentAsString(), "$.apiKey");
        assertThat(regenerated).isNotEqualTo(key);
        mvc.perform(get("/api/v1/monitor/tasks/sync-status").header("X-API-Key", key))
                .andExpect(status().isUnauthorized());
        mvc.perform(get("/api/v1/monitor/tasks/sync-status").header("X-API-Key", regenerated))
                .andExpect(status().isOk());
    }
}
