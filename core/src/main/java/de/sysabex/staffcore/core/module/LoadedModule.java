/*
 * The runtime record of one discovered module: the module itself, metadata read once, its
 * classloader and source, and a lifecycle state with a reason and a context that the module
 * manager updates. The mutable fields are volatile, so other threads see the latest state.
 */
package de.sysabex.staffcore.core.module;

/** Runtime state of one module. */
public final class LoadedModule {

    private final StaffModule module;
    private final ModuleInfo info;
    private final ClassLoader classLoader;
    private final String source;
    private volatile ModuleState state = ModuleState.DISCOVERED;
    private volatile String reason = "";
    private volatile ModuleContext context;

    LoadedModule(StaffModule module, ClassLoader classLoader, String source) {
        this.module = module;
        // info() is called once here, and info() returns this copy from then on.
        this.info = module.info();
        this.classLoader = classLoader;
        this.source = source;
    }

    public StaffModule module() {
        return module;
    }

    public ModuleInfo info() {
        return info;
    }

    public ClassLoader classLoader() {
        return classLoader;
    }

    /** "bundled" or the add-on jar file name. */
    public String source() {
        return source;
    }

    public ModuleState state() {
        return state;
    }

    public String reason() {
        return reason;
    }

    ModuleContext context() {
        return context;
    }

    void context(ModuleContext context) {
        this.context = context;
    }

    void state(ModuleState state, String reason) {
        this.state = state;
        // A null reason is stored as an empty string, so reason() never returns null, and a
        // success transition that passes null clears an older reason.
        this.reason = reason == null ? "" : reason;
    }
}
