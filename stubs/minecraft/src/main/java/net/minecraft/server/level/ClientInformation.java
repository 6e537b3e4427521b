// Stand-in for Minecraft's ClientInformation (a client's settings), only the language StaffCore reads.
package net.minecraft.server.level;

public record ClientInformation(String language) {
    public static ClientInformation createDefault() {
        return new ClientInformation("en_us");
    }
}
