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

/** Fetches and caches Modrinth release metadata for one Fabric mod. */
public final class ModrinthUpdateSession {
    private static final Logger LOGGER = LoggerFactory.getLogger("Silicon/Updater");
    private static final Gson GSON = new Gson();
    private static final HttpClient HTTP = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    /**
     * The threads are daemon threads so pending checks never keep the game from exiting. At most
     * three checks run at once.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3, task -> {
        Thread thread = new Thread(task, "silicon-updater");
        thread.setDaemon(true);
        return thread;
    });
    private static final String API = "https://api.modrinth.com/v2";
    /**
     * The 7000 ms toast display time matches the 7000 ms base window used by
     * SiliconUpdaterRegistry.markUpdateToast.
     */
    private static final SystemToast.SystemToastId UPDATE_TOAST = new SystemToast.SystemToastId(7000L);

    private final ModContainer mod;
    private final String modId;
    private final String displayName;
    private final String modrinthProject;
    private final boolean showUpdateNotification;
    /**
     * This is bumped on every visible state change so callers can detect changes by comparing
     * values.
     */
    private final AtomicInteger revision = new AtomicInteger();

    private volatile boolean checking;
    private volatile String errorMessage = "";
    private volatile List<RemoteVersion> versions = List.of();
    private volatile RemoteVersion latestRelease;
    /**
     * These hold release ids so each release auto-opens or toasts at most once per session.
     */
    private volatile String lastAutoOpened = "";
    private volatile String lastNotified = "";

    public ModrinthUpdateSession(ModContainer mod, String modrinthProject, boolean showUpdateNotification) {
        this.mod = mod;
        this.modId = mod.getMetadata().getId();
        String name = mod.getMetadata().getName();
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
        return latestRelease != null && compareToInstalled(latestRelease) < 0;
    }

    public boolean isInstalled(RemoteVersion version) {
        return version != null && compareToInstalled(version) == 0;
    }

    public String getStatusMessage() {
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

    /**
     * checking and the revision are set before the task is queued, so the status reads "Checking
     * Modrinth..." immediately. On failure, the previous versions and latest release are kept and
     * only the error message is set.
     */
    public void refresh() {
        if (checking) {
            return;
        }
        checking = true;
        errorMessage = "";
        revision.incrementAndGet();

        EXECUTOR.execute(() -> {
            try {
                List<RemoteVersion> fetched = fetchVersions();
                this.versions = List.copyOf(fetched);
                this.latestRelease = findLatestRelease(fetched);
                showUpdateToast();
                openAutomaticUpdate();
            } catch (Exception exception) {
                this.errorMessage = "Couldn't check for updates.";
                LOGGER.warn("Failed to check updates for {}", modId, exception);
            } finally {
                checking = false;
                revision.incrementAndGet();
            }
        });
    }

    public void showUpdateToast() {
        // The release is read once so the checks and the toast text use the same release even if a
        // refresh replaces the field.
        RemoteVersion update = latestRelease;
        if (!showUpdateNotification || !SiliconConfig.areNotificationsEnabled()
                || update == null || !isUpdateAvailable() || update.id().equals(lastNotified)) {
            return;
        }
        Minecraft client = Minecraft.getInstance();
        if (client == null) {
            return;
        }
        // The id is recorded before the toast is posted to the client thread, so a second call
        // made before it runs does not queue a duplicate.
        lastNotified = update.id();
        client.execute(() -> {
            SystemToast toast = new SystemToast(UPDATE_TOAST, Component.literal(displayName),
                    Component.empty()
                            .append(Component.literal("Update available: "))
                            .append(Component.literal(update.versionNumber()).withStyle(ChatFormatting.GREEN)));
            client.getToastManager().addToast(toast);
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

    private void openAutomaticUpdate() {
        // This only opens the version page when auto-open is enabled for this mod.
        if (!isAutoOpenEnabled() || !isUpdateAvailable() || latestRelease == null
                || latestRelease.id().equals(lastAutoOpened)) {
            return;
        }
        lastAutoOpened = latestRelease.id();
        openVersionPage(latestRelease);
    }

    private List<RemoteVersion> fetchVersions() throws Exception {
        String gameVersion = FabricLoader.getInstance().getModContainer("minecraft")
                .map(mc -> mc.getMetadata().getVersion().getFriendlyString())
                .orElse("26.1");

        // The query values are JSON arrays that are URL-encoded. For example, ["fabric"] becomes
        // %5B%22fabric%22%5D.
        String loaders = URLEncoder.encode(GSON.toJson(List.of("fabric")), StandardCharsets.UTF_8);
        String games = URLEncoder.encode(GSON.toJson(List.of(gameVersion)), StandardCharsets.UTF_8);
        // URLEncoder turns spaces into '+', which is only valid in query strings. This value goes
        // into the path, so spaces become %20.
        String project = URLEncoder.encode(modrinthProject, StandardCharsets.UTF_8).replace("+", "%20");
        String url = API + "/project/" + project + "/version?loaders=" + loaders
                + "&game_versions=" + games + "&include_changelog=false";

        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .timeout(Duration.ofSeconds(15))
                .header("User-Agent", userAgent())
                .GET()
                .build();
        HttpResponse<String> response = HTTP.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        // A non-2xx status is thrown, so refresh reports it as an error rather than as "No
        // compatible versions found."
        if (response.statusCode() < 200 || response.statusCode() >= 300) {
            throw new IOException("Version request returned HTTP " + response.statusCode());
        }

        VersionResponse[] result = GSON.fromJson(response.body(), VersionResponse[].class);
        // Gson returns null for an empty body, and the result is then an empty list.
        if (result == null) {
            return List.of();
        }

        List<RemoteVersion> parsed = new ArrayList<>();
        for (VersionResponse value : result) {
            RemoteVersion version = toRemoteVersion(value);
            if (version != null) {
                parsed.add(version);
            }
        }
        // The list is sorted newest first, and findLatestRelease depends on this order. Undated
        // entries fall to the end because parseDate gives them EPOCH.
        parsed.sort(Comparator.comparing(RemoteVersion::datePublished).reversed());
        return parsed;
    }

    private RemoteVersion toRemoteVersion(VersionResponse value) {
        // Entries without an id or a version number are dropped.
        if (value == null || value.id == null || value.versionNumber == null || value.versionNumber.isBlank()) {
            return null;
        }
        // A missing type counts as a release.
        String type = value.versionType == null || value.versionType.isBlank() ? "release" : value.versionType;
        return new RemoteVersion(
                value.id,
                value.versionNumber,
                type,
                parseDate(value.datePublished),
                "https://modrinth.com/mod/" + modrinthProject + "/version/" + value.id
        );
    }

    private RemoteVersion findLatestRelease(List<RemoteVersion> fetched) {
        for (RemoteVersion version : fetched) {
            if ("release".equalsIgnoreCase(version.versionType())) {
                return version;
            }
        }
        return null;
    }

    /**
     * A negative result means the remote version is newer than the installed one. If the remote
     * string is not a valid version, the two are only compared as text ignoring case. A mismatch
     * then gives 1, so such a version is never reported as an update.
     */
    private int compareToInstalled(RemoteVersion version) {
        try {
            Version remote = Version.parse(version.versionNumber());
            return mod.getMetadata().getVersion().compareTo(remote);
        } catch (Exception ignored) {
            String installed = mod.getMetadata().getVersion().getFriendlyString();
            return installed.equalsIgnoreCase(version.versionNumber()) ? 0 : 1;
        }
    }

    private String userAgent() {
        return "Silicon/1.0 (" + modId + ")";
    }

    /**
     * Missing or unparseable dates become EPOCH instead of failing the whole response.
     */
    private static Instant parseDate(String value) {
        if (value == null || value.isBlank()) {
            return Instant.EPOCH;
        }
        try {
            return Instant.parse(value);
        } catch (DateTimeParseException ignored) {
            return Instant.EPOCH;
        }
    }

    public record RemoteVersion(
            String id,
            String versionNumber,
            String versionType,
            Instant datePublished,
            String versionPageUrl
    ) {
    }

    /**
     * Gson fills these from the snake_case Modrinth fields named in the annotations.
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
