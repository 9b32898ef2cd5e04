/*
 * Seeds one built-in alert rule after the application is ready; the rule watches materialization
 * task instances that finished as FAILED, TIMEOUT or HALF_SUCCESS in the last 30 minutes. A system
 * parameter acts as the done-marker: it is read first, and written once the rule is inserted or is
 * found to already exist by name. Any exception is logged and swallowed, so seeding never blocks
 * startup.
 */
package com.rallavex.can.config;

import com.rallavex.can.dto.AlertRuleDTO;
import com.rallavex.can.mapper.AlertRuleMapper;
import com.rallavex.can.service.ConfigService;

import java.time.LocalDateTime;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.annotation.DependsOn;
import org.springframework.context.event.EventListener;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 启动时预置内置告警规则。
 *
 * <p>规则语义：从 {@code task_instance} 查询最近 30 分钟内进入 FAILED/TIMEOUT/HALF_SUCCESS
 * 的物化任务，返回任务 ID、物化方案名称、租户、负责人、完成时间等字段。</p>
 *
 * <p>本幂等插入仅在系统参数 {@code builtinAlertRuleSeeded.materialTaskFailedOwner}
 * 为空时执行，写入成功后写回参数，因此重启不会重复插入；同名规则已存在（如配置包导入）时只写回参数。</p>
 */
@Component
@DependsOn("configFileImporter")
public class BuiltinAlertRuleSeeder {

    private static final Logger logger = LoggerFactory.getLogger(BuiltinAlertRuleSeeder.class);

    /**
     * Marker parameter; any non-blank value means seeding is finished and later starts skip all
     * further work.
     */
    private static final String PARAM_SEEDED = "builtinAlertRuleSeeded.materialTaskFailedOwner";
    private static final String RULE_NAME = "物化任务失败告警（内置）";
    /**
     * Yields one row per matching task with value fixed at 1; the LEFT JOIN keeps tasks that have
     * no owner row, and COALESCE shows them as '-'.
     */
    private static final String RULE_SQL =
            "SELECT\n"
            + "    1                                                    AS value,\n"
            + "    CAST(ti.id AS VARCHAR)                               AS task_id,\n"
            + "    ti.name                                              AS 物化方案名称,\n"
            + "    ti.tenant_id                                         AS tenant_id,\n"
            + "    COALESCE(o.owner_name, o.owner_account, '-')         AS 负责人,\n"
            + "    FORMATDATETIME(ti.gmt_finish, 'yyyy-MM-dd HH:mm:ss') AS finish_time\n"
            + "FROM task_instance ti\n"
            + "LEFT JOIN task_owner o ON o.task_id = ti.task_id\n"
            + "WHERE ti.status IN ('FAILED', 'TIMEOUT', 'HALF_SUCCESS')\n"
            + "  AND ti.gmt_finish >= DATEADD('MINUTE', -30, CURRENT_TIMESTAMP)\n";

    @Autowired
    private AlertRuleMapper ruleMapper;

    @Autowired
    private ConfigService configService;

    @EventListener(ApplicationReadyEvent.class)
    @Order(30)
    public void seedBuiltinRules() {
        try {
            String seeded = configService.getParameterValue(PARAM_SEEDED);
            if (seeded != null && !seeded.trim().isEmpty()) {
                return;
            }
            // Matching by exact name also covers a partial earlier run where the insert succeeded
            // but the marker write failed, so the next start only writes the marker instead of
            // inserting a duplicate.
            if (ruleMapper.selectAll().stream().anyMatch(row -> RULE_NAME.equals(row.getName()))) {
                configService.saveParameter(PARAM_SEEDED, LocalDateTime.now().toString());
                return;
            }
            AlertRuleDTO rule = new AlertRuleDTO();
            rule.setName(RULE_NAME);
            rule.setSourceType("H2_SQL");
            rule.setQueryText(RULE_SQL);
            // Each returned row carries value 1, which is greater than threshold 0, so any
            // matching task satisfies the condition.
            rule.setOperator(">");
            rule.setThreshold(0.0D);
            // With a 300-second probe and a 30-minute query window, one failed task stays visible
            // to about 1800 / 300 = 6 consecutive probes.
            rule.setProbeIntervalSeconds(300);
            rule.setDurationSeconds(0);
            rule.setRepeatIntervalSeconds(3600);
            rule.setRecoveryNotifyEnabled(Boolean.TRUE);
            rule.setEnabled(Boolean.TRUE);
            rule.setRemark("内置：近30分钟失败/超时/半成功的物化任务及负责人；请按需绑定告警渠道后才会发送通知。");
            ruleMapper.insert(rule);
            // Written only after the insert returns, so a failed insert leaves the marker blank
            // and the next start tries again.
            configService.saveParameter(PARAM_SEEDED, LocalDateTime.now().toString());
            logger.info("已预置内置告警规则: {} (id={})", RULE_NAME, rule.getId());
        } catch (Exception e) {
            logger.warn("预置内置告警规则失败（不影响启动）", e);
        }
    }
}
