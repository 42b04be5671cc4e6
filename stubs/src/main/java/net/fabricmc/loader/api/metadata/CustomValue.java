// Stand-in for Fabric Loader's custom metadata values, written for this project.
package net.fabricmc.loader.api.metadata;

/** A JSON value from the "custom" object of fabric.mod.json. The getAs methods throw on the wrong type. */
public interface CustomValue {
    CvType getType();

    CvObject getAsObject();

    String getAsString();

    boolean getAsBoolean();

    enum CvType {
        OBJECT, ARRAY, STRING, NUMBER, BOOLEAN, NULL
    }

    interface CvObject {
        /** The member with this key, or null when the object has none. */
        CustomValue get(String key);
    }
}
