/*
 * Carries one batch change applied to several alert rules, together with the outcome for each
 * rule. The request names rule ids and, optionally, an enabled flag, a channel mode with channel
 * ids and a recovery action. Result gathers one Item per rule and keeps running success and
 * failure counts.
 */
package com.rallavex.can.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
public class AlertRuleBatchUpdateDTO {
    private List<Long> ruleIds;
    private Boolean enabled;
    /** REPLACE, APPEND or REMOVE; blank keeps the channels. */
    private String channelMode;
    private List<Long> channelIds;
    private AlertRecoveryActionDTO recoveryAction;

    @Data
    public static class Result {
        private int successCount;
        private int failureCount;
        private List<Item> items = new ArrayList<>();

        /**
         * Each add method bumps its own counter and appends an Item. The counts match the items
         * list as long as entries are added only through these two methods, not through the Lombok
         * setters.
         */
        public void addSuccess(Long ruleId, String message) {
            successCount++;
            items.add(new Item(ruleId, true, message));
        }

        public void addFailure(Long ruleId, String message) {
            failureCount++;
            items.add(new Item(ruleId, false, message));
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    public static class Item {
        private Long ruleId;
        private Boolean success;
        private String message;
    }
}
