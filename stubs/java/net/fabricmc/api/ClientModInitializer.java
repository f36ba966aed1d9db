// Stand-in for Fabric Loader's client entry point type, for builds and runs here only.
package net.fabricmc.api;

public interface ClientModInitializer {
    void onInitializeClient();
}
