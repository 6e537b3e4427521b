/*
 * Computes a load order for modules from their hard and soft dependencies and reports which ones
 * cannot load. sort first drops every module whose hard dependency is absent, repeating until
 * nothing changes, then runs kahn on the rest: once with soft edges, and again with hard edges
 * alone for whatever is left. Modules still unordered are marked as a cycle, and Result bundles
 * the order with rejection states and reasons.
 */
package de.sysabex.staffcore.core.module;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Resolves module load order from hard/soft dependencies. Fehlende
 * Muss-Abhängigkeiten → MISSING_DEPENDENCY (transitiv).
 * Zyklen → DEPENDENCY_CYCLE. Kahn-Topologie, tie-breaker id.
 */
public final class ModuleSorter {

    private ModuleSorter() {
    }

    public static Result sort(Collection<ModuleInfo> candidates) {
        // Keyed by id in a TreeMap, so a later candidate with the same id replaces an earlier one
        // and every pass walks ids in sorted order.
        Map<String, ModuleInfo> present = new TreeMap<>();
        for (ModuleInfo info : candidates) {
            present.put(info.id(), info);
        }
        Map<String, ModuleState> rejected = new LinkedHashMap<>();
        Map<String, String> reasons = new LinkedHashMap<>();

        // Muss-Abhängigkeiten transitiv gegen anwesende Module prüfen.
        boolean changed = true;
        // Removing one module can strand others, hence the repeat: with A needing B, B needing C
        // and C absent, the first pass drops B, the second drops A, and the third changes nothing.
        while (changed) {
            changed = false;
            // Iterates a copy because the loop removes from present.
            for (ModuleInfo info : new ArrayList<>(present.values())) {
                for (String dep : info.depends()) {
                    if (!present.containsKey(dep)) {
                        present.remove(info.id());
                        rejected.put(info.id(), ModuleState.MISSING_DEPENDENCY);
                        // Only the first missing dependency found is recorded.
                        reasons.put(info.id(), "requires module '" + dep + "'");
                        changed = true;
                        break;
                    }
                }
            }
        }

        // Kahn: erst mit Soll-Kanten, bei Reststand mit Muss-Kanten allein versuchen,
        // um Module aus harmlosen Soll-Zyklen zu retten.
        List<String> order = new ArrayList<>();
        Set<String> remaining = new TreeSet<>(present.keySet());
        // Soft edges only count toward ids still in remaining, so a soft dependency on an absent
        // module is ignored. If A and B soft-depend on each other, this pass orders neither, and
        // the hard-only pass then orders both.
        kahn(present, remaining, order, true);
        if (!remaining.isEmpty()) {
            kahn(present, remaining, order, false);
        }
        // Whatever kahn could not order is either in a cycle or waits on one, and all of them
        // share one reason listing the full remaining set.
        for (String id : remaining) {
            rejected.put(id, ModuleState.DEPENDENCY_CYCLE);
            reasons.put(id, "dependency cycle among " + remaining);
        }

        List<ModuleInfo> sorted = new ArrayList<>();
        for (String id : order) {
            sorted.add(present.get(id));
        }
        return new Result(sorted, rejected, reasons);
    }

    private static void kahn(Map<String, ModuleInfo> present, Set<String> remaining,
            List<String> order, boolean withSoft) {
        Map<String, Integer> inDegree = new HashMap<>();
        Map<String, List<String>> dependents = new HashMap<>();
        for (String id : remaining) {
            inDegree.put(id, 0);
        }
        for (String id : remaining) {
            for (String dep : dependenciesOf(present.get(id), withSoft)) {
                if (remaining.contains(dep)) {
                    inDegree.put(id, inDegree.get(id) + 1);
                    dependents.computeIfAbsent(dep, k -> new ArrayList<>()).add(id);
                }
            }
        }
        // Sorted, so among modules that are ready at the same time the smallest id comes first.
        TreeSet<String> ready = new TreeSet<>();
        for (Map.Entry<String, Integer> entry : inDegree.entrySet()) {
            if (entry.getValue() == 0) {
                ready.add(entry.getKey());
            }
        }
        while (!ready.isEmpty()) {
            String id = ready.pollFirst();
            order.add(id);
            remaining.remove(id);
            for (String dependent : dependents.getOrDefault(id, Collections.emptyList())) {
                int degree = inDegree.get(dependent) - 1;
                inDegree.put(dependent, degree);
                if (degree == 0) {
                    ready.add(dependent);
                }
            }
        }
    }

    private static Set<String> dependenciesOf(ModuleInfo info, boolean withSoft) {
        // The set merges a dependency named twice, or as both hard and soft, into one edge.
        Set<String> result = new TreeSet<>(info.depends());
        if (withSoft) {
            result.addAll(info.softDepends());
        }
        return result;
    }

    public static final class Result {
        private final List<ModuleInfo> order;
        private final Map<String, ModuleState> rejected;
        private final Map<String, String> reasons;

        /**
         * Read-only views over fresh collections from sort. rejected keeps insertion order:
         * missing dependencies first, then cycles in id order.
         */
        Result(List<ModuleInfo> order, Map<String, ModuleState> rejected, Map<String, String> reasons) {
            this.order = Collections.unmodifiableList(order);
            this.rejected = Collections.unmodifiableMap(rejected);
            this.reasons = Collections.unmodifiableMap(reasons);
        }

        public List<ModuleInfo> order() {
            return order;
        }

        public Map<String, ModuleState> rejected() {
            return rejected;
        }

        public Map<String, String> reasons() {
            return reasons;
        }
    }
}
