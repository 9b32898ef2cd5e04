/*
 * Manages Prometheus datasource rows and hands out the enabled ones, with their auth settings, for
 * querying. Writes go through buildRow, which normalizes fields and serializes the auth map into
 * the authConfig JSON text, and then through validate, which checks that the name is unique and
 * the base URL is http(s). findForQuery is what the other services call before a Prometheus
 * request; it parses authConfig back into the auth map on the row it returns.
 */
package com.rallavex.can.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rallavex.can.dto.PrometheusDatasourceDTO;
import com.rallavex.can.mapper.PrometheusDatasourceMapper;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Each public method runs inside a Spring transaction.
 */
@Service
@Transactional
public class PrometheusDatasourceService {
    private final PrometheusDatasourceMapper mapper;
    private final ObjectMapper objectMapper;

    public PrometheusDatasourceService(PrometheusDatasourceMapper mapper, ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.objectMapper = objectMapper;
    }

    public List<PrometheusDatasourceDTO> list() {
        List<PrometheusDatasourceDTO> rows = mapper.selectAll();
        return rows == null ? Collections.emptyList() : rows;
    }

    public List<PrometheusDatasourceDTO> listEnabled() {
        List<PrometheusDatasourceDTO> rows = mapper.selectEnabled();
        return rows == null ? Collections.emptyList() : rows;
    }

    public PrometheusDatasourceDTO create(PrometheusDatasourceDTO input) {
        PrometheusDatasourceDTO row = buildRow(input, null);
        validate(row);
        mapper.insert(row);
        // buildRow left the id null, so this read-back relies on insert filling in the generated
        // key.
        return mapper.findById(row.getId());
    }

    public PrometheusDatasourceDTO update(Long id, PrometheusDatasourceDTO input) {
        if (id == null) throw new IllegalArgumentException("id不能为空");
        if (mapper.findById(id) == null) throw new IllegalArgumentException("Prometheus数据源不存在");
        PrometheusDatasourceDTO row = buildRow(input, id);
        validate(row);
        mapper.update(row);
        return mapper.findById(id);
    }

    public void delete(Long id) {
        // There is no existence check; any id is passed to the mapper as is.
        mapper.delete(id);
    }

    /**
     * The enabled datasource with this id, with auth parsed from authConfig; a null, unknown or
     * disabled id is refused.
     */
    public PrometheusDatasourceDTO findForQuery(Long id) {
        if (id == null) throw new IllegalArgumentException("datasourceId不能为空");
        PrometheusDatasourceDTO row = mapper.findById(id);
        if (row == null) throw new IllegalArgumentException("Prometheus数据源不存在: " + id);
        // Only Boolean.TRUE passes, so a null enabled flag counts as disabled.
        if (!Boolean.TRUE.equals(row.getEnabled())) throw new IllegalArgumentException("Prometheus数据源已禁用: " + row.getName());
        // authConfig is parsed again on every call, so bad JSON in a stored row surfaces here as
        // IllegalArgumentException.
        row.setAuth(readAuth(row.getAuthConfig()));
        return row;
    }

    private PrometheusDatasourceDTO buildRow(PrometheusDatasourceDTO input, Long id) {
        PrometheusDatasourceDTO row = new PrometheusDatasourceDTO();
        row.setId(id);
        row.setName(trim(input == null ? null : input.getName()));
        row.setBaseUrl(trim(input == null ? null : input.getBaseUrl()));
        String authType = trim(input == null ? null : input.getAuthType());
        // The type is upper-cased with the root locale, so "basic" is stored as "BASIC"; blank or
        // null becomes NONE.
        row.setAuthType(isBlank(authType) ? "NONE" : authType.toUpperCase(Locale.ROOT));
        Map<String, Object> auth = input == null ? null : input.getAuth();
        // An auth map on the input wins over its authConfig text; with neither, auth is an empty
        // map, stored as "{}".
        if (auth == null) auth = readAuth(input == null ? null : input.getAuthConfig());
        row.setAuthConfig(writeJson(auth));
        // The timeout is stored as given, including null, with no default or range check.
        row.setTimeoutSec(input == null ? null : input.getTimeoutSec());
        row.setEnabled(input == null || input.getEnabled() == null || input.getEnabled());
        row.setRemark(input == null ? null : input.getRemark());
        return row;
    }

    private void validate(PrometheusDatasourceDTO row) {
        if (isBlank(row.getName())) throw new IllegalArgumentException("name不能为空");
        // Names are compared trimmed and case-sensitively against every row, skipping the row's
        // own id; on create the row id is null, so any equal name clashes.
        for (PrometheusDatasourceDTO other : list()) {
            if (row.getName().equals(trim(other.getName())) && !other.getId().equals(row.getId())) {
                throw new IllegalArgumentException("Prometheus数据源名称已存在: " + row.getName());
            }
        }
        // Lower-cased only for the check, so the stored URL keeps its case; a null URL becomes ""
        // and fails.
        String url = row.getBaseUrl() == null ? "" : row.getBaseUrl().toLowerCase(Locale.ROOT);
        if (!url.matches("https?://[^\\s/]+.*")) throw new IllegalArgumentException("baseUrl必须是http(s)地址");
    }

    private Map<String, Object> readAuth(String json) {
        // Blank text gives a new, mutable empty map rather than an error.
        if (isBlank(json)) return new LinkedHashMap<>();
        try {
            Map<String, Object> auth = objectMapper.readValue(json, new TypeReference<Map<String, Object>>() {});
            // A JSON null literal also yields an empty map.
            return auth == null ? new LinkedHashMap<>() : auth;
        } catch (Exception e) {
            throw new IllegalArgumentException("authConfig不是合法的JSON对象");
        }
    }

    private String writeJson(Map<String, Object> auth) {
        try {
            // A null map is written as "{}".
            return objectMapper.writeValueAsString(auth == null ? Collections.emptyMap() : auth);
        } catch (Exception e) {
            throw new IllegalArgumentException("authConfig无法序列化");
        }
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
