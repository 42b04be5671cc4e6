// Stand-in for Fabric Loader's custom value, written for this project; a view of a Gson element.
package net.fabricmc.loader.impl;

import com.google.gson.JsonElement;

import net.fabricmc.loader.api.metadata.CustomValue;

public final class CustomValueImpl implements CustomValue {
    private final JsonElement json;

    private CustomValueImpl(JsonElement json) {
        this.json = json;
    }

    /** Null for a missing member, so callers can tell "absent" from a JSON null. */
    static CustomValue of(JsonElement json) {
        return json == null ? null : new CustomValueImpl(json);
    }

    @Override
    public CvType getType() {
        if (json.isJsonObject()) return CvType.OBJECT;
        if (json.isJsonArray()) return CvType.ARRAY;
        if (json.isJsonNull()) return CvType.NULL;
        if (json.getAsJsonPrimitive().isBoolean()) return CvType.BOOLEAN;
        if (json.getAsJsonPrimitive().isNumber()) return CvType.NUMBER;
        return CvType.STRING;
    }

    @Override
    public CvObject getAsObject() {
        expect(CvType.OBJECT);
        return key -> of(json.getAsJsonObject().get(key));
    }

    @Override
    public String getAsString() {
        expect(CvType.STRING);
        return json.getAsString();
    }

    @Override
    public boolean getAsBoolean() {
        expect(CvType.BOOLEAN);
        return json.getAsBoolean();
    }

    // Gson would turn a number into a string (and so on); a wrong type is a caller bug instead.
    private void expect(CvType type) {
        if (getType() != type) {
            throw new ClassCastException("Custom value " + json + " is " + getType() + ", not " + type);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
