/*
 * Base of the alert API tests: requests go through MockMvc with JSON bodies, replies are read as
 * an envelope with success, data and message, and the database is checked directly with
 * JdbcTemplate. The helpers create channels and H2_SQL rules through the real endpoints and return
 * their ids, while await polls a value until a condition holds, for work that completes
 * asynchronously.
 */
package com.rallavex.can.alerts;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Shared wiring and request helpers of the alert tests (one cached Spring context). */
@SpringBootTest
@ActiveProfiles("test")
@AutoConfigureMockMvc
abstract class AlertApiTestBase {
    /**
     * One shared loopback server whose recorded requests pile up across tests, so tests that count
     * requests use paths of their own.
     */
    static final AlertPeer PEER = AlertPeer.INSTANCE;

    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper objectMapper;
    @Autowired
    JdbcTemplate jdbc;

    /**
     * Returns the parsed reply whatever its success flag; a null body sends neither content type
     * nor content.
     */
    JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        if (body != null) {
            request.contentType(MediaType.APPLICATION_JSON).content(objectMapper.writeValueAsString(body));
        }
        return objectMapper.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString());
    }

    JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode reply = call(request, body);
        // Fails with the whole reply as description when success is false or absent.
        assertThat(reply.path("success").asBoolean()).as(reply.toString()).isTrue();
        return reply.path("data");
    }

    long channel(String type, Object... config) throws Exception {
        // The channel name is derived from the type, e.g. WECOM_ROBOT-ch; config pairs go through
        // map().
        return ok(post("/api/alert-channels"), Map.of("name", type + "-ch", "channelType", type, "config", map(config)))
                .path("id").asLong();
    }

    /** An H2_SQL rule; extra key/value pairs override the defaults. */
    long rule(String name, String sql, Object... overrides) throws Exception {
        Map<String, Object> body = map("name", name, "sourceType", "H2_SQL", "queryText", sql,
                "operator", ">", "threshold", 0);
        // putAll replaces defaults of the same key, e.g. "threshold", 3 turns the default 0 into
        // 3.
        body.putAll(map(overrides));
        return ok(post("/api/alert-rules"), body).path("id").asLong();
    }

    static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        // Arguments are read as key, value pairs: an odd count ends in
        // ArrayIndexOutOfBoundsException, a non-String key in ClassCastException, and a repeated
        // key keeps its last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    static <T> T await(Supplier<T> value, java.util.function.Predicate<T> done) throws InterruptedException {
        long end = System.nanoTime() + Duration.ofSeconds(15).toNanos();
        T current = value.get();
        // Polls every 100 ms for up to 15 s and returns the last value even if done never held,
        // leaving the caller's assertion to fail.
        while (!done.test(current) && System.nanoTime() < end) {
            Thread.sleep(100);
            current = value.get();
        }
        return current;
    }
}
