/*
 * Once a day, deletes alert events older than a cutoff built from the retention setting and a
 * Clock. The public constructor reads alert.event-retention-days (30 when unset) with the system
 * default zone, and the package-private one accepts any Clock.
 */
package com.rallavex.can.task;

import com.rallavex.can.mapper.AlertEventMapper;

import java.sql.Timestamp;
import java.time.Clock;
import java.time.LocalDate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * Deletes alert events older than the configured retention days, once a day at 01:45.
 */
@Component
public class AlertEventRetentionTask {
    private static final Logger log = LoggerFactory.getLogger(AlertEventRetentionTask.class);

    private final AlertEventMapper eventMapper;
    private final int retentionDays;
    private final Clock clock;

    @Autowired
    public AlertEventRetentionTask(AlertEventMapper eventMapper,
                                   @Value("${alert.event-retention-days:30}") int retentionDays) {
        this(eventMapper, retentionDays, Clock.systemDefaultZone());
    }

    AlertEventRetentionTask(AlertEventMapper eventMapper, int retentionDays, Clock clock) {
        this.eventMapper = eventMapper;
        this.retentionDays = retentionDays;
        // A null Clock falls back to the system default zone, so cleanupOldEvents never
        // dereferences null.
        this.clock = clock == null ? Clock.systemDefaultZone() : clock;
    }

    @Scheduled(cron = "0 45 1 * * ?")
    public void cleanupOldEvents() {
        // Zero or a negative setting turns cleanup off without calling the mapper.
        if (retentionDays <= 0) {
            return;
        }
        // The cutoff is midnight, in the clock's zone, of the date retentionDays before today.
        // With 30, rows from today minus 30 days at 00:00 onward survive whatever the run time,
        // and only a nonzero deleted count is logged.
        Timestamp cutoff = Timestamp.from(LocalDate.now(clock)
                .minusDays(retentionDays)
                .atStartOfDay(clock.getZone())
                .toInstant());
        int deleted = eventMapper.deleteBefore(cutoff);
        if (deleted > 0) {
            log.info("告警事件保留清理完成 retentionDays={}, cutoff={}, deleted={}", retentionDays, cutoff, deleted);
        }
    }
}
