/*
 * Starts the Spring Boot application in-process on an H2 file database inside a JUnit temp
 * directory, passing the datasource URL, a free server port and the config file path as
 * command-line arguments. The first test imports a YAML file, checks that ConfigService exposes
 * its values and saves a marker parameter. It then starts again on the same H2 file with no config
 * file and reads the marker and the password back, so the second start depends on what the first
 * one stored. Other tests check that a missing YAML path aborts the start and that
 * ConfigDataExample prints the stored layout.
 */
package com.rallavex.can.settings;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.rallavex.can.Application;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.util.ConfigDataExample;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Starts the whole program on its own H2 file, as the start command does.
 */
class StartupTest {
    @TempDir
    Path dir;

    /**
     * Each call builds a new context, but the H2 file path stays the same within one test, so
     * successive starts share the database. NON_KEYWORDS=VALUE is an H2 URL setting that lets
     * VALUE be used as an identifier, and port 0 lets the server take any free port.
     */
    private ConfigurableApplicationContext start(String configFile) {
        return new SpringApplicationBuilder(Application.class).run(
                "--spring.datasource.url=jdbc:h2:file:" + dir.resolve("can") + ";NON_KEYWORDS=VALUE",
                "--server.port=0", "--can.config.file=" + configFile);
    }

    @Test
    void startCreatesTablesImportsYamlAndASecondStartKeepsTheData() throws Exception {
        Path yaml = Files.writeString(dir.resolve("settings.yaml"), """
                global:
                  maxDelayDeviation: 25
                taskDatabase:
                  dbType: PostgreDB
                  host: 127.0.0.1
                  port: "5433"
                  database: semantic
                  username: can
                  password: pw
                """);
        try (ConfigurableApplicationContext context = start(yaml.toString())) {
            ConfigService config = context.getBean(ConfigService.class);
            assertThat(config.getGlobalConfig().getMaxDelayDeviation()).isEqualTo(25);
            // The YAML gives the port as the quoted string "5433", so this checks that the import
            // turns it into the number 5433.
            assertThat(config.getDatabaseConfig().getPort()).isEqualTo(5433);
            assertThat(config.getDatabaseConfig().getPassword()).isEqualTo("pw");
            config.saveParameter("startupMarker", "kept");
        }
        // An empty config file path means nothing is imported, so the marker and the password can
        // only come from the H2 file written by the first start.
        try (ConfigurableApplicationContext context = start("")) {
            JdbcTemplate jdbc = context.getBean(JdbcTemplate.class);
            assertThat(jdbc.queryForObject("SELECT param_value FROM config_parameter WHERE param_name = 'startupMarker'",
                    String.class)).isEqualTo("kept");
            assertThat(context.getBean(ConfigService.class).getDatabaseConfig().getPassword()).isEqualTo("pw");
        }
    }

    @Test
    void aMissingConfigFileStopsTheStart() {
        assertThatThrownBy(() -> start(dir.resolve("missing.yaml").toString()))
                .hasStackTraceContaining("missing.yaml");
    }

    @Test
    void configDataExamplePrintsTheStoredLayout() {
        // System.out is restored in the finally block, so an exception from main cannot leave
        // later tests writing into the buffer.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            ConfigDataExample.main(new String[0]);
        } finally {
            System.setOut(original);
        }
        assertThat(out.toString(StandardCharsets.UTF_8)).contains("config_parameter").contains("dbConfig");
    }
}
