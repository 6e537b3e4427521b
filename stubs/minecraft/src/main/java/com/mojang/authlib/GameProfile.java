// Stand-in for authlib's GameProfile (com.mojang.authlib), only the members StaffCore calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
