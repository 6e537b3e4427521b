// Stand-in for DataFixerUpper's DynamicOps: builds and reads one data format (JSON, NBT) so that a
// codec can work on any of them.
package com.mojang.serialization;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public interface DynamicOps<T> {
    T createString(String value);

    T createInt(int value);

    T createBoolean(boolean value);

    T createList(List<T> values);

    T createMap(Map<String, T> values);

    /**
     * These getters return Optional here; DataFixerUpper's DynamicOps getters return DataResult
     * instead.
     */
    Optional<String> getStringValue(T input);

    Optional<Number> getNumberValue(T input);

    Optional<Boolean> getBooleanValue(T input);

    Optional<List<T>> getList(T input);

    Optional<Map<String, T>> getMap(T input);
}
