/*
 * Entrypoint contract naming a mod's Modrinth project; update toasts stay on unless overridden.
 */
package me.elroto.silicon.api;

public interface SiliconUpdateProvider {
    String getModrinthProject();

    default boolean showUpdateNotification() {
        return true;
    }
}
