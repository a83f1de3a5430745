/*
 * Empties FileProvider's private static sCache map by reflection, so the next content URI is built
 * from the running test's files folder rather than from an earlier test's folder.
 */
package ru.ixsarix.wearmsg;

import androidx.core.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** Robolectric gives each test a new files folder, but FileProvider keeps its roots in a static cache. */
public final class FileProviders {
    private FileProviders() {
    }

    public static void forgetRoots() throws ReflectiveOperationException {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
