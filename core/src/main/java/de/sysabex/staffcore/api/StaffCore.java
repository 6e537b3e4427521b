/*
 * Public API: plugin version, running platform, enabled module ids, and lookup of registered
 * services by type.
 */
package de.sysabex.staffcore.api;

import java.util.Optional;
import java.util.Set;

public interface StaffCore {

    String version();

    PlatformType platform();

    Set<String> enabledModules();

    boolean isModuleEnabled(String moduleId);

    <T> Optional<T> service(Class<T> type);
}
