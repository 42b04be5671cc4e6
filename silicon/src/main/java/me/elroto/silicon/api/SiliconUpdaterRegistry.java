/*
 * Collects one update session per mod id, first from mods declaring the silicon_updater entrypoint
 * and then from mods whose metadata carries a custom "silicon" object, and exposes them to buttons
 * and screens. The static map is the shared state: registration fills it, and refreshes, counts
 * and toasts walk it in registration order. A second piece of state is a short-lived top-right
 * screen region covered by update toasts. Sessions grow it through markUpdateToast when a toast is
 * shown, and the mouse hook reads it in handleToastClick to open the update list. Lookups find
 * nothing until loadEntrypoints has run.
 */
package me.elroto.silicon.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.elroto.silicon.screen.SiliconUpdatesScreen;
import me.elroto.silicon.update.ModrinthUpdateSession;
import me.elroto.silicon.update.SiliconConfig;
import me.elroto.silicon.update.UpdateBrowserScreen;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.entrypoint.EntrypointContainer;
import net.fabricmc.loader.api.metadata.CustomValue;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SiliconUpdaterRegistry {
    /**
     * Key looked up in the Fabric loader; providers registered under it are typed as
     * SiliconUpdateProvider.
     */
    public static final String ENTRYPOINT = "silicon_updater";

    private static final Logger LOGGER = LoggerFactory.getLogger("Silicon/Updater");
    /**
     * Keyed by mod id; LinkedHashMap keeps registration order, which is the order refreshes and
     * toasts run in, while getSessions hands out a sorted copy.
     */
    private static final Map<String, ModrinthUpdateSession> SESSIONS = new LinkedHashMap<>();
    /**
     * Wall-clock millisecond deadline after which the toast click area is stale; the width and
     * height fields describe that area, anchored at the top-right corner in GUI-scaled pixels.
     */
    private static long updateToastUntil;
    private static int updateToastWidth;
    private static int updateToastHeight;

    private SiliconUpdaterRegistry() {
    }

    public static void loadEntrypoints() {
        for (EntrypointContainer<SiliconUpdateProvider> entry : FabricLoader.getInstance().getEntrypointContainers(ENTRYPOINT, SiliconUpdateProvider.class)) {
            // A failing provider, including one whose blank project makes register throw, is
            // logged and skipped so other mods still load.
            try {
                SiliconUpdateProvider provider = entry.getEntrypoint();
                register(entry.getProvider(), provider.getModrinthProject(), provider.showUpdateNotification());
            } catch (RuntimeException e) {
                LOGGER.warn("Failed to load Silicon updater entrypoint from {}", entry.getProvider().getMetadata().getId(), e);
            }
        }
        // Runs after the entrypoints so a mod that has both keeps its entrypoint settings;
        // metadata for mod ids already in the map is skipped.
        loadMetadataProviders();
    }

    private static void loadMetadataProviders() {
        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (SESSIONS.containsKey(mod.getMetadata().getId())) {
                continue;
            }
            // Expected shape is "silicon": {"modrinth": "<project>", "notifications": false}; a
            // missing or non-object value, a non-string project or a blank project skips the mod.
            CustomValue value = mod.getMetadata().getCustomValue("silicon");
            if (value == null || value.getType() != CustomValue.CvType.OBJECT) {
                continue;
            }
            CustomValue.CvObject options = value.getAsObject();
            CustomValue projectValue = options.get("modrinth");
            if (projectValue == null || projectValue.getType() != CustomValue.CvType.STRING) {
                continue;
            }
            String project = projectValue.getAsString().trim();
            if (project.isEmpty()) {
                continue;
            }
            // Notifications default to on; a notifications key of any type other than boolean is
            // ignored.
            boolean notifications = true;
            CustomValue notificationValue = options.get("notifications");
            if (notificationValue != null && notificationValue.getType() == CustomValue.CvType.BOOLEAN) {
                notifications = notificationValue.getAsBoolean();
            }
            register(mod, project, notifications);
        }
    }

    private static void register(ModContainer mod, String modrinthProject, boolean showNotification) {
        // Null or blank input throws. Re-registering the same project keeps the existing session
        // with its fetched state, while a different project replaces it with a fresh session.
        String project = modrinthProject == null ? "" : modrinthProject.trim();
        if (project.isEmpty()) {
            throw new IllegalArgumentException("Modrinth project cannot be empty");
        }
        String modId = mod.getMetadata().getId();
        ModrinthUpdateSession current = SESSIONS.get(modId);
        if (current != null && current.getModrinthProject().equals(project)) {
            return;
        }
        SESSIONS.put(modId, new ModrinthUpdateSession(mod, project, showNotification));
    }

    public static boolean isRegistered(String modId) {
        return SESSIONS.containsKey(modId);
    }

    public static List<ModrinthUpdateSession> getSessions() {
        // Sorts a copy by display name, ignoring case, so the map itself keeps insertion order and
        // callers can't reorder it.
        List<ModrinthUpdateSession> sessions = new ArrayList<>(SESSIONS.values());
        sessions.sort(Comparator.comparing(ModrinthUpdateSession::getDisplayName, String.CASE_INSENSITIVE_ORDER));
        return sessions;
    }

    public static void refreshAll() {
        for (ModrinthUpdateSession session : SESSIONS.values()) {
            session.refresh();
        }
    }

    public static int getUpdateCount() {
        int count = 0;
        for (ModrinthUpdateSession session : SESSIONS.values()) {
            if (session.isUpdateAvailable()) count++;
        }
        return count;
    }

    /**
     * Counts only sessions whose provider allows notifications, unlike getUpdateCount, which
     * counts every session with a newer release.
     */
    public static int getNotificationUpdateCount() {
        int count = 0;
        for (ModrinthUpdateSession session : SESSIONS.values()) {
            if (session.showsUpdateNotification() && session.isUpdateAvailable()) count++;
        }
        return count;
    }

    public static int getStateRevision() {
        // Sums each session's counter; counters are only incremented, so a caller can compare
        // successive totals to notice that any session started or finished a check or changed its
        // auto-open setting.
        int revision = 0;
        for (ModrinthUpdateSession session : SESSIONS.values()) {
            revision += session.getRevision();
        }
        return revision;
    }

    public static boolean areNotificationsEnabled() {
        return SiliconConfig.areNotificationsEnabled();
    }

    public static void setNotificationsEnabled(boolean enabled) {
        SiliconConfig.setNotificationsEnabled(enabled);
        // Turning notifications on replays toasts for sessions with an available update; each
        // session's last-notified id keeps an already toasted version from showing again.
        if (enabled) {
            showUpdateToasts();
        }
    }

    public static void showUpdateToasts() {
        for (ModrinthUpdateSession session : SESSIONS.values()) {
            session.showUpdateToast();
        }
    }

    /**
     * Tracks the top-right area covered by recent update toasts so clicks there can open the update
     * list. After the window expires, the area starts again from zero.
     */
    public static void markUpdateToast(int width, int height) {
        // Without a client there is no toast manager to read the display-time multiplier from.
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        long now = System.currentTimeMillis();
        // Once the previous window has passed, the area is rebuilt from zero instead of growing
        // from stale toasts.
        if (now > updateToastUntil) {
            updateToastWidth = 0;
            updateToastHeight = 0;
        }
        updateToastWidth = Math.max(updateToastWidth, width);
        // Each toast's height is rounded up to a multiple of 32, with a floor of 32, and heights
        // stack downward, capped at 160. Example: height 40 gives (40+31)/32*32 = 64, and a
        // following height 20 adds 32 for 96.
        int toastHeight = Math.max(32, (height + 31) / 32 * 32);
        updateToastHeight = Math.min(160, updateToastHeight + toastHeight);
        double timeMultiplier = client.gui.toastManager().getNotificationDisplayTimeMultiplier();
        // The window lasts 7000 ms scaled by the toast manager's display-time multiplier, counted
        // from the latest toast; a multiplier of 1.5 gives 10500 ms.
        updateToastUntil = now + (long) (7000 * timeMultiplier);
    }

    public static void handleToastClick(Minecraft client) {
        // Ignores clicks after the window, when no toast was marked, and while the update list is
        // already open.
        if (System.currentTimeMillis() > updateToastUntil || updateToastWidth == 0) return;
        Screen current = client.gui.screen();
        if (current instanceof SiliconUpdatesScreen) return;
        int scaledWidth = client.getWindow().getGuiScaledWidth();
        double mouseX = client.mouseHandler.getScaledXPos(client.getWindow());
        double mouseY = client.mouseHandler.getScaledYPos(client.getWindow());
        // The hit area is the right-aligned strip from scaledWidth - width to the edge, over rows
        // 0 up to the stacked height. Example: scaled width 480 and area width 160 accept mouseX
        // 320 and above.
        if (mouseX < scaledWidth - updateToastWidth || mouseY < 0 || mouseY >= updateToastHeight) return;
        // Clearing the state first means one click opens one update list. The screen that was open
        // becomes its parent.
        updateToastUntil = 0;
        updateToastWidth = 0;
        updateToastHeight = 0;
        client.setScreenAndShow(new SiliconUpdatesScreen(current));
    }

    public static void openHub(Screen parent) {
        Minecraft client = Minecraft.getInstance();
        if (client != null) {
            client.setScreenAndShow(new SiliconUpdatesScreen(parent));
        }
    }

    public static void openUpdateScreen(Screen parent, String modId) {
        ModrinthUpdateSession session = SESSIONS.get(modId);
        Minecraft client = Minecraft.getInstance();
        if (session != null && client != null) {
            // Starts a background check before showing the browser; an unknown mod id or a missing
            // client does nothing.
            session.refresh();
            client.setScreenAndShow(new UpdateBrowserScreen(parent, session));
        }
    }
}
