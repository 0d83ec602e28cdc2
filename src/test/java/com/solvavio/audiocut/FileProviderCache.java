package com.solvavio.audiocut;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * Test helper: FileProvider keeps the folders of the first app it served in a static cache, and every
 * Robolectric test gets new folders in the same JVM, so tests that share files clear it first.
 */
final class FileProviderCache {
    private FileProviderCache() {
    }

    static void clear() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
