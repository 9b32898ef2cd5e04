/*
 * Seeds the task_error_rule table from the classpath file task_error_rule.json after
 * databaseInitializer has run, so the table can exist by then. Rows with a null gmt_update are
 * deleted first. Each valid JSON rule is then inserted with a null gmt_update, unless a row with
 * the same keyword already exists. Rows whose gmt_update is set survive the delete and take
 * precedence over JSON rules with the same keyword. Any failure is logged as a warning and startup
 * continues.
 */
package com.rallavex.can.config;

import com.rallavex.can.dto.TaskErrorRuleDTO;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 任务错误归因规则 JSON 初始化器：
 * - 规则真相源：resources/task_error_rule.json
 * - 启动时清理系统初始化规则（gmt_update IS NULL）
 * - 再按 keyword 去重插入 json 规则（gmt_update 为 NULL）
 *
 * 说明：
 * 失败不影响主流程：这里只记录 warn 日志。
 */
@Component
@DependsOn("databaseInitializer")
public class TaskErrorRuleFileInitializer {

    private static final Logger logger = LoggerFactory.getLogger(TaskErrorRuleFileInitializer.class);

    @Autowired(required = false)
    private JdbcTemplate jdbcTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    @PostConstruct
    public void init() {
        // Without a JdbcTemplate bean the method does nothing.
        if (jdbcTemplate == null) return;
        try {
            ClassPathResource resource = new ClassPathResource("task_error_rule.json");
            if (!resource.exists()) {
                logger.info("未找到 task_error_rule.json，跳过规则初始化");
                return;
            }
            String json = resource.getContentAsString(StandardCharsets.UTF_8);
            if (json == null || json.trim().isEmpty()) {
                logger.info("task_error_rule.json 为空，跳过规则初始化");
                return;
            }
            // The file must hold a JSON array; any other shape throws and ends in the warn
            // handler.
            List<TaskErrorRuleDTO> rules = objectMapper.readValue(json, new TypeReference<List<TaskErrorRuleDTO>>() {});
            if (rules == null || rules.isEmpty()) {
                logger.info("task_error_rule.json 无有效规则，跳过规则初始化");
                return;
            }
            // Deleting before inserting lets JSON rules replace earlier seeded rows instead of
            // being blocked by the keyword check below.
            int deleted = jdbcTemplate.update("DELETE FROM task_error_rule WHERE gmt_update IS NULL");
            int inserted = 0;
            for (TaskErrorRuleDTO r : rules) {
                if (r == null) continue;
                String keyword = trim(r.getKeyword());
                String errorType = trim(r.getErrorType());
                // Entries whose keyword or errorType is missing or blank are skipped without a log
                // line.
                if (keyword == null || errorType == null) continue;

                // Defaults for absent fields: priority 1000, enabled true, and matchMode CONTAINS.
                Integer priority = r.getPriority() == null ? 1000 : r.getPriority();
                Boolean enabled = r.getEnabled() == null ? Boolean.TRUE : r.getEnabled();
                String remark = trim(r.getRemark());
                String matchMode = trim(r.getMatchMode());
                if (matchMode == null) matchMode = "CONTAINS";

                // The INSERT ... SELECT ... WHERE NOT EXISTS adds 0 rows when the keyword is
                // already present. Example: two JSON entries with keyword "timeout" give n=1 then
                // n=0, so the first one wins.
                int n = jdbcTemplate.update(
                        "INSERT INTO task_error_rule\n" +
                                "    (keyword, error_type, match_mode, priority, enabled, remark, gmt_create, gmt_update)\n" +
                                "SELECT ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, NULL\n" +
                                "WHERE NOT EXISTS (SELECT 1 FROM task_error_rule WHERE keyword = ?)\n",
                        keyword, errorType, matchMode, priority, enabled, remark, keyword
                );
                inserted += n;
            }
            logger.info("task_error_rule 初始化完成: deletedSystem={}, insertedFromJson={}", deleted, inserted);
        } catch (Exception e) {
            logger.warn("task_error_rule 初始化失败（不影响主流程）: {}", e.getMessage());
        }
    }

    /**
     * Maps null and whitespace-only strings to null, so blank fields count as missing.
     */
    private String trim(String s) {
        if (s == null) return null;
        String t = s.trim();
        return t.isEmpty() ? null : t;
    }
}
