// Stand-in for Minecraft's CompoundTag: typed values by key; a missing key reads as zero or empty.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    @Override
    public int getId() {
        return TAG_COMPOUND;
    }

    private static int typeOf(Object value) {
        if (value instanceof Boolean) return TAG_BYTE;
        if (value instanceof Integer) return TAG_INT;
        if (value instanceof Float) return TAG_FLOAT;
        if (value instanceof Double) return TAG_DOUBLE;
        if (value instanceof String) return TAG_STRING;
        if (value instanceof UUID) return TAG_INT_ARRAY;
        return ((Tag) value).getId();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /**
     * Type ids must match exactly here; Minecraft also accepts 99 to mean any numeric tag, which
     * this stub never matches.
     */
    public boolean contains(String key, int type) {
        Object value = values.get(key);
        return value != null && typeOf(value) == type;
    }

    public void remove(String key) {
        values.remove(key);
    }

    private <T> T get(String key, Class<T> type, T fallback) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : fallback;
    }

    public void put(String key, Tag tag) {
        values.put(key, tag);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public void putUUID(String key, UUID value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        // Only a stored int is read; Minecraft's getInt also converts other numeric tags, such as
        // a double, where this stub gives 0.
        return get(key, Integer.class, 0);
    }

    public float getFloat(String key) {
        return get(key, Float.class, 0F);
    }

    public double getDouble(String key) {
        return get(key, Double.class, 0D);
    }

    public boolean getBoolean(String key) {
        return get(key, Boolean.class, false);
    }

    public String getString(String key) {
        return get(key, String.class, "");
    }

    public boolean hasUUID(String key) {
        return values.get(key) instanceof UUID;
    }

    public UUID getUUID(String key) {
        return (UUID) values.get(key);
    }

    public CompoundTag getCompound(String key) {
        return get(key, CompoundTag.class, new CompoundTag());
    }

    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        values.forEach((key, value) -> copy.values.put(key, value instanceof CompoundTag tag ? tag.copy() : value));
        return copy;
    }
}
