// Stand-in for Minecraft's RandomSource, only the members StaffCore calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    long nextLong();

    static RandomSource create() {
        Random random = new Random();
        return random::nextLong;
    }
}
