// Stand-in for Fabric (no registry here serves it); written from this project's callers.
package net.fabricmc.api;

/** A mod's main entrypoint, named in its fabric.mod.json. */
@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
