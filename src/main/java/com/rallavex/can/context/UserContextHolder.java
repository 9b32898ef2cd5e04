package com.rallavex.can.context;

/**
 * Per-request user and tenant, set by UserContextInterceptor and cleared after the request.
 */
public final class UserContextHolder {
    /**
     * Element 0 is the username and element 1 the tenant id.
     */
    private static final ThreadLocal<String[]> CONTEXT = new ThreadLocal<>();

    private UserContextHolder() {
    }

    public static void setContext(String username, String tenantId) {
        CONTEXT.set(new String[]{username, tenantId});
    }

    public static void clear() {
        // remove() drops the entry, so a reused pooled thread starts the next request with no
        // context.
        CONTEXT.remove();
    }

    /**
     * The tenant of the current request, or null (all tenants) when none is set.
     */
    public static String optionalTenantId() {
        String[] context = CONTEXT.get();
        // A blank tenant id counts as unset, the same as no context at all.
        if (context == null || context[1] == null || context[1].trim().isEmpty()) {
            return null;
        }
        return context[1];
    }
}
