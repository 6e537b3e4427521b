package de.sysabex.staffcore.module.protection;

import java.util.List;
import java.util.UUID;

/**
 * protect, unprotect and listed concern stored entries; isProtected also honours
 * PROTECTED_PERMISSION.
 */
public interface ProtectionService {

    /** Players holding this permission count as protected even without a stored entry. */
    String PROTECTED_PERMISSION = "staffcore.protected";
    String BYPASS_PERMISSION = "staffcore.protection.bypass";

    boolean isProtected(UUID uniqueId);

    boolean protect(UUID uniqueId, String name, String addedBy);

    boolean unprotect(UUID uniqueId);

    List<String> listed();
}
