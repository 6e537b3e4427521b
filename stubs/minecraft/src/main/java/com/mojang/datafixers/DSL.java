// Stand-in for DataFixerUpper's DSL, only the TypeReference StaffCore names.
package com.mojang.datafixers;

public interface DSL {
    interface TypeReference {
        String typeName();
    }
}
