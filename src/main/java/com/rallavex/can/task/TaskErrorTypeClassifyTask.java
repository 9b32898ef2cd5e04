/*
 * Once a minute, at second 15, asks the error-type service to classify failed tasks, but only
 * while incremental sync is enabled in configuration. A running flag guarded by a private monitor
 * lets only one classification run at a time. Any overlapping trigger returns immediately instead
 * of waiting.
 */
package com.rallavex.can.task;

import com.rallavex.can.service.ConfigService;
import com.rallavex.can.service.TaskErrorTypeService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class TaskErrorTypeClassifyTask {

    private static final Logger logger = LoggerFactory.getLogger(TaskErrorTypeClassifyTask.class);

    private final Object lock = new Object();
    private volatile boolean running = false;

    @Autowired
    private ConfigService configService;

    @Autowired
    private TaskErrorTypeService taskErrorTypeService;

    /**
     * The config check comes before the lock, so a disabled feature never touches the running
     * flag.
     */
    @Scheduled(cron = "15 * * * * ?")
    public void classifyFailedTasks() {
        if (!configService.isIncrementalSyncEnabled()) {
            return;
        }
        if (!tryLock()) {
            return;
        }
        try {
            taskErrorTypeService.classifyAndUpdateFailedTasks();
        } catch (Throwable e) {
            logger.warn("失败任务错误类型分类任务执行失败", e);
        } finally {
            unlock();
        }
    }

    /**
     * Testing and setting the flag inside one synchronized block makes the check-and-claim atomic:
     * of two concurrent callers only one sees false and proceeds.
     */
    private boolean tryLock() {
        synchronized (lock) {
            if (running) {
                logger.debug("失败任务错误类型分类任务已在运行，跳过本轮");
                return false;
            }
            running = true;
            return true;
        }
    }

    private void unlock() {
        synchronized (lock) {
            running = false;
            lock.notifyAll();
        }
    }
}
