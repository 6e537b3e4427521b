// Stand-in for NeoForge's PermissionDynamicContext: a value a permission check carries.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContext<T>(PermissionDynamicContextKey<T> key, T value) {
}
