/*
 * Normalizes middleware type codes by trimming and upper-casing them, then rejecting any that do
 * not match the pattern. The six built-in types get display titles, and any other valid code is
 * shown as itself.
 */
package com.rallavex.can.service;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

final class MiddlewareTypeSupport {
    /**
     * One leading capital plus 1 to 49 capitals, digits or underscores, so length 2 to 50: " redis
     * " becomes "REDIS" and passes, while "r" and "9X" fail.
     */
    private static final Pattern CUSTOM_TYPE = Pattern.compile("[A-Z][A-Z0-9_]{1,49}");

    static final List<String> BUILT_IN_TYPES = List.of("POSTGRESQL", "REDIS", "KAFKA", "NACOS", "STARROCKS", "DORIS");
    static final Set<String> TYPES = Set.copyOf(BUILT_IN_TYPES);

    private static final Map<String, String> TITLES = Map.of(
            "POSTGRESQL", "PostgreSQL状态探测",
            "REDIS", "Redis状态探测",
            "KAFKA", "Kafka状态监控",
            "NACOS", "Nacos状态探测",
            "STARROCKS", "StarRocks状态监控",
            "DORIS", "Doris状态监控"
    );

    private MiddlewareTypeSupport() {
    }

    static String normalize(String middlewareType) {
        String normalized = middlewareType == null ? null : middlewareType.trim().toUpperCase(Locale.ROOT);
        if (normalized == null || !CUSTOM_TYPE.matcher(normalized).matches()) {
            throw new IllegalArgumentException("middlewareType仅支持字母、数字、下划线，且必须以字母开头，长度2-50");
        }
        return normalized;
    }

    /**
     * The lookup is exact and not normalized, so "redis" finds no title and comes back as "redis".
     */
    static String title(String middlewareType) {
        return TITLES.getOrDefault(middlewareType, middlewareType);
    }

    /**
     * Normalizes first, so an invalid code throws rather than returning false.
     */
    static boolean isBuiltIn(String middlewareType) {
        return TYPES.contains(normalize(middlewareType));
    }

    static List<String> builtInTypes() {
        return BUILT_IN_TYPES;
    }
}
