/*
 * Forwards violations reported by the anticheat plugins in SOURCES to PlayerEvents as
 * AnticheatFlag objects, reaching every anticheat API only through reflection. register hooks each
 * enabled plugin in one of three ways: GrimAC through its own event bus with its Bukkit event as
 * fallback, MLSAC through an internal bus found by searching the plugin's fields, and all others
 * through a MONITOR Bukkit listener. Each path ends in handle, which turns the raw event into a
 * flag with read and fires it. read tries getter names through call and method, which cache
 * lookups in the static METHODS map shared by all instances.
 */
package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.event.AnticheatFlag;
import de.sysabex.staffcore.core.event.PlayerEvents;
import de.sysabex.staffcore.core.platform.PluginLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.EventExecutor;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

// Forwards anticheat violations to the staff events. The anticheat APIs are reached only through
// reflection: their classes are looked up at runtime, and a hook that fails leaves the others working
final class BukkitAnticheatHooks implements Listener {

    // plugin name and the event class fired on a violation
    static final String[][] SOURCES = {
            { "GrimAC", "ac.grim.grimac.api.events.FlagEvent" },
            { "Vulcan", "me.frep.vulcan.api.event.VulcanFlagEvent" },
            { "Spartan", "me.vagdedes.spartan.api.PlayerViolationEvent" },
            { "Matrix", "me.rerere.matrix.api.events.PlayerViolationEvent" },
            { "MLSAC", "italy.mlsac.net.scoring.AlertEvent" }
    };

    /**
     * Name of MLSAC's bus class; it is loaded through MLSAC's class loader, and an instance of it
     * is then located with find among the plugin's fields.
     */
    static final String MLSAC_BUS = "italy.mlsac.net.bus.EventBus";

    private final PlayerEvents events;
    private final PluginLogger logger;
    /**
     * register appends to this list and returns the list itself, so each hooked anticheat name is
     * added once per register call.
     */
    private final List<String> hooked = new ArrayList<>();

    BukkitAnticheatHooks(PlayerEvents events, PluginLogger logger) {
        this.events = events;
        this.logger = logger;
    }

    /**
     * Only plugins that are enabled at the time of the call are hooked; an anticheat enabled
     * afterwards is not picked up.
     */
    List<String> register(Plugin owner) {
        PluginManager manager = Bukkit.getPluginManager();
        for (String[] source : SOURCES) {
            Plugin anticheat = manager.getPlugin(source[0]);
            // A missing or disabled anticheat is skipped without a warning.
            if (anticheat == null || !anticheat.isEnabled()) {
                continue;
            }
            // GrimAC preferably through its own event bus; its Bukkit event below is the fallback
            if ("GrimAC".equals(source[0]) && subscribeGrimBus(owner, anticheat)) {
                hooked.add(source[0]);
                continue;
            }
            // MLSAC is hooked only through its internal event bus
            if ("MLSAC".equals(source[0])) {
                // MLSAC's alert class is not a Bukkit event, so a failed bus subscription has no
                // fallback and the loop moves on.
                if (subscribeMlsacBus(anticheat, source[1])) {
                    hooked.add(source[0]);
                } else {
                    logger.warn("MLSAC found, but its internal event bus was not (new MLSAC version?): alerts are not recorded");
                }
                continue;
            }
            // GrimAC reaches this block only when subscribeGrimBus returned false; source[1] then
            // names its Bukkit flag event.
            try {
                // The event class is loaded through the anticheat's own class loader, because this
                // plugin's loader cannot see its classes.
                Class<?> type = Class.forName(source[1], true, anticheat.getClass().getClassLoader());
                if (!Event.class.isAssignableFrom(type)) {
                    logger.warn(source[0] + " found, but " + source[1] + " is no Bukkit event: violations are not recorded");
                    continue;
                }
                // The isInstance check keeps handle from ever receiving an event that is not of
                // the looked-up class.
                EventExecutor executor = (listener, event) -> {
                    if (type.isInstance(event)) {
                        handle(source[0], event);
                    }
                };
                // The final true makes Bukkit skip cancelled events, so violations cancelled by
                // other listeners are not forwarded; MONITOR lets every other listener run first.
                manager.registerEvent(type.asSubclass(Event.class), this, EventPriority.MONITOR, executor, owner, true);
                hooked.add(source[0]);
            } catch (ClassNotFoundException | LinkageError ex) {
                // LinkageError also covers classes that load but refer to types missing from the
                // installed anticheat version.
                logger.warn(source[0] + " found, but its API has changed (" + ex + "): violations are not recorded");
            }
        }
        return hooked;
    }

    // Subscribes to Grim's own event bus through a proxy listener; flags that are already cancelled
    // are not forwarded
    private boolean subscribeGrimBus(Plugin owner, Plugin grim) {
        ClassLoader loader = grim.getClass().getClassLoader();
        try {
            Class<?> apiProvider = Class.forName("ac.grim.grimac.api.GrimAPIProvider", true, loader);
            Class<?> api = Class.forName("ac.grim.grimac.api.GrimAbstractAPI", true, loader);
            Class<?> eventBus = Class.forName("ac.grim.grimac.api.event.EventBus", true, loader);
            Class<?> listenerType = Class.forName("ac.grim.grimac.api.event.GrimEventListener", true, loader);
            Class<?> flagEvent = Class.forName("ac.grim.grimac.api.event.events.FlagEvent", true, loader);
            // GrimAPIProvider.get() is static, hence the null target.
            Object resolved = apiProvider.getMethod("get").invoke(null);
            if (resolved == null) {
                return false; // no API instance: the Bukkit event is used instead
            }
            Object bus = api.getMethod("getEventBus").invoke(resolved);
            // The proxy implements GrimEventListener; isCancelled is read through call, so a
            // missing or failing getter yields null and the flag is still forwarded.
            InvocationHandler handler = (proxy, method, args) -> {
                switch (method.getName()) {
                    case "handle":
                        Object event = args[0];
                        if (!Boolean.TRUE.equals(call(event, "isCancelled"))) {
                            handle("GrimAC", event);
                        }
                        return null;
                    case "equals":
                        // Identity semantics for equals and hashCode let the bus store and compare
                        // the proxy consistently in its collections.
                        return proxy == args[0];
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "toString":
                        return "StaffCore anticheat listener";
                    default:
                        return null;
                }
            };
            Object listener = Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[]{ listenerType }, handler);
            // The exact subscribe(Object, Class, GrimEventListener) signature is required; any
            // other layout throws NoSuchMethodException and falls back silently.
            eventBus.getMethod("subscribe", Object.class, Class.class, listenerType).invoke(bus, owner, flagEvent, listener);
            return true;
        } catch (ClassNotFoundException | NoSuchMethodException brokenBus) {
            // no bus or a changed bus layout: the Bukkit flag event serves as the fallback
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Failures after the classes were found, such as an exception thrown by get or
            // subscribe, are logged before the Bukkit event is tried.
            logger.warn("Could not subscribe to Grim's event bus (" + ex + "), trying its Bukkit event");
            return false;
        }
    }

    // Looks up MLSAC's internal event bus in the fields of the plugin and subscribes to its alert
    // events; any failure only costs MLSAC's alerts
    private boolean subscribeMlsacBus(Plugin mlsac, String alertEventType) {
        ClassLoader loader = mlsac.getClass().getClassLoader();
        try {
            Class<?> busType = Class.forName(MLSAC_BUS, true, loader);
            Class<?> alertEvent = Class.forName(alertEventType, true, loader);
            // An IdentityHashMap marks visited objects, so cycles end the search and objects with
            // custom equals are not confused with each other.
            Object bus = find(mlsac, busType, 4, new IdentityHashMap<>());
            if (bus == null) {
                return false;
            }
            Consumer<Object> consumer = raw -> handle("MLSAC", raw);
            // Each published alert reaches handle through the consumer; the subscribe(Class,
            // Consumer) signature must match exactly.
            busType.getMethod("subscribe", Class.class, Consumer.class).invoke(bus, alertEvent, consumer);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ex) {
            // Only debug-logged here, because register already warns when this returns false.
            logger.debug("MLSAC event bus: " + ex);
            return false;
        }
    }

    // Depth-limited search through the instance fields of root for an instance of wanted. Only
    // objects from root's own top-level package are followed, relocated libraries (".libs.") are skipped
    static Object find(Object root, Class<?> wanted, int maxDepth, Map<Object, Boolean> seen) {
        // The search ends on null, on an exhausted depth, or when put reports that root was
        // already visited.
        if (root == null || maxDepth < 0 || seen.put(root, Boolean.TRUE) != null) {
            return null;
        }
        if (wanted.isInstance(root)) {
            return root;
        }
        // First package segment of root's class; for a root of class a.b.Main this gives "a", so a
        // field holding a.c.Bus is entered while JDK collections are not.
        String ownPackages = root.getClass().getName().split("\\.")[0];
        // Superclasses are walked as well, so private fields inherited from them are searched too.
        for (Class<?> type = root.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            Field[] fields;
            try {
                // getDeclaredFields can fail when field types cannot be loaded; that class level
                // is skipped and its superclasses are still searched.
                fields = type.getDeclaredFields();
            } catch (LinkageError missing) {
                continue;
            }
            for (Field field : fields) {
                // Static fields are never followed, so an instance held only in a static field is
                // not found.
                if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()) {
                    continue;
                }
                try {
                    // setAccessible may throw for fields behind module boundaries; the catch below
                    // skips such a field.
                    field.setAccessible(true);
                    Object value = field.get(root);
                    if (value == null) {
                        continue;
                    }
                    if (wanted.isInstance(value)) {
                        return value;
                    }
                    String name = value.getClass().getName();
                    if (!name.startsWith(ownPackages + ".") || name.contains(".libs.")) {
                        continue;
                    }
                    // With maxDepth 4 as used for MLSAC, five levels of objects, down to maxDepth
                    // 0, have their field values tested; the call at -1 returns null immediately.
                    Object found = find(value, wanted, maxDepth - 1, seen);
                    if (found != null) {
                        return found;
                    }
                } catch (ReflectiveOperationException | RuntimeException | LinkageError locked) {
                    // an inaccessible field is skipped
                }
            }
        }
        return null;
    }

    /**
     * Returns early when nobody listens, which avoids all reflective reading; exceptions from read
     * or from fireAnticheat are only debug-logged.
     */
    void handle(String source, Object raw) {
        if (!events.hasAnticheatHandlers()) {
            return;
        }
        try {
            // A null flag means no player could be resolved, and the violation is dropped.
            AnticheatFlag flag = read(source, raw);
            if (flag != null) {
                events.fireAnticheat(flag);
            }
        } catch (RuntimeException | LinkageError ex) {
            logger.debug("Could not read a violation of " + source + ": " + ex);
        }
    }

    // Reads player, check, violation level and detail by trying the getter names of the supported
    // anticheats; null if no player can be determined
    static AnticheatFlag read(String source, Object event) {
        // The first of these getters that exists decides the subject: a UUID, a Bukkit Player, or
        // any other object that is then asked for its UUID and name.
        Object subject = call(event, "getPlayer", "getUser", "player");
        UUID id;
        String name;
        if (subject instanceof UUID) {
            id = (UUID) subject;
            name = text(call(event, "playerNick", "getPlayerName", "playerName"));
        } else if (subject instanceof Player) {
            id = ((Player) subject).getUniqueId();
            name = ((Player) subject).getName();
        } else if (subject != null) {
            Object uuid = call(subject, "getUniqueId", "getUUID", "getUuid");
            id = uuid instanceof UUID ? (UUID) uuid : null;
            name = text(call(subject, "getName"));
        } else {
            return null;
        }
        // Without a UUID the name must match an online player exactly; otherwise the violation is
        // dropped.
        if (id == null) {
            Player online = name == null ? null : Bukkit.getPlayerExact(name);
            if (online == null) {
                return null;
            }
            id = online.getUniqueId();
        }

        Object check = call(event, "getCheck");
        String checkName = null;
        if (check != null) {
            checkName = text(call(check, "getCheckName", "getDisplayName", "getName"));
            String checkType = text(call(check, "getType"));
            // Short types are appended to the name: check "Speed" with type "A" gives "Speed (A)",
            // while type "Movement" leaves "Speed".
            if (checkName != null && checkType != null && checkType.length() <= 3) {
                checkName = checkName + " (" + checkType + ")";
            }
        }
        if (checkName == null) {
            checkName = text(call(event, "getHackType", "getCheckName", "getCheckType"));
        }
        // without a check name, the event's model serves as the check, prefixed with "AI"
        String heuristic = checkName == null ? text(call(event, "model")) : null;
        if (heuristic != null) {
            checkName = "AI " + heuristic;
        }

        // A missing, non-numeric or zero value reads as 0, and only then are the check's own
        // counters tried.
        double violations = number(call(event, "getViolations", "getVl", "getViolation", "buffer"));
        if (violations == 0 && check != null) {
            violations = number(call(check, "getViolations", "getVl"));
        }
        String detail = text(call(event, "getVerbose", "getInfo", "getMessage", "getDebug"));
        // without a detail, a probability is shown as a percentage; values up to 1 count as fractions
        Object probability = call(event, "probability");
        if (detail == null && probability instanceof Number) {
            double value = ((Number) probability).doubleValue();
            // Locale.ROOT keeps the format independent of the server locale; 0.87 and 87 both
            // become "probability 87%".
            detail = String.format(Locale.ROOT, "probability %.0f%%", value <= 1 ? value * 100 : value);
        }
        // Missing values become "?" or "", so the flag never receives null text or name from here.
        return new AnticheatFlag(source, id, name == null ? "?" : name, checkName == null ? "?" : checkName,
                detail == null ? "" : detail, violations);
    }

    // Looked-up getters per class, name and class loader; NONE marks a getter that does not exist
    private static final Map<String, Method> METHODS = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so NONE caches a failed lookup; Object.hashCode
     * always exists, and it is compared by reference.
     */
    private static final Method NONE;

    static {
        try {
            NONE = Object.class.getMethod("hashCode");
        } catch (NoSuchMethodException impossible) {
            throw new ExceptionInInitializerError(impossible);
        }
    }

    // Invokes the first of the named no-argument methods that exists on target
    static Object call(Object target, String... names) {
        // Names are tried in order, and the first existing getter ends the search even when it
        // returns null or throws; target must not be null.
        for (String name : names) {
            Method method = method(target.getClass(), name);
            if (method == null) {
                continue;
            }
            try {
                return method.invoke(target);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError fromTheAnticheat) {
                // a getter that fails yields no value
                return null;
            }
        }
        return null;
    }

    static Method method(Class<?> type, String name) {
        // Including the loader's identity hash separates same-named classes loaded by different
        // class loaders.
        String key = type.getName() + '#' + name + '@' + System.identityHashCode(type.getClassLoader());
        Method cached = METHODS.get(key);
        if (cached != null) {
            return cached == NONE ? null : cached;
        }
        Method found = null;
        // Method.invoke refuses public methods of non-public classes, so the interfaces are searched
        // before the class chain; a hit in a non-public class is made accessible
        Deque<Class<?>> queue = new ArrayDeque<>();
        Set<Class<?>> done = new HashSet<>();
        // All interfaces of the class chain are queued before the classes themselves; for a
        // non-public Impl extends Base implements Api, the order is Api, Base's interfaces, Impl,
        // Base.
        for (Class<?> walk = type; walk != null && walk != Object.class; walk = walk.getSuperclass()) {
            queue.addAll(Arrays.asList(walk.getInterfaces()));
        }
        for (Class<?> walk = type; walk != null && walk != Object.class; walk = walk.getSuperclass()) {
            queue.addLast(walk);
        }
        while (!queue.isEmpty()) {
            Class<?> step = queue.pollFirst();
            // The done set prevents an interface that is reachable by several paths from being
            // searched twice.
            if (!done.add(step)) {
                continue;
            }
            try {
                Method candidate = step.getMethod(name);
                // The public check is on the searched type; for a non-public type setAccessible is
                // required, and if it throws, the catch lets the search continue.
                if (Modifier.isPublic(step.getModifiers())) {
                    found = candidate;
                    break;
                }
                candidate.setAccessible(true);
                found = candidate;
                break;
            } catch (NoSuchMethodException | LinkageError | RuntimeException notHere) {
                // an interface without the method: its super interfaces are searched as well
                if (step.isInterface()) {
                    queue.addAll(Arrays.asList(step.getInterfaces()));
                }
            }
        }
        // Misses are cached as well, so a getter name that does not exist is searched only once
        // per class and loader.
        METHODS.put(key, found == null ? NONE : found);
        return found;
    }

    private static String text(Object value) {
        if (value == null) {
            return null;
        }
        // Removes each section sign with the character after it, so "§cSpeed §7A" becomes "Speed
        // A"; blank text becomes null, so callers fall back to "?".
        String string = String.valueOf(value).replaceAll("\u00a7.", "").trim();
        return string.isEmpty() ? null : string;
    }

    private static double number(Object value) {
        // Non-numbers count as 0, which triggers the check fallback in read.
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }
}
