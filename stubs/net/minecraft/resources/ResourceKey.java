// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.resources;

/** The id of an entry in a registry, such as a dimension. */
public record ResourceKey<T>(Identifier registry, Identifier identifier) {

    public static <T> ResourceKey<T> create(String registry, String id) {
        return new ResourceKey<>(Identifier.parse(registry), Identifier.parse(id));
    }
}
