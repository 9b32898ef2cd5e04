/*
 * Manages stored middleware monitoring targets. Create and update copy the input into a fresh row
 * (trimmed text, normalized type, default enabled flag), validate it, write it through the mapper
 * and read it back. The class-level annotation puts every public method in a Spring transaction,
 * so an update's existence check, write and read-back share one transaction.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.MiddlewareTargetDTO;
import com.rallavex.can.mapper.MiddlewareTargetMapper;

import java.util.Collections;
import java.util.List;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional
public class MiddlewareTargetService {
    private final MiddlewareTargetMapper mapper;
    private final PrometheusDatasourceService datasourceService;

    public MiddlewareTargetService(MiddlewareTargetMapper mapper, PrometheusDatasourceService datasourceService) {
        this.mapper = mapper;
        this.datasourceService = datasourceService;
    }

    /**
     * A null from the mapper becomes an empty list, so callers need no null check.
     */
    public List<MiddlewareTargetDTO> list() {
        List<MiddlewareTargetDTO> rows = mapper.selectAll();
        return rows == null ? Collections.emptyList() : rows;
    }

    /**
     * Validation runs before the insert, so invalid input writes nothing; the row is then read
     * back by the id it holds after the insert.
     */
    public MiddlewareTargetDTO create(MiddlewareTargetDTO input) {
        MiddlewareTargetDTO row = buildRow(input, null);
        validate(row);
        mapper.insert(row);
        return mapper.findById(row.getId());
    }

    /**
     * The id and existence checks come before any field checks, so a missing target is reported
     * even when the input is also invalid.
     */
    public MiddlewareTargetDTO update(Long id, MiddlewareTargetDTO input) {
        if (id == null) throw new IllegalArgumentException("id不能为空");
        if (mapper.findById(id) == null) throw new IllegalArgumentException("中间件监控目标不存在");
        MiddlewareTargetDTO row = buildRow(input, id);
        validate(row);
        mapper.update(row);
        return mapper.findById(id);
    }

    public void delete(Long id) {
        mapper.delete(id);
    }

    /**
     * The id always comes from the argument, never from the input. A null input still reaches
     * normalize, which throws on a null type. Enabled is true when the input or its flag is null;
     * only Boolean.FALSE gives false. Remark is kept untrimmed.
     */
    private MiddlewareTargetDTO buildRow(MiddlewareTargetDTO input, Long id) {
        MiddlewareTargetDTO row = new MiddlewareTargetDTO();
        row.setId(id);
        row.setName(trim(input == null ? null : input.getName()));
        row.setMiddlewareType(MiddlewareTypeSupport.normalize(input == null ? null : input.getMiddlewareType()));
        row.setDatasourceId(input == null ? null : input.getDatasourceId());
        row.setEnvironment(trim(input == null ? null : input.getEnvironment()));
        row.setLabelSelector(trim(input == null ? null : input.getLabelSelector()));
        row.setEnabled(input == null || input.getEnabled() == null || input.getEnabled());
        row.setRemark(input == null ? null : input.getRemark());
        return row;
    }

    /**
     * Checks run in a fixed order (name, datasource id, datasource lookup, label selector), so the
     * first failing one decides the error.
     */
    private void validate(MiddlewareTargetDTO row) {
        if (isBlank(row.getName())) throw new IllegalArgumentException("name不能为空");
        if (row.getDatasourceId() == null) throw new IllegalArgumentException("datasourceId不能为空");
        datasourceService.findForQuery(row.getDatasourceId());
        if (isBlank(row.getLabelSelector())) throw new IllegalArgumentException("labelSelector不能为空");
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private String trim(String value) {
        return value == null ? null : value.trim();
    }
}
