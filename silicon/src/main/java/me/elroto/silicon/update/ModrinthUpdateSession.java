/*
 * Tracks update state for one mod against its Modrinth project. refresh marks the session as
 * checking and hands a request to a shared pool of three daemon threads. That request fetches
 * Fabric versions for the running game version, sorts them newest first, picks the newest release,
 * compares it with the installed version and then may show a toast and open the version page.
 * Fields written by the worker are volatile and are read on the client thread for status text. The
 * revision counter rises at the start and end of each check and on auto-open changes so screens
 * can notice. Toasts and auto-opened pages are remembered by version id, so each version triggers
 * them once per session.
 */
package me.elroto.silicon.update;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import me.elroto.silicon.api.SiliconUpdaterRegistry;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModrinthUpdateSession {
    private static final Logger LOGGER = LoggerFactory.getLogger("Silicon/Updater");
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * Shared by all sessions: at most three checks run at once and the rest queue; daemon threads
     * don't keep the game process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "silicon-updater");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The base URL can be overridden with the silicon.modrinth.api system property.
     */
    private static final String API = System.getProperty("silicon.modrinth.api", "https://api.modrinth.com/v2");
    private static final SystemToast.SystemToastId UPDATE_TOAST = new SystemToast.SystemToastId(7000);

    private final ModContainer mod;
    private final String modId;
    private final String displayName;
    private final String modrinthProject;
    private final boolean showUpdateNotification;
    /**
     * Incremented twice per refresh, at start and finish, and on each auto-open toggle; read
     * through getRevision.
     */
    private final AtomicInteger revision = new AtomicInteger();
    /**
     * Written by the worker thread and read by the client thread, hence volatile; an empty
     * errorMessage means the last check didn't fail.
     */
    private volatile boolean checking;
    private volatile String errorMessage = "";
    private volatile List<RemoteVersion> versions = List.of();
    private volatile RemoteVersion latestRelease;
    /**
     * Ids of the last version opened in the browser and the last one toasted, compared so the same
     * version doesn't trigger either action twice for this session.
     */
    private volatile String lastAutoOpened = "";
    private volatile String lastNotified = "";

    public ModrinthUpdateSession(ModContainer mod, String modrinthProject, boolean showUpdateNotification) {
        this.mod = mod;
        this.modId = mod.getMetadata().getId();
        String name = mod.getMetadata().getName();
        // Falls back to the mod id when the metadata name is null or blank, so sorting and toast
        // titles always have text.
        this.displayName = name == null || name.isBlank() ? modId : name;
        this.modrinthProject = modrinthProject;
        this.showUpdateNotification = showUpdateNotification;
    }

    public String getModId() {
        return modId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getModrinthProject() {
        return modrinthProject;
    }

    public boolean showsUpdateNotification() {
        return showUpdateNotification;
    }

    public String getInstalledVersion() {
        return mod.getMetadata().getVersion().getFriendlyString();
    }

    public List<RemoteVersion> getVersions() {
        return versions;
    }

    public RemoteVersion getLatestRelease() {
        return latestRelease;
    }

    public boolean isChecking() {
        return checking;
    }

    public boolean hasError() {
        return !errorMessage.isEmpty();
    }

    public int getRevision() {
        return revision.get();
    }

    public boolean isAutoOpenEnabled() {
        return SiliconConfig.isAutoOpenEnabled(modId);
    }

    public void setAutoOpenEnabled(boolean enabled) {
        SiliconConfig.setAutoOpenEnabled(modId, enabled);
        revision.incrementAndGet();
        if (enabled) {
            openAutomaticUpdate();
        }
    }

    public boolean isUpdateAvailable() {
        // True only when a release exists and the installed version compares lower; installed
        // 1.2.0 against release 1.3.0 gives a negative result and so an update.
        return latestRelease != null && compareToInstalled(latestRelease) < 0;
    }

    public boolean isInstalled(RemoteVersion version) {
        return version != null && compareToInstalled(version) == 0;
    }

    public String getStatusMessage() {
        // Order matters: an in-progress check hides a stale error, and an error hides older
        // version data. A list holding only non-release versions falls through to "Up to date."
        if (checking) {
            return "Checking Modrinth...";
        }
        if (!errorMessage.isEmpty()) {
            return errorMessage;
        }
        if (isUpdateAvailable()) {
            return latestRelease.versionNumber() + " is available.";
        }
        if (versions.isEmpty()) {
            return "No compatible versions found.";
        }
        return "Up to date.";
    }

    public void refresh() {
        // A second call while a check runs is dropped rather than queued.
        if (checking) {
            return;
        }
        checking = true;
        errorMessage = "";
        revision.incrementAndGet();
        EXECUTOR.execute(() -> {
            try {
                List<RemoteVersion> fetched = fetchVersions();
                // On success the list and the release are replaced together; on failure both keep
                // their previous values and only the error message changes.
                versions = List.copyOf(fetched);
                latestRelease = findLatestRelease(fetched);
                showUpdateToast();
                openAutomaticUpdate();
            } catch (Exception e) {
                errorMessage = "Couldn't check for updates.";
                LOGGER.warn("Failed to check updates for {}", modId, e);
            } finally {
                // Runs on success and on failure, so the session doesn't stay in the checking
                // state and screens see a final revision bump.
                checking = false;
                revision.incrementAndGet();
            }
        });
    }

    public synchronized void showUpdateToast() {
        RemoteVersion update = latestRelease;
        // Skips when this mod or the global setting disables notifications, when no newer release
        // exists, or when that release id was already toasted.
        if (!showUpdateNotification || !SiliconConfig.areNotificationsEnabled() || update == null || !isUpdateAvailable() || update.id().equals(lastNotified)) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        // This is set before queuing, and the method is synchronized, so calls from both the
        // worker and the registry toast a version only once.
        lastNotified = update.id();
        // The toast and markUpdateToast run on the client thread, since this method is also called
        // from the worker thread.
        client.execute(() -> {
            SystemToast toast = new SystemToast(
                    UPDATE_TOAST,
                    Component.literal(displayName),
                    Component.empty()
                            .append(Component.literal("Update available: "))
                            .append(Component.literal(update.versionNumber()).withStyle(ChatFormatting.GREEN))
            );
            client.gui.toastManager().addToast(toast);
            // Records the toast's size so clicks on it open the update list.
            SiliconUpdaterRegistry.markUpdateToast(toast.width(), toast.height());
        });
    }

    public void openProjectPage() {
        Util.getPlatform().openUri("https://modrinth.com/mod/" + modrinthProject + "/versions");
    }

    public void openVersionPage(RemoteVersion version) {
        if (version != null) {
            Util.getPlatform().openUri(version.versionPageUrl());
        }
    }

    private synchronized void openAutomaticUpdate() {
        // Requires auto-open for this mod and a newer release; the id check opens each release's
        // page at most once, whether triggered by a refresh or by enabling the option.
        if (!isAutoOpenEnabled() || !isUpdateAvailable() || latestRelease == null || latestRelease.id().equals(lastAutoOpened)) {
            return;
        }
        lastAutoOpened = latestRelease.id();
        openVersionPage(latestRelease);
    }

    private List<RemoteVersion> fetchVersions() throws Exception {
        // Queries with the running game's version, falling back to "26.1" when the minecraft
        // container isn't found.
        String gameVersion = FabricLoader.getInstance().getModContainer("minecraft")
                .map(container -> container.getMetadata().getVersion().getFriendlyString())
                .orElse("26.1");
        // Filters are sent as URL-encoded JSON arrays, so ["fabric"] becomes %5B%22fabric%22%5D in
        // the query.
        String loaders = URLEncoder.encode(GSON.toJson(List.of("fabric")), StandardCharsets.UTF_8);
        String games = URLEncoder.encode(GSON.toJson(List.of(gameVersion)), StandardCharsets.UTF_8);
        // URLEncoder uses form encoding, which turns spaces into +; they are swapped for %20
        // because the project sits in a path segment.
        String project = URLEncoder.encode(modrinthProject, StandardCharsets.UTF_8).replace("+", "%20");
        String url = API + "/project/" + project + "/version?loaders=" + loaders + "&game_versions=" + games + "&include_changelog=false";
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", userAgent())
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // Any status outside 200-299 throws, which refresh turns into its error message.
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Version request returned HTTP " + response.statusCode());
        }

        VersionResponse[] result = GSON.fromJson(response.body(), VersionResponse[].class);
        // A body of JSON null yields no versions rather than an exception; malformed JSON still
        // throws.
        if (result == null) return List.of();

        List<RemoteVersion> parsed = new ArrayList<>();
        for (VersionResponse version : result) {
            RemoteVersion remote = toRemoteVersion(version);
            if (remote != null) parsed.add(remote);
        }
        // Newest first by publish date; entries with a missing or unparseable date get the epoch
        // and sort last.
        parsed.sort(Comparator.comparing(RemoteVersion::datePublished).reversed());
        return parsed;
    }

    private RemoteVersion toRemoteVersion(VersionResponse version) {
        // Entries without an id or a non-blank version number are dropped; a missing or blank type
        // counts as a release.
        if (version == null || version.id == null || version.versionNumber == null || version.versionNumber.isBlank()) {
            return null;
        }
        String type = version.versionType == null || version.versionType.isBlank() ? "release" : version.versionType;
        return new RemoteVersion(
                version.id,
                version.versionNumber,
                type,
                parseDate(version.datePublished),
                "https://modrinth.com/mod/" + modrinthProject + "/version/" + version.id
        );
    }

    private RemoteVersion findLatestRelease(List<RemoteVersion> fetched) {
        // The list is already newest first, so the first release wins; returns null when the list
        // is empty or holds no release-type entry.
        for (RemoteVersion version : fetched) {
            if ("release".equalsIgnoreCase(version.versionType())) return version;
        }
        return null;
    }

    /**
     * Returns installed compared with remote, so a negative value means the remote is newer. If
     * parsing or comparing throws, it falls back to case-insensitive text equality: 0 for a match
     * and 1 otherwise, so an unreadable version is never reported as an update.
     */
    private int compareToInstalled(RemoteVersion version) {
        try {
            Version remote = Version.parse(version.versionNumber());
            return mod.getMetadata().getVersion().compareTo(remote);
        } catch (Exception e) {
            String installed = mod.getMetadata().getVersion().getFriendlyString();
            return installed.equalsIgnoreCase(version.versionNumber()) ? 0 : 1;
        }
    }

    private String userAgent() {
        return "Silicon/1.0 (" + modId + ")";
    }

    private static Instant parseDate(String value) {
        // Parses an ISO-8601 instant; null, blank or unparseable input becomes the epoch.
        if (value == null || value.isBlank()) return Instant.EPOCH;
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException e) {
            return Instant.EPOCH;
        }
    }

    /**
     * One fetched version; versionPageUrl is built from the project string and the version id.
     */
    public record RemoteVersion(String id, String versionNumber, String versionType, Instant datePublished, String versionPageUrl) {
    }

    /**
     * Gson target for one element of the response array; SerializedName maps the snake_case JSON
     * keys onto these fields.
     */
    private static final class VersionResponse {
        private String id;
        @SerializedName("version_number")
        private String versionNumber;
        @SerializedName("version_type")
        private String versionType;
        @SerializedName("date_published")
        private String datePublished;
    }
}
