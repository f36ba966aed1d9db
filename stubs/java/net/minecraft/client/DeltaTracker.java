// Stand-in for Minecraft's frame timing handle; the mod reads nothing from it.
package net.minecraft.client;

public interface DeltaTracker {
    DeltaTracker ONE = new DeltaTracker() {
    };
}
