package de.sysabex.staffcore.core.packet;

import de.sysabex.staffcore.core.item.GameItem;

import java.util.UUID;

/**
 * Eine clientseitige Spielerfigur.
 */
public interface FakePlayer {

    UUID uniqueId();

    int entityId();

    boolean spawned();

    /** Spawnt die Figur an der angegebenen Position. */
    void spawn(double x, double y, double z, float yaw, float pitch);

    /** Bewegt die Figur an die angegebene Position. */
    void move(double x, double y, double z, float yaw, float pitch);

    /** Schwing-Animation des Arms. */
    void swing();

    /** Treffer-Animation. */
    void hurt();

    /** Schleich-/Sprint-Pose. */
    void pose(boolean sneaking, boolean sprinting);

    /** Gegenstand in der Haupthand. */
    void mainHand(GameItem item);

    /** Entfernt die Figur. */
    void remove();
}
