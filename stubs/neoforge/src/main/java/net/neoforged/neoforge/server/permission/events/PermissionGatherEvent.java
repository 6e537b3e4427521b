// Stand-in for NeoForge's PermissionGatherEvent, only the Nodes event in which mods add their nodes.
package net.neoforged.neoforge.server.permission.events;

import java.util.ArrayList;
import java.util.List;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.server.permission.nodes.PermissionNode;

public abstract class PermissionGatherEvent extends Event {
    public static class Nodes extends PermissionGatherEvent {
        private final List<PermissionNode<?>> nodes = new ArrayList<>();

        public void addNodes(Iterable<PermissionNode<?>> nodes) {
            nodes.forEach(this.nodes::add);
        }

        public List<PermissionNode<?>> getNodes() {
            return nodes;
        }
    }
}
