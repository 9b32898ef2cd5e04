/*
 * Loads a JSON dashboard config bundle into the system during bean initialization. It tries the
 * external file first, then two classpath locations, and imports only from the first one that
 * exists. Each source helper returns true once it has imported, which ends the chain in init, and
 * false when that source is absent. The dashboard.config-bundle.import-enabled flag, true by
 * default, turns the whole step off, and any error is only logged, so startup continues.
 */
package com.rallavex.can.config;

import com.rallavex.can.dto.DashboardConfigBundleDTO;
import com.rallavex.can.service.DashboardConfigBundleService;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.annotation.PostConstruct;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.DependsOn;
import org.springframework.core.io.Resource;
import org.springframework.core.io.ResourceLoader;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Import dashboard config bundle at startup.
 * Sources, first found wins: external file, then classpath bootstrap/default_config.json,
 * then classpath default_config.json.
 */
@Component
@DependsOn("databaseInitializer")
public class DashboardConfigBundleInitializer {

    private static final Logger logger = LoggerFactory.getLogger(DashboardConfigBundleInitializer.class);

    private final DashboardConfigBundleService service;
    private final ObjectMapper objectMapper;
    private final ResourceLoader resourceLoader;
    private final boolean importEnabled;
    private final String externalPath;

    /**
     * Defaults are import on and external path ./config/default_config.json, which resolves
     * against the process working directory.
     */
    public DashboardConfigBundleInitializer(
            DashboardConfigBundleService service,
            ObjectMapper objectMapper,
            ResourceLoader resourceLoader,
            @Value("${dashboard.config-bundle.import-enabled:true}") boolean importEnabled,
            @Value("${dashboard.config-bundle.external-path:./config/default_config.json}") String externalPath) {
        this.service = service;
        this.objectMapper = objectMapper;
        this.resourceLoader = resourceLoader;
        this.importEnabled = importEnabled;
        this.externalPath = externalPath;
    }

    @PostConstruct
    public void init() {
        if (!importEnabled) {
            logger.info("dashboard config bundle import disabled");
            return;
        }
        try {
            // An exception from a source that exists propagates straight to the catch below, so a
            // broken external file does not fall back to the classpath copies.
            if (importExternalFile()) {
                return;
            }
            if (importClasspathResource("classpath:bootstrap/default_config.json")) {
                return;
            }
            importClasspathResource("classpath:default_config.json");
        } catch (Exception e) {
            // 导入失败仅记录警告，不中断启动。
            logger.warn("dashboard config bundle import failed (ignored): {}", e.getMessage());
        }
    }

    private boolean importExternalFile() throws Exception {
        // A blank path disables the external source and moves on to the classpath ones.
        if (!StringUtils.hasText(externalPath)) {
            return false;
        }
        Path path = Path.of(externalPath);
        // isRegularFile is false both for a missing path and for a directory, so either case falls
        // through to the next source.
        if (!Files.isRegularFile(path)) {
            logger.info("dashboard config bundle external file not found: {}", path.toAbsolutePath());
            return false;
        }
        try (InputStream in = Files.newInputStream(path)) {
            // The source label passed on is used only in the summary log line.
            importStream(in, path.toString());
        }
        return true;
    }

    private boolean importClasspathResource(String location) throws Exception {
        Resource resource = resourceLoader.getResource(location);
        if (!resource.exists()) {
            logger.info("dashboard config bundle resource not found: {}", location);
            return false;
        }
        try (InputStream in = resource.getInputStream()) {
            importStream(in, location);
        }
        return true;
    }

    private void importStream(InputStream in, String source) throws Exception {
        // Jackson maps the whole stream onto the bundle DTO; malformed JSON throws here, before
        // anything reaches the service.
        DashboardConfigBundleDTO bundle = objectMapper.readValue(in, DashboardConfigBundleDTO.class);
        DashboardConfigBundleDTO.ImportResult result = service.importBundle(bundle);
        // A null result from the service is replaced with an empty one so the summary log below
        // can still read its counts.
        if (result == null) {
            result = new DashboardConfigBundleDTO.ImportResult();
        }
        logger.info(
                "dashboard config bundle imported from {}: sections={}, charts={}, alertRules={}, warnings={}",
                source,
                result.getInsertedSections(),
                result.getInsertedCharts(),
                result.getInsertedAlertRules(),
                result.getWarnings().size());
    }
}
