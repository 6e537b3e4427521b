// Stand-in for DataFixerUpper's Codec: reads a value from, and writes it to, any DynamicOps format.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

public interface Codec<A> {
    Codec<Boolean> BOOL = new Codec<>() {
        @Override
        public <T> DataResult<Boolean> parse(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input).map(DataResult::success)
                    .orElseGet(() -> DataResult.error("Not a boolean: " + input));
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Boolean value) {
            return DataResult.success(ops.createBoolean(value));
        }
    };

    <T> DataResult<A> parse(DynamicOps<T> ops, T input);

    <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value);

    /** A codec for a list of this codec's values; the first element that fails fails the list. */
    default Codec<List<A>> listOf() {
        Codec<A> element = this;
        return new Codec<>() {
            @Override
            public <T> DataResult<List<A>> parse(DynamicOps<T> ops, T input) {
                List<T> values = ops.getList(input).orElse(null);
                if (values == null) return DataResult.error("Not a list: " + input);
                List<A> result = new ArrayList<>();
                for (T value : values) {
                    DataResult<A> parsed = element.parse(ops, value);
                    // DataFixerUpper's list codec goes on past a failed element and keeps a
                    // partial result with its errors; this stub stops at the first and keeps only
                    // its message.
                    if (parsed.result().isEmpty()) return DataResult.error(parsed.message());
                    result.add(parsed.result().get());
                }
                return DataResult.success(result);
            }

            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<A> value) {
                List<T> result = new ArrayList<>();
                for (A item : value) {
                    DataResult<T> encoded = element.encodeStart(ops, item);
                    if (encoded.result().isEmpty()) return DataResult.error(encoded.message());
                    result.add(encoded.result().get());
                }
                return DataResult.success(ops.createList(result));
            }
        };
    }
}
