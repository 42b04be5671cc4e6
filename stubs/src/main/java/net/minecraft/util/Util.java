// Stand-in for Minecraft's Util, written for this project. The stand-in game has no browser, so
// opening an address prints it.
package net.minecraft.util;

public final class Util {
    private Util() {
    }

    public static OS getPlatform() {
        return OS.CURRENT;
    }

    public enum OS {
        CURRENT;

        public void openUri(String uri) {
            System.out.println("Opening " + uri);
        }
    }
}
