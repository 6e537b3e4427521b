// Stand-in for Minecraft's SynchedEntityData, only the DataValue StaffCore creates.
package net.minecraft.network.syncher;

public final class SynchedEntityData {
    private SynchedEntityData() {
    }

    /**
     * Minecraft's DataValue also carries the value's serializer.
     */
    public record DataValue<T>(int id, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            return new DataValue<>(accessor.id(), value);
        }
    }
}
