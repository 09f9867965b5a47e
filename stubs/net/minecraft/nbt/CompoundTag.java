// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.nbt;

import com.google.gson.JsonObject;

/** Named block-entity data, kept as a JSON object. */
public final class CompoundTag {
    private final JsonObject data;

    public CompoundTag() {
        this(new JsonObject());
    }

    CompoundTag(JsonObject data) {
        this.data = data;
    }

    public CompoundTag copy() {
        return new CompoundTag(data.deepCopy());
    }

    public void putString(String key, String value) {
        data.addProperty(key, value);
    }

    public void putInt(String key, int value) {
        data.addProperty(key, value);
    }

    public void remove(String key) {
        data.remove(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag t && data.equals(t.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return data.toString();
    }
}
