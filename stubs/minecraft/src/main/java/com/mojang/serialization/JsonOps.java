// Stand-in for DataFixerUpper's JsonOps: the DynamicOps over gson's JsonElement.
package com.mojang.serialization;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class JsonOps implements DynamicOps<JsonElement> {
    public static final JsonOps INSTANCE = new JsonOps();

    private JsonOps() {
    }

    @Override
    public JsonElement createString(String value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createInt(int value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createBoolean(boolean value) {
        return new JsonPrimitive(value);
    }

    @Override
    public JsonElement createList(List<JsonElement> values) {
        JsonArray array = new JsonArray();
        values.forEach(array::add);
        return array;
    }

    @Override
    public JsonElement createMap(Map<String, JsonElement> values) {
        JsonObject object = new JsonObject();
        values.forEach(object::add);
        return object;
    }

    @Override
    public Optional<String> getStringValue(JsonElement input) {
        return input instanceof JsonPrimitive p && p.isString() ? Optional.of(p.getAsString()) : Optional.empty();
    }

    @Override
    public Optional<Number> getNumberValue(JsonElement input) {
        // A boolean is not a number here, while DataFixerUpper's JsonOps reads true as 1 and false
        // as 0.
        return input instanceof JsonPrimitive p && p.isNumber() ? Optional.of(p.getAsNumber()) : Optional.empty();
    }

    @Override
    public Optional<Boolean> getBooleanValue(JsonElement input) {
        // A number is not a boolean here, while DataFixerUpper's JsonOps reads a number as true
        // when its byte value is not zero.
        return input instanceof JsonPrimitive p && p.isBoolean() ? Optional.of(p.getAsBoolean()) : Optional.empty();
    }

    @Override
    public Optional<List<JsonElement>> getList(JsonElement input) {
        if (!(input instanceof JsonArray array)) return Optional.empty();
        List<JsonElement> values = new ArrayList<>();
        array.forEach(values::add);
        return Optional.of(values);
    }

    @Override
    public Optional<Map<String, JsonElement>> getMap(JsonElement input) {
        if (!(input instanceof JsonObject object)) return Optional.empty();
        Map<String, JsonElement> values = new LinkedHashMap<>();
        object.entrySet().forEach(e -> values.put(e.getKey(), e.getValue()));
        return Optional.of(values);
    }
}
