/*
 * A minimal add-on module that the runtime test writes into a jar's service file. The test can
 * then check that external modules are found and enabled.
 */
package de.sysabex.staffcore.core;

import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.module.ModuleInfo;
import de.sysabex.staffcore.core.module.StaffModule;

/** The module of the add-on jar that StaffCoreRuntimeTest places in modules/. */
public final class AddonFixture implements StaffModule {
    @Override
    public ModuleInfo info() {
        // The id "fixture-addon" is what the runtime test looks up to check the module's state.
        return ModuleInfo.builder("fixture-addon").build();
    }

    /**
     * Left empty on purpose, so enabling cannot fail, and the test only checks whether loading
     * worked.
     */
    @Override
    public void onEnable(final ModuleContext context) {
    }
}
