// Stand-in for NeoForge's PermissionDynamicContextKey: names a value a permission check may carry.
package net.neoforged.neoforge.server.permission.nodes;

public record PermissionDynamicContextKey<T>(Class<T> type, String name) {
}
