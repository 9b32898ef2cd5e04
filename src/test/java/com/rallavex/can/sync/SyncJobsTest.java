package com.rallavex.can.sync;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.service.ConfigService;
import com.rallavex.can.task.DatabaseSyncTask;
import com.rallavex.can.task.QueryLogSyncTask;
import com.rallavex.can.task.TaskErrorTypeClassifyTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.ActiveProfiles;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;

import static org.assertj.core.api.Assertions.assertThat;
import static org.hamcrest.Matchers.contains;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.everyItem;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

/**
 * The sync jobs against the seeded source databases on the local PostgreSQL (stubs/start-services.sh
 * creates role can and the databases; the seeds are reloaded here so reruns start alike).
 */
@SpringBootTest
@ActiveProfiles("test")
@AutoConfigureMockMvc
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@ExtendWith(OutputCaptureExtension.class)
class SyncJobsTest {

    /**
     * Produces day keys such as 20240106, the form the dt columns, the API parameters and
     * calculateStartTime use.
     */
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyyMMdd");
    /**
     * These values are computed once, when the single test instance is created, so all tests
     * compare against the same days.
     */
    final String today = LocalDate.now().format(DAY);
    final String yesterday = LocalDate.now().minusDays(1).format(DAY);

    @Autowired MockMvc mvc;
    @Autowired ConfigService config;
    @Autowired JdbcTemplate jdbc;
    @Autowired DatabaseSyncTask dbSync;
    @Autowired QueryLogSyncTask queryLogSync;
    @Autowired TaskErrorTypeClassifyTask classifyTask;
    @Autowired ApplicationContext context;
    /**
     * This server is created and started in syncSeededSources and stopped in
     * leaveNoSourceConfigured.
     */
    HttpServer tse;

    @BeforeAll
    void syncSeededSources() throws Exception {
        // The start-up sync threads (5 s and 10 s after start) must find no config and be done.
        long wait = context.getStartupDate() + 15_000 - System.currentTimeMillis();
        // The wait is the start time plus 15 s minus now. For example, a context started 4 s ago
        // sleeps 11 000 ms, while one started more than 15 s ago does not sleep at all.
        if (wait > 0) Thread.sleep(wait);
        // Each stubs/seed/<db>.sql file, resolved from the working directory, is run as one
        // statement text against the database of the same name.
        for (String db : List.of("semantic", "cipdb", "querylog")) {
            source(db, Files.readString(Path.of("stubs/seed/" + db + ".sql")));
        }
        // Port 0 takes any free port. The actual port is read back when the log URL template is
        // saved.
        tse = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tse.createContext("/log/", ex -> {
            // substring(5) drops the five characters of "/log/", so a request for /log/9001 gives
            // the id 9001.
            String id = ex.getRequestURI().getPath().substring(5);
            // The records array holds a null entry between two lines. The detail test for 1004
            // expects the lines joined with newlines, with the null shown as an empty line.
            byte[] body = ("{\"data\":{\"records\":[\"tse job " + id + " started\","
                    + "\"ERROR java.net.ConnectException: Connection refused\",null,\"job FAILED\"]}}")
                    .getBytes(StandardCharsets.UTF_8);
            // The body length is sent as the content length, and close ends the exchange so the
            // client gets the whole response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        tse.start();
        // Incremental sync is switched off before any source is configured, so scheduled
        // incremental runs cannot change the tables while the full syncs fill them.
        config.saveParameter("incrementalSyncEnabled", "false");
        config.saveParameter("tseTaskInstanceLogUrlTemplate",
                "http://127.0.0.1:" + tse.getAddress().getPort() + "/log/{taskInstanceId}");
        // The semantic config built by pg also names cipdb and schema cip, which the task sync
        // reads for users.
        config.saveDatabaseConfig(pg("semantic", 5432));
        config.saveQueryLogDatabaseConfig(pg("querylog", 5432));
        // The order is: full task sync, then full query-log sync, then today's daily rebuild, then
        // the minutely rebuild for today alone.
        dbSync.fullSyncTask();
        queryLogSync.fullSyncTask();
        queryLogSync.doDailyFullSyncByDt(today);
        queryLogSync.manualMinutelySyncRange(today, today);
    }

    @AfterAll
    void leaveNoSourceConfigured() {
        // Empty database names leave both sources unset, so scheduled syncs in later test classes
        // find nothing to read.
        config.saveDatabaseConfig(pg("", 5432));
        config.saveQueryLogDatabaseConfig(pg("", 5432));
        config.saveParameter("incrementalSyncEnabled", "true");
        config.saveParameter("tseTaskInstanceLogUrlTemplate", "");
        for (String t : List.of("task_instance", "task_instance_history", "task_duration", "task_stats_hourly",
                "task_stats_daily", "task_owner", "semantic_accelerate_mt", "semantic_accelerate_result_plan",
                "semantic_metric", "semantic_dimension", "cip_user", "cip_cloud_account", "query_log_stats_daily",
                "query_log_stats_minutely", "query_log_stats_daily_metric", "query_log_stats_daily_dimension",
                "query_log_stats_daily_analysis_view", "query_log_stats_daily_acc", "query_log_metric_dim_co_daily")) {
            // The table names come only from the fixed list above. Every row is deleted, not just
            // the ones this class created.
            jdbc.update("DELETE FROM " + t);
        }
        tse.stop(0);
    }

    /**
     * The port parameter lets a test point the config at port 1, where the connection fails, and
     * then restore 5432.
     */
    static DatabaseConfig pg(String database, int port) {
        DatabaseConfig c = new DatabaseConfig();
        c.setDbType("PostgreDB");
        c.setHost("127.0.0.1");
        c.setPort(port);
        c.setDatabase(database);
        c.setCipDatabase("cipdb");
        c.setCipSchema("cip");
        c.setUsername("can");
        c.setPassword("can_pw");
        return c;
    }

    /**
     * Each call opens its own JDBC connection as role can and runs the whole SQL text as one
     * statement. The try-with-resources block closes the connection even if the statement fails.
     */
    static void source(String db, String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + db, "can", "can_pw")) {
            c.createStatement().execute(sql);
        }
    }

    /** The seed places these records relative to its load time; the assertions use the time now. */
    static void moveSourceRecord(long totalCost, LocalDateTime startTime) throws Exception {
        // The record to move is picked by its total_cost value. Timestamp.valueOf turns the
        // LocalDateTime into a yyyy-mm-dd hh:mm:ss literal that PostgreSQL accepts.
        source("querylog", "UPDATE semantic_query_record SET start_time = '" + Timestamp.valueOf(startTime)
                + "' WHERE total_cost = " + totalCost);
    }

    /**
     * queryForObject expects exactly one row, so every count query here must return one value.
     */
    long count(String sql, Object... args) {
        return jdbc.queryForObject(sql, Long.class, args);
    }

    /** Runs a job gated by incrementalSyncEnabled between the cron seconds (2, 5, 10 and 15). */
    void withIncrementalEnabled(Runnable job) throws InterruptedException {
        while (LocalTime.now().getSecond() < 20 || LocalTime.now().getSecond() > 45) Thread.sleep(500);
        // The flag is set back to false in the finally block, so a failing job or assertion inside
        // job still leaves incremental sync off for the rest of the class.
        config.saveParameter("incrementalSyncEnabled", "true");
        try {
            job.run();
        } finally {
            config.saveParameter("incrementalSyncEnabled", "false");
        }
    }

    /**
     * Asserts only the success flag of the JSON envelope and returns the actions, so callers can
     * chain checks on the data.
     */
    ResultActions ok(ResultActions r) throws Exception {
        return r.andExpect(jsonPath("$.success").value(true));
    }

    @Test
    void taskSyncFillsLocalTablesTakesChangesAndKeepsDataOnBadConfig(CapturedOutput log) throws Exception {
        // Eight of the seeded instances are expected locally, and ids 1007 and 1008 are not among
        // them.
        assertThat(jdbc.queryForList("SELECT id FROM task_instance ORDER BY id", Long.class))
                .containsExactly(1001L, 1002L, 1003L, 1004L, 1005L, 1006L, 1009L, 1010L);
        assertThat(count("SELECT COUNT(*) FROM semantic_accelerate_mt")).isEqualTo(5);
        assertThat(count("SELECT COUNT(*) FROM semantic_accelerate_result_plan")).isEqualTo(3);
        assertThat(count("SELECT COUNT(*) FROM semantic_metric") + count("SELECT COUNT(*) FROM semantic_dimension"))
                .isEqualTo(8);
        assertThat(count("SELECT COUNT(*) FROM cip_user")).isEqualTo(3);
        assertThat(jdbc.queryForObject("SELECT owner_name FROM task_owner WHERE task_id = '502'", String.class))
                .isEqualTo("李博");
        // The total of 1260 s is the 60 s wait plus the 1200 s run.
        assertThat(jdbc.queryForMap("SELECT wait_duration_sec w, run_duration_sec r, total_duration_sec t "
                + "FROM task_duration WHERE instance_id = 1001")).containsValues(60, 1200, 1260);
        // Without a tenant there is one hourly row for each of the 24 hours of today.
        assertThat(count("SELECT COUNT(*) FROM task_stats_hourly WHERE dt = ? AND tenant_id IS NULL", today))
                .isEqualTo(24);
        assertThat(count("SELECT success_count FROM task_stats_daily WHERE dt = ? AND tenant_id = 't2'", today))
                .isEqualTo(1);

        // Both watermarks were written during the @BeforeAll sync, so they start with today's day
        // key.
        assertThat(config.getParameterValue("lastSemanticMetricSyncTime")).startsWith(today);
        assertThat(config.getParameterValue("lastTaskOwnerSyncTime")).startsWith(today);

        // The incremental run takes rows updated since its last run (less the window), not older ones.
        source("semantic", "UPDATE semantic_scheduler_task_instance SET retry_cnt = 7, gmt_update = NOW() "
                + "WHERE id = 1006");
        // The first run takes the new retry count of 1006. The second update moves 1005's
        // gmt_update an hour back, so only 1006 falls inside the watermark less the window.
        withIncrementalEnabled(() -> {
            dbSync.incrementalSyncTask();
            assertThat(count("SELECT retry_cnt FROM task_instance WHERE id = 1006")).isEqualTo(7);
            try {
                source("semantic", "UPDATE semantic_scheduler_task_instance SET retry_cnt = 8, gmt_update = "
                        + "CASE WHEN id = 1006 THEN NOW() ELSE NOW() - interval '1 hour' END WHERE id IN (1005, 1006)");
            } catch (Exception e) {
                // Runnable cannot throw checked exceptions, so the SQL failure is rethrown
                // unchecked.
                throw new IllegalStateException(e);
            }
            dbSync.incrementalSyncTask();
        });
        // 1006 gets its second update (8), while 1005 keeps the 0 from the full sync because the
        // incremental run skipped it.
        assertThat(count("SELECT retry_cnt FROM task_instance WHERE id = 1006")).isEqualTo(8);
        assertThat(count("SELECT retry_cnt FROM task_instance WHERE id = 1005")).isEqualTo(0);
        // 1006 is counted once, in the hour of its update, not also in the hour it left.
        assertThat(count("SELECT SUM(waiting_count) FROM task_stats_hourly WHERE dt = ?", today)).isEqualTo(1);

        // With the port set to 1 the full sync cannot connect. The checks below require that it
        // logs the failure, keeps the 8 local rows and leaves lastFullSyncTime unchanged.
        String lastFull = config.getParameterValue("lastFullSyncTime");
        config.saveDatabaseConfig(pg("semantic", 1));
        try {
            dbSync.fullSyncTask();
        } finally {
            // The working config is restored in the finally block, even if fullSyncTask throws.
            config.saveDatabaseConfig(pg("semantic", 5432));
        }
        assertThat(log.getOut()).contains("全量同步任务执行失败");
        assertThat(count("SELECT COUNT(*) FROM task_instance")).isEqualTo(8);
        assertThat(config.getParameterValue("lastFullSyncTime")).isEqualTo(lastFull);
    }

    /**
     * Worked cases: 00:01 less 2 minutes crosses midnight to 23:59 of the previous day. An empty
     * watermark, which CsvSource passes as null, counts from the start of 20240106, so 10 minutes
     * earlier gives 20240105 23:50:00. A window of -5 still gives 09:58:00, two minutes earlier.
     */
    @ParameterizedTest
    @CsvSource({"20240101 00:01:00, 2, 20231231 23:59:00", ", 10, 20240105 23:50:00", "20240101 10:00:00, -5, 20240101 09:58:00"})
    void syncStartIsTheWatermarkLessTheWindow(String watermark, Integer minutes, String expected) {
        assertThat(DatabaseSyncTask.calculateStartTime(watermark, minutes, "20240106")).isEqualTo(expected);
    }

    @Test
    void queryLogSyncFillsStatsTablesAndIncompleteConfigDeletesNothing() throws Exception {
        String daily = "SELECT COUNT(*) FROM query_log_stats_daily WHERE dt = ?";
        String minutely = "SELECT COUNT(*) FROM query_log_stats_minutely WHERE dt = ? AND minute_key = ? "
                + "AND tenant_id = 't1' AND query_origin_type = ?";
        // The seed records that fall on yesterday give two daily rows and two minutely rows.
        assertThat(count(daily, yesterday)).isEqualTo(2);
        assertThat(count("SELECT COUNT(*) FROM query_log_stats_minutely WHERE dt = ?", yesterday)).isEqualTo(2);
        assertThat(count("SELECT SUM(usage_count) FROM query_log_stats_daily_metric WHERE dt = ? AND metric = 'gmv'",
                today)).isEqualTo(4);
        assertThat(count("SELECT COUNT(*) FROM query_log_stats_daily_analysis_view WHERE dt = ?", today)).isEqualTo(2);
        assertThat(count("SELECT usage_count FROM query_log_stats_daily_acc WHERE dt = ? AND acc = 'mt_sales_daily'",
                today)).isEqualTo(2);
        assertThat(count("SELECT co_query_count FROM query_log_metric_dim_co_daily WHERE dt = ? AND metric = 'gmv' "
                + "AND dimension = 'region'", today)).isEqualTo(3);

        // This block runs only when 11 minutes ago is still today, so the incremental window
        // cannot reach back past midnight.
        if (LocalDateTime.now().minusMinutes(11).toLocalDate().equals(LocalDate.now())) {
            // A lambda can capture only effectively final locals, so a one-element array carries
            // the minute key out of the lambda.
            String[] key = new String[1];
            withIncrementalEnabled(() -> {
                // A record in the first second of the oldest minute of the (default 10-minute) window.
                LocalDateTime oldest = LocalDateTime.now().minusMinutes(10).truncatedTo(ChronoUnit.MINUTES);
                key[0] = oldest.format(DateTimeFormatter.ofPattern("HHmm"));
                try {
                    // The record with total_cost 800 is moved to the oldest minute of the window.
                    // The expected row at that minute key has origin type API.
                    moveSourceRecord(800, oldest);
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                queryLogSync.incrementalSyncTask();
            });
            assertThat(count(minutely, today, key[0], "API")).isEqualTo(1);
        }
        LocalDateTime twoHoursAgo = LocalDateTime.now().minusHours(2);
        if (twoHoursAgo.toLocalDate().equals(LocalDate.now())) {
            // For example, at 14:37 two hours ago is 12:37, which gives the key "1200", and the
            // record is moved to 12:00:00.
            String key = twoHoursAgo.format(DateTimeFormatter.ofPattern("HH")) + "00";
            moveSourceRecord(3000, twoHoursAgo.truncatedTo(ChronoUnit.HOURS));
            // That minute's rows are deleted first, so only the hourly repair can rebuild the
            // DASHBOARD row checked below.
            jdbc.update("DELETE FROM query_log_stats_minutely WHERE dt = ? AND minute_key = ?", today, key);
            withIncrementalEnabled(queryLogSync::hourlyRepairTask);
            assertThat(count(minutely, today, key, "DASHBOARD")).isEqualTo(1);
        }

        // This count is taken before the runs with the incomplete config, to show that those runs
        // add and remove no minutely rows.
        long minutelyRows = count("SELECT COUNT(*) FROM query_log_stats_minutely");
        DatabaseConfig incomplete = pg("querylog", 5432);
        // A blank host makes the config incomplete. Neither the full sync nor the manual sync for
        // today may then delete anything.
        incomplete.setHost(" ");
        config.saveQueryLogDatabaseConfig(incomplete);
        try {
            queryLogSync.fullSyncTask();
            queryLogSync.manualFullSync(today);
        } finally {
            config.saveQueryLogDatabaseConfig(pg("querylog", 5432));
        }
        // The expected total is the 2 rows for yesterday plus the 5 rows for today that were
        // present before the incomplete runs.
        assertThat(count(daily, yesterday) + count(daily, today)).isEqualTo(2 + 5);
        assertThat(count("SELECT COUNT(*) FROM query_log_stats_minutely")).isEqualTo(minutelyRows);
    }

    @Test
    void failedTasksGetTheErrorTypeOfTheirMessageOrTseLog() throws Exception {
        // 1002 is classified from its own message. 1004 is classified from the log served by the
        // local server, whose lines contain a ConnectException.
        withIncrementalEnabled(classifyTask::classifyFailedTasks);
        assertThat(jdbc.queryForObject("SELECT error_type FROM task_instance WHERE id = 1002", String.class))
                .isEqualTo("内存不足");
        assertThat(jdbc.queryForObject("SELECT error_type FROM task_instance WHERE id = 1004", String.class))
                .isEqualTo("连接失败");
    }

    @Test
    void monitorApiReturnsTheSyncedFigures() throws Exception {
        // Each monitor endpoint below must return success when the stored API key is sent in
        // X-API-Key.
        String key = config.getOrCreateApiKey();
        for (String path : List.of("tasks/overview", "tasks/daily-stats", "tasks/hourly-stats",
                "tasks/delayed-instances", "tasks/error-tasks", "tasks/delayed-tasks", "tasks/instance-count",
                "tasks/sync-status", "query/minutely", "query/daily", "query/sync-status")) {
            ok(mvc.perform(get("/api/v1/monitor/" + path).header("X-API-Key", key)));
        }
        ok(mvc.perform(get("/api/v1/monitor/tasks/overview").header("X-API-Key", key)))
                .andExpect(jsonPath("$.data.completedCount").value(5))
                .andExpect(jsonPath("$.data.runningCount").value(1))
                .andExpect(jsonPath("$.data.notRunCount").value(2))
                .andExpect(jsonPath("$.data.waitingCount").value(1));
        // The daily and hourly figures take waiting runs (1006 WAITING) apart from not run ones (1010 INIT at 08).
        ok(mvc.perform(get("/api/v1/monitor/tasks/daily-stats").header("X-API-Key", key)))
                .andExpect(jsonPath("$.data[?(@.dt == '" + today + "')].waitingCount", contains(1)));
        ok(mvc.perform(get("/api/v1/monitor/tasks/hourly-stats").header("X-API-Key", key)))
                .andExpect(jsonPath("$.data[?(@.hourOfDay == 8)].waitingCount", contains(0)));
        // Without a tenant, a day is one row over all tenants.
        ok(mvc.perform(get("/api/v1/monitor/tasks/instance-count").header("X-API-Key", key)))
                .andExpect(jsonPath("$.data[?(@.dt == '" + today + "')]", hasSize(1)));
        ok(mvc.perform(get("/api/v1/monitor/tasks/error-tasks").header("X-API-Key", key)))
                .andExpect(jsonPath("$.data[*].taskId", hasItem("502")));
        ok(mvc.perform(get("/api/v1/monitor/tasks/wait-time-ranking").header("X-API-Key", key)))
                .andExpect(jsonPath("$.data[0].instanceId").value(1005))
                .andExpect(jsonPath("$.startDate").value(today));
        ok(mvc.perform(get("/api/v1/monitor/query/daily").header("X-API-Key", key).param("range", "7days")))
                .andExpect(jsonPath("$.data[*].dt", hasItem(yesterday)));
        // The same endpoint called without the API key header must answer with success false.
        mvc.perform(get("/api/v1/monitor/tasks/wait-time-ranking")).andExpect(jsonPath("$.success").value(false));
    }

    @Test
    void queryStatsDashboardApiAnswers() throws Exception {
        ok(mvc.perform(get("/api/query-stats/sync-times"))).andExpect(jsonPath("$.data.lastFullSyncTime",
                containsString(today)));
        ok(mvc.perform(get("/api/query-stats/minutely").param("compareLastWeek", "true")))
                .andExpect(jsonPath("$.data.date").value(today))
                .andExpect(jsonPath("$.data.lastWeekDate").value(LocalDate.now().minusDays(7).format(DAY)));
        ok(mvc.perform(get("/api/query-stats/minutely-detail"))).andExpect(jsonPath("$.data.rows[0]").exists());
        ok(mvc.perform(get("/api/query-stats/daily").param("range", "7days")))
                .andExpect(jsonPath("$.data[*].dt", hasItem(today)));
    }

    @Test
    void taskBrowsingListsDetailsHistoryOptionsAndCsv() throws Exception {
        // Several status values are sent as one repeated parameter. pageSize 1 limits the page to
        // one record, while total still counts both matches.
        ok(mvc.perform(get("/api/tasks").param("status", "SUCCESS", "FAILED").param("engineType", "SPARK")
                .param("startDate", LocalDate.now() + "T00:00").param("pageSize", "1")))
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.records.length()").value(1));
        ok(mvc.perform(get("/api/tasks/1001"))).andExpect(jsonPath("$.data.engineType").value("SPARK"))
                .andExpect(jsonPath("$.data.paramsJson", containsString("\"SPARK\"")))
                .andExpect(jsonPath("$.data.msgJson", containsString("任务执行成功")))
                .andExpect(jsonPath("$.data.sourceConfig").value("{\"queue\":\"default\"}"));
        // 1007 was not synced, so looking up its detail must fail.
        mvc.perform(get("/api/tasks/1007")).andExpect(jsonPath("$.success").value(false));
        ok(mvc.perform(get("/api/tasks/duration-history").param("taskId", "501")))
                .andExpect(jsonPath("$.data[0].totalDurationSec").value(1260));
        ok(mvc.perform(get("/api/tasks/filter-options"))).andExpect(jsonPath("$.data.today").value(today))
                .andExpect(jsonPath("$.data.engineTypes", hasItem("FLINK")))
                .andExpect(jsonPath("$.data.tenants", hasItem("t2")));
        // The expected CSV line shows rows separated by CRLF and a field containing a comma and
        // quotes wrapped in quotes with each inner quote doubled.
        mvc.perform(get("/api/tasks/export").param("taskId", "504"))
                .andExpect(content().contentType("text/csv;charset=UTF-8"))
                .andExpect(content().string(containsString("\r\n1009,504,\"orders, \"\"daily\"\" report\",SUCCESS,")));
    }

    @Test
    void taskDetailDecodesParamsAndMessages() throws Exception {
        ok(mvc.perform(get("/api/tasks/1003")))
                .andExpect(jsonPath("$.data.gmtInit", containsString(LocalDate.now() + "T03:00:00")))
                .andExpect(jsonPath("$.data.gmtReady", containsString(LocalDate.now() + "T03:00:05")))
                .andExpect(jsonPath("$.data.msgJson").value("{}"));
        ok(mvc.perform(get("/api/tasks/1006"))).andExpect(jsonPath("$.data.msgJson").value("{\"error\": \"解压失败\"}"));
        // 1004's message comes from the local log server: its records are joined with newlines,
        // and the null record becomes the empty line.
        ok(mvc.perform(get("/api/tasks/1004")))
                .andExpect(jsonPath("$.data.msgJson").value("tse job 9001 started\n"
                        + "ERROR java.net.ConnectException: Connection refused\n\njob FAILED"));
    }

    @Test
    void delayedOnlyFollowsTheConfiguredDeviation() throws Exception {
        // With the configured deviation, 1001 counts as delayed and 1009 does not. Raising
        // maxDelayDeviation to 30 leaves no delayed instance for task 501.
        ok(mvc.perform(get("/api/tasks").param("delayedOnly", "true").param("taskId", "50")))
                .andExpect(jsonPath("$.data.records[*].id", hasItem(1001)))
                .andExpect(jsonPath("$.data.records[*].id", everyItem(org.hamcrest.Matchers.not(1009))));
        config.saveParameter("maxDelayDeviation", "30");
        try {
            ok(mvc.perform(get("/api/tasks").param("delayedOnly", "true").param("taskId", "501")))
                    .andExpect(jsonPath("$.data.total").value(0));
        } finally {
            // The parameter is set back to 10 rather than to a value read before the change.
            config.saveParameter("maxDelayDeviation", "10");
        }
    }

    @Test
    void queryAccessAnalysisListsTrendsRelatedTopAndCsv() throws Exception {
        String base = "/api/query-access-analysis/";
        ok(mvc.perform(get(base + "origin-types"))).andExpect(jsonPath("$.data", hasItem("DASHBOARD")));
        // gmv and region were also soft-deleted once under the same name; only the live names count.
        ok(mvc.perform(get(base + "metrics").param("sortBy", "usageCount")))
                .andExpect(jsonPath("$.data.items[0].metric").value("gmv"))
                .andExpect(jsonPath("$.data.items[0].displayName").value("成交额"))
                .andExpect(jsonPath("$.data.items[?(@.metric == 'gmv')]", hasSize(1)));
        ok(mvc.perform(get(base + "dimensions"))).andExpect(jsonPath("$.data.items[*].dimension", hasItem("city")))
                .andExpect(jsonPath("$.data.items[?(@.dimension == 'region')].displayName", contains("地区")));
        ok(mvc.perform(get(base + "users"))).andExpect(jsonPath("$.data.items[*].displayName", hasItem("张卡萝")));
        ok(mvc.perform(get(base + "acc"))).andExpect(jsonPath("$.data.items[0].acc").value("mt_sales_daily"));
        ok(mvc.perform(get(base + "metrics/trend").param("metric", "gmv")))
                .andExpect(jsonPath("$.data[*].dt", hasItem(yesterday)));
        ok(mvc.perform(get(base + "dimensions/trend").param("dimension", "region"))).andExpect(jsonPath("$.data[0]").exists());
        ok(mvc.perform(get(base + "users/trend").param("userId", "u_carol"))).andExpect(jsonPath("$.data[0]").exists());
        ok(mvc.perform(get(base + "acc/trend").param("acc", "mt_orders"))).andExpect(jsonPath("$.data[0].usageCount").value(1));
        ok(mvc.perform(get(base + "metrics/related-metrics").param("metric", "gmv")))
                .andExpect(jsonPath("$.data[*].metric", hasItem("订单数")));
        ok(mvc.perform(get(base + "metrics/related-dimensions").param("metric", "gmv")))
                .andExpect(jsonPath("$.data[0].dimension").value("region"));
        ok(mvc.perform(get(base + "dimensions/related-metrics").param("dimension", "city")))
                .andExpect(jsonPath("$.data[0].metric").value("dau"));
        ok(mvc.perform(get(base + "users/top-metrics").param("userId", "u_alice")))
                .andExpect(jsonPath("$.data[0].metric").value("成交额"));
        ok(mvc.perform(get(base + "metrics/grain-trend").param("topN", "2")))
                .andExpect(jsonPath("$.data.series[0].name").value("成交额"))
                .andExpect(jsonPath("$.data.dates.length()").value(30));
        mvc.perform(get(base + "metrics/export")).andExpect(content().contentType("text/csv;charset=UTF-8"))
                .andExpect(content().string(containsString("\r\ngmv,成交额,")));
    }

    @Test
    void manualSyncCallsRunAndReport() throws Exception {
        // The manual full sync must report today's date and leave the same 8 task instances.
        ok(mvc.perform(post("/api/sync/tasks/full"))).andExpect(jsonPath("$.message", containsString(today)));
        assertThat(count("SELECT COUNT(*) FROM task_instance")).isEqualTo(8);
        ok(mvc.perform(post("/api/sync/tasks/stats").param("startDt", today).param("endDt", today)));
        // An end day before the start day must be rejected.
        mvc.perform(post("/api/sync/tasks/stats").param("startDt", today).param("endDt", yesterday))
                .andExpect(jsonPath("$.success").value(false));
        // With overwrite set, the two failed instances of today are classified again.
        ok(mvc.perform(post("/api/sync/error-types").param("startDt", today).param("endDt", today)
                .param("overwrite", "true"))).andExpect(jsonPath("$.data.updated").value(2));
        ok(mvc.perform(post("/api/sync/query-log/daily").param("dt", yesterday)));
        assertThat(count("SELECT COUNT(*) FROM query_log_stats_daily WHERE dt = ?", yesterday)).isEqualTo(2);
        // The minutely rebuild accepts a range spanning yesterday and today.
        ok(mvc.perform(post("/api/sync/query-log/minutely").param("startDt", yesterday).param("endDt", today)));
    }

    @Test
    void tenantHeaderLimitsTaskAndQueryFigures() throws Exception {
        // With X-Tenant t2, lists hold only t2 rows, and the detail of a t1 instance such as 1001
        // is not returned.
        ok(mvc.perform(get("/api/tasks").header("X-Tenant", "t2")))
                .andExpect(jsonPath("$.data.total").value(2))
                .andExpect(jsonPath("$.data.records[*].tenantId", everyItem(is("t2"))));
        mvc.perform(get("/api/tasks/1001").header("X-Tenant", "t2")).andExpect(jsonPath("$.success").value(false));
        ok(mvc.perform(get("/api/query-access-analysis/metrics").header("X-Tenant", "t2")))
                .andExpect(jsonPath("$.data.total").value(1))
                .andExpect(jsonPath("$.data.items[0].metric").value("dau"));
        ok(mvc.perform(get("/api/query-stats/minutely-detail").header("X-Tenant", "t1")))
                .andExpect(jsonPath("$.data.rows[*].tenantId", everyItem(is("t1"))));
    }
}
