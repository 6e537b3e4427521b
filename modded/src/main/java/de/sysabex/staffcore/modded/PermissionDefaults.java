/*
 * Decides a permission that has no explicit setting, using fixed lists of permissions granted to
 * everyone or to no one, with operator status as the final default. It also reads the operator
 * level from a system property.
 */
package de.sysabex.staffcore.modded;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class PermissionDefaults {

  public static final String OPERATOR_LEVEL_PROPERTY = "staffcore.operatorLevel";

  private static final Set<String> EVERYONE =
      Collections.unmodifiableSet(
          new HashSet<>(Arrays.asList("staffcore.report", "staffcore.ticket", "staffcore.weblink")));

  private static final Set<String> NOBODY = Collections.singleton("staffcore.protected");

  private PermissionDefaults() {}

  /**
   * Checks run in order: an explicit value wins, then the protected list denies, then defaultValue
   * or the everyone list grants, and otherwise operator status decides. For example,
   * "staffcore.report" with explicit null and operator false gives true, while
   * "staffcore.protected" with defaultValue true gives false.
   */
  public static boolean resolve(
      String permission, Boolean explicit, boolean operator, boolean defaultValue) {
    if (explicit != null) {
      return explicit;
    }
    if (NOBODY.contains(permission)) {
      return false;
    }
    if (defaultValue || EVERYONE.contains(permission)) {
      return true;
    }
    return operator;
  }

  public static int operatorLevel() {
    String value = System.getProperty(OPERATOR_LEVEL_PROPERTY);
    if (value != null) {
      try {
        // The value is trimmed, then clamped to 0..4: "7" becomes 4 and "-1" becomes 0. Text that
        // is not a number, or a missing property, gives 2.
        return Math.max(0, Math.min(4, Integer.parseInt(value.trim())));
      } catch (NumberFormatException ignored) {
      }
    }
    return 2;
  }
}
