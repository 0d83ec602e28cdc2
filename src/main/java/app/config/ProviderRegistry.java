/*
 * Keeps one process-wide map from string keys to resolvers that compute a string from a
 * ServiceContext.
 */
package app.config;

import java.util.HashMap;
import java.util.Map;

public final class ProviderRegistry {
    private static final Map<String, ValueResolver> resolvers = new HashMap<>();

    /**
     * Returns the live map itself, so callers' changes affect every later lookup.
     */
    public static Map<String, ValueResolver> getResolvers() {
        return resolvers;
    }

    public static void register(String key, ValueResolver resolver) {
        // Replaces any resolver already stored under the same key.
        resolvers.put(key, resolver);
    }

    public interface ValueResolver {
        String resolve(ServiceContext context);
    }
}
