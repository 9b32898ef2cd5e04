/*
 * Spring Boot test base that boots the whole application under the test profile and drives it
 * through MockMvc, unwrapping the JSON envelope every answer comes in. call serializes the body
 * and parses the reply; ok and fail build on it, asserting the envelope's success flag and
 * returning its data or its message. The per-class lifecycle lets subclasses use non-static
 * @BeforeAll methods, which already have mvc and om injected.
 */
package com.rallavex.can.middleware;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.MediaType;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

/** Shared wiring and request helpers of the middleware, log and config-bundle tests. */
@SpringBootTest
@ActiveProfiles("test")
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
abstract class MiddlewareApiTestBase {
    @Autowired
    MockMvc mvc;
    @Autowired
    ObjectMapper om;

    /** A String body is sent as it is, any other object as JSON. */
    JsonNode call(MockHttpServletRequestBuilder request, Object body) throws Exception {
        // Content type and body are set only when a body is given, so GET and DELETE calls pass
        // null and go out bare.
        if (body != null) request.contentType(MediaType.APPLICATION_JSON)
                .content(body instanceof String text ? text : om.writeValueAsString(body));
        return om.readTree(mvc.perform(request).andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    JsonNode ok(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode resp = call(request, body);
        // The whole response is the assertion description, so a failed check prints the server's
        // message; a missing success field reads as false.
        assertThat(resp.path("success").asBoolean()).as(resp.toString()).isTrue();
        return resp.path("data");
    }

    String fail(MockHttpServletRequestBuilder request, Object body) throws Exception {
        JsonNode resp = call(request, body);
        assertThat(resp.path("success").asBoolean()).as(resp.toString()).isFalse();
        return resp.path("message").asText();
    }
}
