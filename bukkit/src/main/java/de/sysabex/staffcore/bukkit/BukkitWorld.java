package de.sysabex.staffcore.bukkit;

import de.sysabex.staffcore.core.world.GameMode;
import de.sysabex.staffcore.core.world.Position;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Effect;
import org.bukkit.Location;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

/**
 * Bukkit-side mapping of world types. Anything that differs across server versions is
 * resolved once by reflection and cached.
 */
final class BukkitWorld {

    /**
     * Static helpers only; the class is never instantiated.
     */
    private BukkitWorld() {
    }

    static Position position(Location location) {
        if (location == null) {
            return null;
        }
        World world = location.getWorld();
        // A location with no world maps to a position whose world is null; location() later
        // resolves such a position against its fallback world.
        return new Position(world == null ? null : world.getName(),
                location.getX(), location.getY(), location.getZ(),
                location.getYaw(), location.getPitch());
    }

    /** {@code minecraft:stone} for the block's material, built from the material's
     *  constant name. */
    static String blockType(Block block) {
        // Both a null block and a block whose material is null give null rather than a malformed
        // id.
        if (block == null || block.getType() == null) {
            return null;
        }
        // The material constant name is lowered with Locale.ROOT, so STONE → "minecraft:stone" on
        // any default locale.
        return "minecraft:" + block.getType().name().toLowerCase(Locale.ROOT);
    }

    static Position block(Block block) {
        if (block == null) {
            return null;
        }
        // Takes the block's integer coordinates through the four-argument Position constructor.
        return new Position(block.getWorld().getName(), block.getX(), block.getY(), block.getZ());
    }

    /**
     * Resolves a position back to a live location; a position without a world uses
     * {@code fallback}. {@code null} if the world can't be found.
     */
    static Location location(Position position, World fallback) {
        // position must be non-null. A named world that isn't loaded gives null from
        // Bukkit.getWorld and so a null result, even when fallback is set.
        World world = position.world() == null ? fallback : Bukkit.getWorld(position.world());
        if (world == null) {
            return null;
        }
        return new Location(world, position.x(), position.y(), position.z(),
                position.yaw(), position.pitch());
    }

    // ---- game mode ----------------------------------------------------------

    /** {@code org.bukkit.GameMode} → the neutral {@link GameMode}, mapped by name;
     *  {@code null} if there is no match. */
    static GameMode gameMode(org.bukkit.GameMode mode) {
        if (mode == null) {
            return null;
        }
        try {
            // The mapping relies on both enums sharing constant names; a name this side lacks maps
            // to null instead of throwing.
            return GameMode.valueOf(mode.name());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    /** Neutral → {@code org.bukkit.GameMode}, by name; {@code null} if this version lacks it. */
    static org.bukkit.GameMode bukkitGameMode(GameMode mode) {
        // mode must be non-null: only IllegalArgumentException is caught, so a null mode throws
        // here.
        try {
            return org.bukkit.GameMode.valueOf(mode.name());
        } catch (IllegalArgumentException ex) {
            return null;
        }
    }

    // ---- attributes ---------------------------------------------------------

    /**
     * The player's max health. Where {@code Player.getMaxHealth()} is missing or
     * unsupported, the max-health attribute is read by reflection instead; if that
     * fails too, the vanilla default of 20 is returned.
     */
    static double maxHealth(Player player) {
        try {
            return player.getMaxHealth();
        } catch (NoSuchMethodError | UnsupportedOperationException ignored) {
            // Runs only the first time the direct call fails; resolveMaxHealth() is a no-op once
            // resolved.
            resolveMaxHealth();
            try {
                // If resolution failed, maxHealthAttribute is null and this call throws; the catch
                // below turns that into the 20.0 default.
                Object instance = maxHealthAttribute.invoke(player, maxHealthKey);
                return instance == null ? 20.0
                        : ((Double) instance.getClass().getMethod("getValue").invoke(instance)).doubleValue();
            } catch (ReflectiveOperationException | RuntimeException ex) {
                return 20.0;                                 // vanilla default — never break the snapshot
            }
        }
    }

    /** The max-health attribute key and {@code getAttribute}, resolved once by
     *  {@link #resolveMaxHealth()}. */
    private static volatile Method maxHealthAttribute;
    private static volatile Object maxHealthKey;
    /**
     * Set even when resolution fails, so the reflective lookup is attempted at most once per class
     * load.
     */
    private static volatile boolean maxHealthResolved;

    /**
     * Synchronized so concurrent first callers resolve once and then see the fields through the
     * volatile writes.
     */
    private static synchronized void resolveMaxHealth() {
        if (maxHealthResolved) {
            return;
        }
        try {
            Class<?> attribute = Class.forName("org.bukkit.attribute.Attribute");
            Field field;
            try {
                // The newer constant name is tried first, then the older GENERIC_ one.
                field = attribute.getField("MAX_HEALTH");
            } catch (NoSuchFieldException ignored) {
                field = attribute.getField("GENERIC_MAX_HEALTH");
            }
            maxHealthKey = field.get(null);
            maxHealthAttribute = Class.forName("org.bukkit.attribute.Attributable")
                    .getMethod("getAttribute", attribute);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // leave null → maxHealth() falls back to the vanilla 20.0 default
        }
        maxHealthResolved = true;
    }

    // ---- particles ----------------------------------------------------------

    /** Cached {@code org.bukkit.Particle} constant per key; a NONE sentinel caches an
     *  unsupported key so we don't re-reflect it every tick. */
    private static final Map<String, Object> PARTICLES = new ConcurrentHashMap<>();
    /**
     * ConcurrentHashMap rejects null values, so misses are cached as this sentinel instead of
     * null.
     */
    private static final Object NONE = new Object();
    private static volatile Method spawnParticle;

    /**
     * Spawns a particle FX at {@code at} for one viewer via {@code Player.spawnParticle}.
     * Reflective on both axes: the {@code org.bukkit.Particle} constant may be missing, and
     * so may {@code spawnParticle} — either way it returns {@code false}.
     */
    static boolean spawnParticle(Player player, String key, Position at, int count,
                                 double offsetX, double offsetY, double offsetZ, double extra) {
        Object particle = particle(key);
        if (particle == null) {
            return false;
        }
        try {
            // Read once into a local so a concurrent first call cannot swap the field between the
            // null check and the invoke. Two racing first calls just resolve the same Method
            // twice.
            Method method = spawnParticle;
            if (method == null) {
                // (Particle, double x, double y, double z, int count, double dx, dy, dz, double extra)
                method = Player.class.getMethod("spawnParticle",
                        Class.forName("org.bukkit.Particle"),
                        double.class, double.class, double.class, int.class,
                        double.class, double.class, double.class, double.class);
                spawnParticle = method;
            }
            // A null "at" throws inside the try and is reported as false like any other failure.
            method.invoke(player, particle, at.x(), at.y(), at.z(), count,
                    offsetX, offsetY, offsetZ, extra);
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return false;
        }
    }

    /** {@code true} if this version's {@code org.bukkit.Particle} enum carries {@code key}.
     *  Cheap — resolves and caches the constant. */
    static boolean particleSupported(String key) {
        return particle(key) != null;
    }

    /** The {@code org.bukkit.Particle} constant for {@code key} (the vanilla id minus the
     *  namespace, e.g. {@code minecraft:flame} → {@code flame}), or null if absent/data-carrying. */
    private static Object particle(String key) {
        // key must be non-null. "minecraft:FLAME" → "flame"; a key without a colon is used whole.
        String path = key.toLowerCase(Locale.ROOT);
        int colon = path.indexOf(':');
        path = colon >= 0 ? path.substring(colon + 1) : path;
        Object cached = PARTICLES.get(path);
        // get-then-put is not atomic. A concurrent miss may run findParticle twice, but both store
        // the same result.
        if (cached == null) {
            cached = findParticle(path);
            PARTICLES.put(path, cached);
        }
        return cached == NONE ? null : cached;
    }

    private static Object findParticle(String path) {
        try {
            Class<?> particleClass = Class.forName("org.bukkit.Particle");
            Object matched = null;
            for (Object constant : particleClass.getEnumConstants()) {
                Enum<?> value = (Enum<?>) constant;
                // Match by enum name, or by the path of the constant's key where it has one.
                if (value.name().equalsIgnoreCase(path) || path.equals(keyOf(value))) {
                    matched = value;
                    break;
                }
            }
            if (matched == null) {
                return NONE;
            }
            // A data-carrying particle (item/block crack) needs a payload, so it counts as unsupported.
            Class<?> dataType = (Class<?>) particleClass.getMethod("getDataType").invoke(matched);
            // Only particles whose data type is Void need no payload; everything else is cached as
            // NONE.
            return dataType == Void.class ? matched : NONE;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return NONE;
        }
    }

    /** {@code particle.getKey().getKey()} where the keyed particle API exists;
     *  {@code null} otherwise. */
    private static String keyOf(Object particle) {
        try {
            Object key = particle.getClass().getMethod("getKey").invoke(particle);
            return key == null ? null : (String) key.getClass().getMethod("getKey").invoke(key);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    // ---- off-hand, ping, broadcast FX ---------------------------------------

    // Resolved only where the server API has them; null otherwise, in which case
    // off-hand and ping calls do nothing rather than crash.
    private static final Method GET_OFF_HAND = method(PlayerInventory.class, "getItemInOffHand");
    /**
     * Resolved at class initialisation; method() swallows linkage errors, so a missing method
     * cannot break loading this class.
     */
    private static final Method SET_OFF_HAND = method(PlayerInventory.class, "setItemInOffHand", ItemStack.class);
    private static final Method GET_PING = method(Player.class, "getPing");

    /** The off-hand item, or {@code null} where there is no off-hand / an unresolvable read. */
    static ItemStack offHand(PlayerInventory inventory) {
        if (GET_OFF_HAND == null) {
            return null;
        }
        try {
            return (ItemStack) GET_OFF_HAND.invoke(inventory);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /** Sets the off-hand item; a no-op where there is no off-hand. */
    static void offHand(PlayerInventory inventory, ItemStack item) {
        if (SET_OFF_HAND == null) {
            return;
        }
        try {
            SET_OFF_HAND.invoke(inventory, item);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // best-effort restore
        }
    }

    /** The player's ping in ms, or {@code -1} where {@code Player.getPing()} doesn't exist. */
    static int ping(Player player) {
        if (GET_PING == null) {
            return -1;
        }
        try {
            // Unboxes the reflective Integer; an unexpected return type throws ClassCastException
            // and yields -1.
            return (int) GET_PING.invoke(player);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Plays a sound once, broadcast to every player in the location's world. Tries
     * {@code World.playSound(Location,String,float,float)} by the vanilla id; falls back to
     * resolving an {@code org.bukkit.Sound} by name. A no-op when no Bukkit sound maps.
     */
    static void broadcastSound(Location location, String key, float volume, float pitch) {
        // location must be non-null. A blank key, or a location without a world, is a silent
        // no-op.
        World world = location.getWorld();
        if (world == null || key == null || key.trim().isEmpty()) {
            return;
        }
        try {
            // Looked up on the world's runtime class each call, not cached. Any failure, including
            // one thrown by the sound call itself, falls through to the enum path.
            world.getClass().getMethod("playSound", Location.class, String.class, float.class, float.class)
                    .invoke(world, location, key, volume, pitch);
            return;
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // fall back to the Sound enum
        }
        String path = key.toLowerCase(Locale.ROOT);
        int colon = path.indexOf(':');
        // "minecraft:entity.arrow.shoot" → "ENTITY_ARROW_SHOOT"; the second candidate is then
        // "ARROW_SHOOT".
        String candidate = (colon >= 0 ? path.substring(colon + 1) : path)
                .replace('.', '_').toUpperCase(Locale.ROOT);
        // A translation-key path (entity.arrow.shoot) or a vanilla id both reduce to this;
        // Sound.valueOf is exact, so a miss is a silent no-op.
        for (String name : new String[]{candidate, afterFirstUnderscore(candidate)}) {
            try {
                world.playSound(location, Sound.valueOf(name), volume, pitch);
                return;
            } catch (IllegalArgumentException ignored) {
                // try the next shape / give up
            }
        }
    }

    /** The name after its first underscore, or the name itself if there is none at index > 0. */
    private static String afterFirstUnderscore(String upperPath) {
        int sep = upperPath.indexOf('_');
        // With no underscore, or one only at index 0, the input comes back unchanged, so the loop
        // tries the same name twice.
        return sep > 0 ? upperPath.substring(sep + 1) : upperPath;
    }

    /** A modern {@code org.bukkit.Particle} name, or the one legacy particle (flame) that
     *  {@link #broadcastParticle} maps to an {@code Effect}. */
    static boolean broadcastParticleSupported(String key) {
        return particle(key) != null || legacyFlame(key);
    }

    private static volatile Method worldSpawnParticle;

    /**
     * Spawns a particle once, to all players in the world's viewing range. Uses
     * {@code World.spawnParticle(Particle, x,y,z, count, dx,dy,dz, extra)} where the particle
     * resolves; otherwise maps {@code flame} to {@link org.bukkit.Effect#MOBSPAWNER_FLAMES}.
     * Anything else is a silent no-op.
     */
    static void broadcastParticle(World world, String key, Position at, int count,
                                  double offsetX, double offsetY, double offsetZ, double extra) {
        Object particle = particle(key);
        if (particle != null) {
            try {
                // Cached in its own field, separate from spawnParticle, because this is World's
                // method rather than Player's.
                Method method = worldSpawnParticle;
                if (method == null) {
                    method = World.class.getMethod("spawnParticle",
                            Class.forName("org.bukkit.Particle"),
                            double.class, double.class, double.class, int.class,
                            double.class, double.class, double.class, double.class);
                    worldSpawnParticle = method;
                }
                method.invoke(world, particle, at.x(), at.y(), at.z(), count,
                        offsetX, offsetY, offsetZ, extra);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
                // best-effort cosmetic
            }
            // A resolved particle never reaches the flame fallback, even when the reflective spawn
            // failed.
            return;
        }
        if (legacyFlame(key)) {
            world.playEffect(new Location(world, at.x(), at.y(), at.z()),
                    Effect.MOBSPAWNER_FLAMES, 0);
        }
    }

    private static boolean legacyFlame(String key) {
        String path = key.toLowerCase(Locale.ROOT);
        // Only "flame" or "minecraft:flame", in any case, and only when no modern Particle
        // constant resolves for it.
        return (path.equals("flame") || path.equals("minecraft:flame")) && particle(key) == null;
    }

    /** A public method by name and parameter types; {@code null} where it can't be resolved. */
    private static Method method(Class<?> owner, String name, Class<?>... params) {
        try {
            // getMethod finds public methods only, inherited ones included.
            return owner.getMethod(name, params);
        } catch (NoSuchMethodException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
