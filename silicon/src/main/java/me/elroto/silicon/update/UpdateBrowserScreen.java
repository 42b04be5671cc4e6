/*
 * Shows a session's remote versions as a paged list of buttons, each opening that version's page,
 * under a toolbar for refreshing, opening the project page, switching a releases-only filter and
 * switching auto-open. init() builds every widget from the current session state, filter and page.
 * A filter change, a page move, or a registry revision change seen by tick() all call
 * rebuildWidgets(), which clears the widgets and runs init() again. init() also sets noVersions
 * and knownRevision, which the later render and tick calls read.
 */
package me.elroto.silicon.update;

import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import me.elroto.silicon.SiliconClient;
import me.elroto.silicon.api.SiliconUpdaterRegistry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * In-game browser for listed Modrinth versions. Users can filter to releases,
 * open individual version pages, or open the main Modrinth page.
 */
public final class UpdateBrowserScreen extends Screen {
    private static final Identifier BACKGROUND = Identifier.fromNamespaceAndPath(SiliconClient.MOD_ID, "textures/gui/menu_background.png");
    /**
     * The zone is set to the system default so each published date is printed as the player's
     * local calendar day.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("MMM d, yyyy").withZone(ZoneId.systemDefault());

    private final Screen parent;
    private final ModrinthUpdateSession session;
    /**
     * Zero-based page index, clamped to the last page on every init().
     */
    private int page;
    /**
     * Registry revision seen when the widgets were last built; tick() compares against it.
     */
    private int knownRevision;
    private boolean releasesOnly = true;
    /**
     * Set in init() so that rendering does not have to filter the version list again each frame.
     */
    private boolean noVersions;

    public UpdateBrowserScreen(Screen parent, ModrinthUpdateSession session) {
        super(Component.literal(session.getDisplayName() + " Updates"));
        this.parent = parent;
        this.session = session;
    }

    @Override
    protected void init() {
        int top = 50;
        int buttonGap = 6;
        int leftButtonWidth = 100;
        int filterButtonWidth = 120;
        // The three toolbar buttons with two gaps give 100 + 100 + 120 + 12 = 332 pixels, centred
        // by left.
        int toolbarWidth = leftButtonWidth + leftButtonWidth + filterButtonWidth + buttonGap * 2;
        int left = (this.width - toolbarWidth) / 2;

        Button refresh = addRenderableWidget(Button.builder(
                Component.literal(this.session.isChecking() ? "Checking..." : "Refresh"),
                button -> this.session.refresh()
        ).bounds(left, top, leftButtonWidth, 20).build());
        // The label and enabled state are fixed when the button is built, so they only change when
        // init() runs again, for example after a revision change.
        refresh.active = !this.session.isChecking();

        addRenderableWidget(Button.builder(
                Component.literal("Modrinth").withStyle(ChatFormatting.GREEN),
                button -> this.session.openProjectPage()
        ).bounds(left + leftButtonWidth + buttonGap, top, leftButtonWidth, 20).build());

        addRenderableWidget(Button.builder(
                filterText(),
                button -> {
                    this.releasesOnly = !this.releasesOnly;
                    // The filtered list changes length, so the old page index could point past the
                    // end.
                    this.page = 0;
                    // Rebuilding is needed because this button's label and tooltip are set only at
                    // build time.
                    rebuildWidgets();
                }
        ).bounds(left + leftButtonWidth * 2 + buttonGap * 2, top, filterButtonWidth, 20)
                .tooltip(Tooltip.create(Component.literal(this.releasesOnly
                        ? "Currently showing release builds only."
                        : "Currently showing releases, betas, and alphas.")))
                .build());

        int autoY = top + 26;
        int autoWidth = 140;
        int autoX = (this.width - autoWidth) / 2;
        addRenderableWidget(Button.builder(
                autoOpenText(),
                button -> {
                    this.session.setAutoOpenEnabled(!this.session.isAutoOpenEnabled());
                    // Only this button's text depends on the setting, so it is updated in place
                    // without a rebuild.
                    button.setMessage(autoOpenText());
                }
        ).bounds(autoX, autoY, autoWidth, 20)
                .tooltip(Tooltip.create(Component.literal("Automatically open the mod page when there's an update.")))
                .build());

        List<ModrinthUpdateSession.RemoteVersion> visible = visibleVersions();
        this.noVersions = visible.isEmpty();

        int listTop = autoY + 32;
        int rowHeight = 24;
        int listBottom = this.height - 50;
        // Rows that fit between the toolbar and the nav bar; with height 240, listTop is 108 and
        // listBottom is 190, so 82 / 24 gives 3 rows. The floor of 1 keeps the ceiling division
        // below from dividing by zero.
        int pageSize = Math.max(1, (listBottom - listTop) / rowHeight);
        // Ceiling division, so 7 versions at 3 per page give (7 + 2) / 3 = 3 pages. An empty list
        // still counts as 1 page.
        int totalPages = Math.max(1, (visible.size() + pageSize - 1) / pageSize);
        // Pulls the page back if the list shrank or the window grew since the last build.
        this.page = Math.min(this.page, totalPages - 1);

        int listWidth = Math.min(390, this.width - 24);
        int listX = (this.width - listWidth) / 2;
        int start = this.page * pageSize;
        int end = Math.min(visible.size(), start + pageSize);
        for (int i = start; i < end; i++) {
            ModrinthUpdateSession.RemoteVersion version = visible.get(i);
            // Rows are placed relative to the page's first entry, so every page starts at listTop.
            int y = listTop + (i - start) * rowHeight;
            addRenderableWidget(Button.builder(
                    versionLabel(version),
                    button -> this.session.openVersionPage(version)
            ).bounds(listX, y, listWidth, 20).build());
        }

        int navY = this.height - 58;
        int navWidth = 90;
        int pageWidth = 110;
        int navTotal = navWidth * 2 + pageWidth + buttonGap * 2;
        int navLeft = (this.width - navTotal) / 2;

        Button previous = addRenderableWidget(Button.builder(
                Component.literal("Previous"),
                button -> {
                    this.page--;
                    rebuildWidgets();
                }
        ).bounds(navLeft, navY, navWidth, 20).build());
        // Disabled on the first page, so the click that decrements can never reach a negative
        // page.
        previous.active = this.page > 0;

        Button pageButton = addRenderableWidget(Button.builder(
                Component.literal("Page " + (this.page + 1) + " / " + totalPages).withStyle(ChatFormatting.GRAY),
                button -> { }
        ).bounds(navLeft + navWidth + buttonGap, navY, pageWidth, 20).build());
        // This button only shows the page counter, so it is disabled and its action is empty.
        pageButton.active = false;

        Button next = addRenderableWidget(Button.builder(
                Component.literal("Next"),
                button -> {
                    this.page++;
                    rebuildWidgets();
                }
        ).bounds(navLeft + navWidth + pageWidth + buttonGap * 2, navY, navWidth, 20).build());
        // Disabled on the last page, so next stays within totalPages.
        next.active = this.page + 1 < totalPages;

        addRenderableWidget(Button.builder(Component.literal("Done"), button -> onClose())
                .bounds(this.width / 2 - 100, this.height - 30, 200, 20)
                .build());

        // Recorded after all widgets are built, so tick() only rebuilds for changes made after
        // this point.
        this.knownRevision = SiliconUpdaterRegistry.getStateRevision();
    }

    @Override
    public void tick() {
        // Polled every tick. A new revision rebuilds the list, the status-dependent labels and the
        // refresh button state.
        if (SiliconUpdaterRegistry.getStateRevision() != this.knownRevision) {
            rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(this.font, this.title.copy().withStyle(ChatFormatting.GOLD), this.width / 2, 10, -1);
        graphics.centeredText(this.font, installedText(), this.width / 2, 27, -1);
        graphics.centeredText(this.font, statusText(), this.width / 2, 38, -1);

        // This case is decided at build time, but the checking text inside it is read live each
        // frame.
        if (this.noVersions) {
            Component message = this.session.isChecking()
                    ? Component.literal("Checking Modrinth...").withStyle(ChatFormatting.YELLOW)
                    : Component.literal("No versions to show.").withStyle(ChatFormatting.GRAY);
            graphics.centeredText(this.font, message, this.width / 2, this.height / 2 - 4, -1);
        }

        // The superclass draws the widgets after the header text above.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        Screen.extractMenuBackgroundTexture(graphics, BACKGROUND, 0, 0, 0.0F, 0.0F, this.width, this.height);
        // The top band's 102 pixels cover the title, the status lines, the toolbar and the
        // auto-open row, which ends at 96. The bottom 66 pixels cover the nav row at height - 58
        // and Done at height - 30.
        graphics.fill(0, 0, this.width, 102, 0xA0000000);
        graphics.fill(0, this.height - 66, this.width, this.height, 0xA0000000);
    }

    @Override
    public void onClose() {
        // Returns to the screen that opened this one instead of closing to the game.
        if (this.minecraft != null) {
            this.minecraft.setScreenAndShow(this.parent);
        }
    }

    private List<ModrinthUpdateSession.RemoteVersion> visibleVersions() {
        // With the filter off, the session's list is returned as given, in its own order.
        if (!this.releasesOnly) {
            return this.session.getVersions();
        }
        List<ModrinthUpdateSession.RemoteVersion> releases = new ArrayList<>();
        for (ModrinthUpdateSession.RemoteVersion version : this.session.getVersions()) {
            // The match ignores case, and a version whose type is null fails equalsIgnoreCase, so
            // it is not kept by this filter.
            if ("release".equalsIgnoreCase(version.versionType())) {
                releases.add(version);
            }
        }
        return releases;
    }

    private Component installedText() {
        return Component.empty()
                .append(Component.literal("Installed: ").withStyle(ChatFormatting.GRAY))
                .append(Component.literal(this.session.getInstalledVersion()).withStyle(ChatFormatting.WHITE));
    }

    private Component statusText() {
        String status = this.session.getStatusMessage();
        ChatFormatting color = ChatFormatting.GRAY;
        // Checking takes precedence over an error, and an error takes precedence over the success
        // colours.
        if (this.session.isChecking()) {
            color = ChatFormatting.YELLOW;
        } else if (this.session.hasError()) {
            color = ChatFormatting.RED;
        } else if (this.session.isUpdateAvailable() || "Up to date.".equals(status)) {
            color = ChatFormatting.GREEN;
        }
        return Component.literal(status).withStyle(color);
    }

    private Component filterText() {
        return Component.literal(this.releasesOnly ? "Releases Only" : "All Versions")
                .withStyle(this.releasesOnly ? ChatFormatting.GREEN : ChatFormatting.YELLOW);
    }

    private Component autoOpenText() {
        boolean enabled = this.session.isAutoOpenEnabled();
        return Component.empty()
                .append("Auto-open: ")
                .append(Component.literal(enabled ? "ON" : "OFF")
                        .withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
    }

    private static Component versionLabel(ModrinthUpdateSession.RemoteVersion version) {
        // A null type is shown and coloured as a release.
        String type = version.versionType() == null ? "release" : version.versionType();
        // Only the switch sees the lower-case form; the label keeps the type's original casing.
        ChatFormatting typeColor = switch (type.toLowerCase()) {
            case "release" -> ChatFormatting.GREEN;
            case "beta" -> ChatFormatting.YELLOW;
            case "alpha" -> ChatFormatting.RED;
            default -> ChatFormatting.GRAY;
        };
        return Component.empty()
                .append(Component.literal(version.versionNumber()).withStyle(ChatFormatting.WHITE))
                .append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
                .append(Component.literal(type).withStyle(typeColor))
                .append(Component.literal("  •  " + DATE.format(version.datePublished())).withStyle(ChatFormatting.GRAY));
    }
}
