/*
 * Loads the classes of a single add-on jar and asks the parent loader first, which is
 * URLClassLoader's default order.
 */
package de.sysabex.staffcore.core.module;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of one add-on jar from the {@code modules} folder. It asks the parent first, so
 * an add-on sees the very same StaffModule and API classes as the plugin; a jar-local copy of
 * them would make the module fail the StaffModule check.
 */
final class AddonClassLoader extends URLClassLoader {

    static {
        // Add-ons may load classes from several threads (async tasks during enable).
        registerAsParallelCapable();
    }

    AddonClassLoader(URL jar, ClassLoader parent) {
        // The jar is the only URL, so a class found neither in the parent nor in this jar fails to
        // load.
        super(new URL[]{jar}, parent);
    }
}
