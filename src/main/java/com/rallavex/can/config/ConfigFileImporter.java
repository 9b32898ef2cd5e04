/*
 * Imports a local YAML settings file into the system settings during bean initialization, but only
 * when can.config.file holds non-blank text. Every failure, whether a missing file or a failed
 * import, is rethrown as IllegalStateException so that startup aborts; an import that applies no
 * sections only logs a warning.
 */
package com.rallavex.can.config;

import com.rallavex.can.service.ConfigFileService;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 启动时若配置了 {@code can.config.file}（或环境变量 {@code CAN_CONFIG_FILE}），
 * 将本地 YAML 同步到系统设置。
 */
@Component
@DependsOn("databaseInitializer")
public class ConfigFileImporter {

    private static final Logger logger = LoggerFactory.getLogger(ConfigFileImporter.class);

    @Value("${can.config.file:}")
    private String configFilePath;

    @Autowired
    private ConfigFileService configFileService;

    @PostConstruct
    public void syncFromFile() {
        if (!StringUtils.hasText(configFilePath)) {
            return;
        }
        // Surrounding whitespace in the property is dropped before the path is built, so a padded
        // value still resolves.
        String trimmed = configFilePath.trim();
        Path path = Path.of(trimmed);
        // 显式配置外部参数文件时，文件缺失/非普通文件直接失败，中止启动。
        if (!Files.exists(path) || !Files.isRegularFile(path)) {
            throw new IllegalStateException("指定的配置文件不存在或不是普通文件: " + path.toAbsolutePath());
        }
        logger.info("检测到启动配置文件，开始同步系统设置: {}", path.toAbsolutePath());
        try (InputStream in = Files.newInputStream(path)) {
            List<String> applied = configFileService.importYaml(in);
            // importYaml returns the names of the applied sections; an empty list means the file
            // was read but matched none of them.
            if (applied.isEmpty()) {
                logger.warn("配置文件未包含任何可识别的配置段，未做任何修改: {}", path.toAbsolutePath());
            } else {
                logger.info("系统设置同步完成，已应用配置段: {}", String.join(", ", applied));
            }
        } catch (Exception e) {
            // Wrapping with the cause's message keeps both the file path and the root error in the
            // startup failure.
            throw new IllegalStateException("同步配置文件失败: " + path.toAbsolutePath() + " -> " + e.getMessage(), e);
        }
    }

}
