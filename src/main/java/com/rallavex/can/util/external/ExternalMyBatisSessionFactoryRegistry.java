/*
 * Caches MyBatis session factories per namespace and key, and throws away all of a namespace's
 * pools whenever the connection settings it is asked for change. Each namespace has its own lock,
 * key-to-holder map and current fingerprint; getFactory first resets the namespace if the incoming
 * fingerprint differs, then returns a cached factory or builds one through the caller's creator
 * under the lock. The config-based overload derives key and fingerprint from dbType and
 * DatabaseConfig, and refresh closes a namespace's pools and clears its fingerprint.
 */
package com.rallavex.can.util.external;

import com.rallavex.can.dto.DatabaseConfig;
import com.rallavex.can.util.Sha256Utils;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import org.apache.ibatis.session.SqlSessionFactory;
import org.springframework.stereotype.Component;

@Component
public class ExternalMyBatisSessionFactoryRegistry {

    /**
     * One lock per namespace, so building or resetting pools in one namespace does not block
     * another.
     */
    private static final class NamespaceState {
        final Object lock = new Object();
        final Map<String, ExternalMyBatisSessionFactory> cache = new ConcurrentHashMap<>();
        /**
         * Starts null, so a caller passing a null fingerprint never triggers a reset until a
         * non-null one is stored.
         */
        final AtomicReference<String> fingerprint = new AtomicReference<>(null);
    }

    private final Map<String, NamespaceState> namespaces = new ConcurrentHashMap<>();

    public SqlSessionFactory getFactory(String namespace,
                                        String dbType,
                                        DatabaseConfig config,
                                        Supplier<ExternalMyBatisSessionFactory> creator) {
        if (config == null) {
            throw new IllegalArgumentException("config must not be null");
        }
        // The key leaves out the password while the fingerprint includes it, so a password change
        // keeps the same key but alters the fingerprint, closing the old pool on this call.
        String key = computeKey(dbType, config);
        String fingerprint = computeFingerprint(dbType, config);
        return getFactory(namespace, key, fingerprint, creator);
    }

    public SqlSessionFactory getFactory(String namespace,
                                        String key,
                                        String fingerprint,
                                        Supplier<ExternalMyBatisSessionFactory> creator) {
        if (namespace == null || namespace.trim().isEmpty()) {
            throw new IllegalArgumentException("namespace must not be blank");
        }
        if (key == null || key.trim().isEmpty()) {
            throw new IllegalArgumentException("key must not be blank");
        }

        NamespaceState state = namespaces.computeIfAbsent(namespace, ns -> new NamespaceState());

        // config 变化则清理本 namespace 的所有旧 key，避免旧连接池泄漏
        String oldFp = state.fingerprint.get();
        // The unlocked read skips locking when nothing changed, and the re-read under the lock
        // lets only one thread close the pools and install the new fingerprint.
        if (!Objects.equals(oldFp, fingerprint)) {
            synchronized (state.lock) {
                oldFp = state.fingerprint.get();
                if (!Objects.equals(oldFp, fingerprint)) {
                    closeAll(state);
                    state.fingerprint.set(fingerprint);
                }
            }
        }

        ExternalMyBatisSessionFactory existing = state.cache.get(key);
        if (existing != null) {
            return existing.factory();
        }

        synchronized (state.lock) {
            // Checked again under the lock: another config may have reset the namespace since the
            // check above, and a pool must only be cached under the fingerprint it was built for.
            if (!Objects.equals(state.fingerprint.get(), fingerprint)) {
                closeAll(state);
                state.fingerprint.set(fingerprint);
            }
            existing = state.cache.get(key);
            if (existing != null) {
                return existing.factory();
            }
            // The creator runs under the namespace lock, so at most one pool per key is built at a
            // time, and a creator that throws leaves nothing cached.
            ExternalMyBatisSessionFactory created = creator.get();
            state.cache.put(key, created);
            return created.factory();
        }
    }

    /**
     * 主动刷新指定 namespace：关闭并清理该 namespace 的所有缓存连接池。
     */
    public void refresh(String namespace) {
        if (namespace == null || namespace.trim().isEmpty()) {
            return;
        }
        NamespaceState state = namespaces.get(namespace);
        if (state == null) {
            return;
        }
        synchronized (state.lock) {
            closeAll(state);
            // With null stored, the next getFactory with a non-null fingerprint resets again,
            // which only clears an already empty cache.
            state.fingerprint.set(null);
        }
    }

    private void closeAll(NamespaceState state) {
        state.cache.forEach((k, holder) -> {
            if (holder != null) {
                holder.closeQuietly();
            }
        });
        // Pools are closed first and then the entries dropped, so later lookups build fresh
        // holders.
        state.cache.clear();
    }

    private String computeKey(String dbType, DatabaseConfig config) {
        String host = safe(config.getHost());
        int port = config.getPort() == null ? 0 : config.getPort();
        String database = safe(config.getDatabase());
        String username = safe(config.getUsername());
        // Example: dbType "PostgreSQL", host " db1 ", port null, database "app", username "u"
        // gives "postgresql:db1:0:app:u".
        return String.format("%s:%s:%d:%s:%s", safeLower(dbType), host, port, database, username);
    }

    private String computeFingerprint(String dbType, DatabaseConfig config) {
        String raw = String.join("|",
                safeLower(dbType),
                safe(config.getHost()),
                String.valueOf(config.getPort() == null ? 0 : config.getPort()),
                safe(config.getDatabase()),
                safe(config.getUsername()),
                safe(config.getPassword()));
        // Hashing keeps the password out of the stored fingerprint string.
        return Sha256Utils.sha256Hex(raw);
    }

    private String safe(String s) {
        return s == null ? "" : s.trim();
    }

    private String safeLower(String s) {
        return safe(s).toLowerCase();
    }
}
