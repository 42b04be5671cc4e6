package me.elroto.silicon.api;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import me.elroto.silicon.screen.SiliconHubScreen;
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

/** Coordinates all update sessions and the clickable area of the update toasts. */
public final class SiliconUpdaterRegistry {
    public static final String ENTRYPOINT = "silicon_updater";

    private static final Logger LOGGER = LoggerFactory.getLogger("Silicon/Updater");
    private static final Map<String, ModrinthUpdateSession> SESSIONS = new LinkedHashMap<>();

    private static long updateToastUntil;
    private static int updateToastWidth;
    private static int updateToastHeight;

    private SiliconUpdaterRegistry() {
    }

    /**
     * Providers from the entrypoint are registered first, and any mod that registered that way is
     * skipped in the metadata pass below. A provider that throws, including an empty project from
     * register, is logged and skipped so the other mods still load.
     */
    public static void loadEntrypoints() {
        List<EntrypointContainer<SiliconUpdateProvider>> providers = FabricLoader.getInstance()
                .getEntrypointContainers(ENTRYPOINT, SiliconUpdateProvider.class);
        for (EntrypointContainer<SiliconUpdateProvider> container : providers) {
            try {
                SiliconUpdateProvider provider = container.getEntrypoint();
                register(container.getProvider(), provider.getModrinthProject(), provider.showUpdateNotification());
            } catch (RuntimeException exception) {
                LOGGER.warn("Failed to load Silicon updater entrypoint from {}", container.getProvider().getMetadata().getId(), exception);
            }
        }

        for (ModContainer mod : FabricLoader.getInstance().getAllMods()) {
            if (SESSIONS.containsKey(mod.getMetadata().getId())) {
                continue;
            }
            // The metadata form is a "silicon" object with a string "modrinth" project and an
            // optional boolean "notifications". Any other type leaves the default of true.
            CustomValue customValue = mod.getMetadata().getCustomValue("silicon");
            if (customValue != null && customValue.getType() == CustomValue.CvType.OBJECT) {
                CustomValue.CvObject config = customValue.getAsObject();
                CustomValue modrinth = config.get("modrinth");
                if (modrinth != null && modrinth.getType() == CustomValue.CvType.STRING) {
                    String project = modrinth.getAsString().trim();
                    if (project.isEmpty()) {
                        continue;
                    }

                    boolean showNotification = true;
                    CustomValue notifications = config.get("notifications");
                    if (notifications != null && notifications.getType() == CustomValue.CvType.BOOLEAN) {
                        showNotification = notifications.getAsBoolean();
                    }
                    register(mod, project, showNotification);
                }
            }
        }
    }

    private static void register(ModContainer mod, String modrinthProject, boolean showUpdateNotification) {
        String trimmedProject = modrinthProject == null ? "" : modrinthProject.trim();
        if (trimmedProject.isEmpty()) {
            throw new IllegalArgumentException("Modrinth project cannot be empty");
        }

        String modId = mod.getMetadata().getId();
        ModrinthUpdateSession existing = SESSIONS.get(modId);
        // Re-registering the same project keeps the existing session and its fetched state. A
        // different project replaces the session, which drops that state.
        if (existing != null && existing.getModrinthProject().equals(trimmedProject)) {
            return;
        }

        SESSIONS.put(modId, new ModrinthUpdateSession(mod, trimmedProject, showUpdateNotification));
    }

    public static boolean isRegistered(String modId) {
        return SESSIONS.containsKey(modId);
    }

    public static List<ModrinthUpdateSession> getSessions() {
        List<ModrinthUpdateSession> sessions = new ArrayList<>(SESSIONS.values());
        // This returns a sorted copy. The map itself keeps registration order, which refreshAll
        // and the toast loop follow.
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
            if (session.isUpdateAvailable()) {
                count++;
            }
        }
        return count;
    }

    public static int getNotificationUpdateCount() {
        int count = 0;
        for (ModrinthUpdateSession session : SESSIONS.values()) {
            if (session.showsUpdateNotification() && session.isUpdateAvailable()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Each session's revision only ever increments, so a change in any session changes this sum.
     */
    public static int getStateRevision() {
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
        // Turning notifications back on shows toasts for pending updates. Releases already toasted
        // are skipped by each session's lastNotified.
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
     * This records the screen area covered by stacked update toasts. After the previous window
     * expires the area starts over; otherwise widths take the maximum and heights add up.
     */
    public static void markUpdateToast(int width, int height) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now > updateToastUntil) {
            updateToastWidth = 0;
            updateToastHeight = 0;
        }
        updateToastWidth = Math.max(updateToastWidth, width);
        int gap = 32;
        // The height is rounded up to a multiple of 32, with 32 as the minimum. For example, 40
        // gives 64, and both 0 and 32 give 32. The total is capped at 160.
        int paddedHeight = Math.max(gap, (height + gap - 1) / gap * gap);
        updateToastHeight = Math.min(160, updateToastHeight + paddedHeight);

        double time = minecraft.getToastManager().getNotificationDisplayTimeMultiplier();
        // The window scales with the toast display-time multiplier, so 1.5 gives 10500 ms.
        updateToastUntil = now + (long) (7000.0 * time);
    }

    public static void handleToastClick(Minecraft minecraft) {
        // A zero width means no toast was recorded or the area was already consumed by a click.
        if (System.currentTimeMillis() > updateToastUntil || updateToastWidth == 0) {
            return;
        }

        Screen screen = minecraft.screen;
        if (screen instanceof SiliconHubScreen) {
            return;
        }

        int screenWidth = minecraft.getWindow().getGuiScaledWidth();
        double mouseX = minecraft.mouseHandler.getScaledXPos(minecraft.getWindow());
        double mouseY = minecraft.mouseHandler.getScaledYPos(minecraft.getWindow());
        // The clickable area is the top-right corner: x at or above screenWidth minus the width,
        // and y from 0 up to but not including the height.
        boolean insideToast = !(mouseX < (double) (screenWidth - updateToastWidth))
                && !(mouseY < 0.0)
                && !(mouseY >= (double) updateToastHeight);
        if (!insideToast) {
            return;
        }

        // The area is cleared before the hub opens so a second click cannot open it again.
        updateToastUntil = 0L;
        updateToastWidth = 0;
        updateToastHeight = 0;
        minecraft.setScreenAndShow(new SiliconHubScreen(screen));
    }

    public static void openHub(Screen parent) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            minecraft.setScreenAndShow(new SiliconHubScreen(parent));
        }
    }

    public static void openUpdateScreen(Screen parent, String modId) {
        ModrinthUpdateSession session = SESSIONS.get(modId);
        if (session == null) {
            return;
        }
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft != null) {
            // refresh returns without starting a new check if one is already running, so the
            // screen may show a check in progress.
            session.refresh();
            minecraft.setScreenAndShow(new UpdateBrowserScreen(parent, session));
        }
    }
}
