/*
 * Keeps alert channel records and sends through them. create and update pass input through
 * buildRow, which trims and normalises fields and settles the config, then validate, then write,
 * and finally re-read the row and hydrate it so the returned config map is parsed from the stored
 * JSON. Sending and testing hydrate the stored channel and hand it to AlertDeliveryService; delete
 * drops rule-channel links before the channel itself.
 */
package com.rallavex.can.service;

import com.rallavex.can.dto.AlertChannelDTO;
import com.rallavex.can.mapper.AlertChannelMapper;
import com.rallavex.can.mapper.AlertRuleChannelMapper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * 告警渠道维护、测试与告警发送。单个渠道发送失败只记录在结果文本中，不影响其它渠道。
 */
@Service
public class AlertChannelService {
    /**
     * Checked after buildRow trims and upper-cases the type, so ' wecom_robot ' is accepted as
     * WECOM_ROBOT.
     */
    private static final Set<String> CHANNEL_TYPES = Set.of("EMAIL_SMTP", "FEISHU_ROBOT", "WECOM_ROBOT", "DINGTALK_ROBOT", "CUSTOM_HTTP");
    /**
     * The anonymous subclass keeps the generic type at runtime so Jackson builds a LinkedHashMap,
     * preserving JSON key order.
     */
    private static final TypeReference<LinkedHashMap<String, Object>> MAP_TYPE = new TypeReference<>() { };

    private final AlertChannelMapper mapper;
    private final AlertRuleChannelMapper ruleChannelMapper;
    private final AlertDeliveryService deliveryService;
    private final ObjectMapper objectMapper;

    public AlertChannelService(AlertChannelMapper mapper,
                               AlertRuleChannelMapper ruleChannelMapper,
                               AlertDeliveryService deliveryService,
                               ObjectMapper objectMapper) {
        this.mapper = mapper;
        this.ruleChannelMapper = ruleChannelMapper;
        this.deliveryService = deliveryService;
        this.objectMapper = objectMapper;
    }

    /**
     * Returns one result text per channel id, in input order. A null id is reported as a missing
     * channel under the key null; a repeated id is sent again and its later text replaces the
     * earlier one in the same map slot.
     */
    public Map<Long, String> sendAlertToChannels(List<Long> channelIds, AlertDeliveryService.AlertMessage message) {
        Map<Long, String> results = new LinkedHashMap<>();
        if (channelIds == null) {
            return results;
        }
        for (Long channelId : channelIds) {
            try {
                AlertChannelDTO channel = channelId == null ? null : mapper.findById(channelId);
                if (channel == null) {
                    results.put(channelId, "告警渠道不存在");
                } else if (!Boolean.TRUE.equals(channel.getEnabled())) {
                    results.put(channelId, "渠道已停用，未发送");
                } else {
                    results.put(channelId, deliveryService.sendAlert(hydrate(channel), message));
                }
            } catch (Exception e) {
                // Also catches a config parse failure from hydrate, so one bad channel does not
                // stop the others; a null exception message falls back to the class name.
                results.put(channelId, e.getMessage() == null ? "告警消息发送失败: " + e.getClass().getSimpleName() : e.getMessage());
            }
        }
        return results;
    }

    public List<AlertChannelDTO> list() {
        // One row with unreadable configJson makes the whole list call throw
        // IllegalArgumentException.
        return mapper.selectAll().stream().map(this::hydrate).toList();
    }

    public AlertChannelDTO create(AlertChannelDTO input) {
        AlertChannelDTO row = buildRow(input, null);
        validate(row);
        mapper.insert(row);
        // buildRow gave the row a null id, so this read-back finds the new row only if insert
        // writes the generated key back into row.
        return hydrate(mapper.findById(row.getId()));
    }

    public AlertChannelDTO update(Long id, AlertChannelDTO input) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        if (mapper.findById(id) == null) {
            throw new IllegalArgumentException("告警渠道不存在");
        }
        // The row holds input values only, not the stored ones: omitting enabled sets it to true
        // and omitting remark passes null.
        AlertChannelDTO row = buildRow(input, id);
        validate(row);
        mapper.update(row);
        return hydrate(mapper.findById(id));
    }

    public void delete(Long id) {
        if (id == null) {
            throw new IllegalArgumentException("id不能为空");
        }
        ruleChannelMapper.deleteByChannelId(id);
        mapper.delete(id);
    }

    public String test(Long id) {
        AlertChannelDTO channel = id == null ? null : mapper.findById(id);
        if (channel == null) {
            throw new IllegalArgumentException("告警渠道不存在");
        }
        // Sends whether or not the channel is enabled, unlike sendAlertToChannels.
        return deliveryService.sendTest(hydrate(channel));
    }

    private AlertChannelDTO buildRow(AlertChannelDTO input, Long id) {
        if (input == null) {
            throw new IllegalArgumentException("请求体不能为空");
        }
        AlertChannelDTO row = new AlertChannelDTO();
        row.setId(id);
        row.setName(input.getName() == null ? null : input.getName().trim());
        row.setChannelType(input.getChannelType() == null ? null : input.getChannelType().trim().toUpperCase(Locale.ROOT));
        row.setEnabled(input.getEnabled() == null || input.getEnabled());
        // The config map wins over a configJson string, as for recovery actions.
        Map<String, Object> config = input.getConfig() != null && !input.getConfig().isEmpty()
                ? new LinkedHashMap<>(input.getConfig())
                : readMap(input.getConfigJson());
        // An empty config map counts as absent, so configJson is parsed instead; with both empty
        // the row gets {} and configJson '{}'. Re-serialising the map stores normalised JSON.
        row.setConfig(config);
        row.setConfigJson(writeJson(config));
        row.setRemark(input.getRemark());
        return row;
    }

    private void validate(AlertChannelDTO row) {
        if (!StringUtils.hasText(row.getName())) {
            throw new IllegalArgumentException("名称不能为空");
        }
        if (row.getChannelType() == null || !CHANNEL_TYPES.contains(row.getChannelType())) {
            throw new IllegalArgumentException("channelType无效");
        }
    }

    private AlertChannelDTO hydrate(AlertChannelDTO row) {
        if (row != null) {
            row.setConfig(readMap(row.getConfigJson()));
        }
        return row;
    }

    private Map<String, Object> readMap(String json) {
        // Null or blank JSON yields an empty, mutable map rather than null.
        if (!StringUtils.hasText(json)) {
            return new LinkedHashMap<>();
        }
        try {
            return objectMapper.readValue(json, MAP_TYPE);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("渠道配置不是有效的JSON: " + e.getOriginalMessage());
        }
    }

    private String writeJson(Object value) {
        try {
            return objectMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("渠道配置无法序列化");
        }
    }
}
