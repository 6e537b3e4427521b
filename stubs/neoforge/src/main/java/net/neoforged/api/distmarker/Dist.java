// Stand-in for NeoForge's Dist: which side a mod runs on.
package net.neoforged.api.distmarker;

/**
 * This lacks the isClient and isDedicatedServer methods of NeoForge's Dist.
 */
public enum Dist {
    CLIENT, DEDICATED_SERVER
}
