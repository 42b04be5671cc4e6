/*
 * Shows a paged list of updater sessions taken from SiliconUpdaterRegistry, with controls to check
 * all mods, toggle notifications and open one mod's update screen. init builds every widget from
 * the registry's current session list and the current page, then records the registry's state
 * revision. tick compares that revision each tick and rebuilds the widgets when it changes, so the
 * row labels follow session state. The paging buttons change page and call rebuildWidgets, which
 * reruns init. init then clamps page to the recomputed page count.
 */
package me.elroto.silicon.screen;

import java.util.List;

import me.elroto.silicon.SiliconClient;
import me.elroto.silicon.api.SiliconUpdaterRegistry;
import me.elroto.silicon.update.ModrinthUpdateSession;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class SiliconUpdatesScreen extends Screen {
	private static final Identifier BACKGROUND =
			Identifier.fromNamespaceAndPath(SiliconClient.MOD_ID, "textures/gui/menu_background.png");

	private final Screen parent;
	private int page;
	/**
	 * Captured at the end of init. Because a rebuild reruns init, the rebuild also refreshes this
	 * value, so tick rebuilds once per registry change.
	 */
	private int knownRevision;
	/**
	 * Set by init and read by subtitleText each frame to choose its message.
	 */
	private boolean noSessions;

	public SiliconUpdatesScreen(final Screen parent) {
		super(Component.literal("Silicon"));
		this.parent = parent;
	}

	@Override
	protected void init() {
		final List<ModrinthUpdateSession> sessions = SiliconUpdaterRegistry.getSessions();
		this.noSessions = sessions.isEmpty();

		final int listTop = 82;
		// Rows are 24 pixels apart, and 160 pixels are left for the header and footer. For
		// example, height 400 gives 240 / 24 = 10 rows, and very small heights still give one row.
		final int pageSize = Math.max(1, (this.height - 160) / 24);
		// Ceiling division: 25 sessions at 10 per page give 3 pages. Zero sessions still give one
		// page, so the indicator reads "Page 1 / 1".
		final int pageCount = Math.max(1, (sessions.size() + pageSize - 1) / pageSize);
		// Clamps a stale page after sessions shrink or the window resizes, so start stays within
		// the list. For example, page 2 with only 2 pages becomes page 1.
		this.page = Math.min(this.page, pageCount - 1);

		final int controlY = 52;
		final int buttonGap = 6;
		final int leftWidth = 110;
		final int notificationsWidth = 160;
		// Centres the two top buttons as one group that is 110 + 6 + 160 pixels wide.
		int x = (this.width - leftWidth - notificationsWidth - buttonGap) / 2;

		final Button checkAll = this.addRenderableWidget(Button.builder(Component.literal("Check All"),
				button -> SiliconUpdaterRegistry.refreshAll()).bounds(x, controlY, leftWidth, 20).build());
		checkAll.active = !sessions.isEmpty();

		this.addRenderableWidget(Button.builder(notificationsText(),
				button -> {
					SiliconUpdaterRegistry.setNotificationsEnabled(!SiliconUpdaterRegistry.areNotificationsEnabled());
					// Re-reads the registry after toggling so the label shows the stored state.
					button.setMessage(notificationsText());
				}).bounds(x + leftWidth + buttonGap, controlY, notificationsWidth, 20).build());

		final int rowWidth = Math.min(360, this.width - 32);
		final int rowX = (this.width - rowWidth) / 2;
		final int start = this.page * pageSize;
		final int end = Math.min(sessions.size(), start + pageSize);
		for (int i = start; i < end; i++) {
			final ModrinthUpdateSession session = sessions.get(i);
			final Button row = Button.builder(rowLabel(session), button -> SiliconUpdaterRegistry.openUpdateScreen(this, session.getModId()))
					.bounds(rowX, listTop + (i - start) * 24, rowWidth, 20).build();
			this.addRenderableWidget(row);
		}

		final int navY = this.height - 58;
		final int navWidth = 90;
		final int pageWidth = 110;
		final int gap = 6;
		// Two nav buttons, the page label and two gaps give 90 * 2 + 110 + 12 = 302 pixels, which
		// are then centred.
		final int navTotal = navWidth * 2 + pageWidth + gap * 2;
		int navX = (this.width - navTotal) / 2;

		final Button previous = this.addRenderableWidget(Button.builder(Component.literal("Previous"),
				button -> {
					this.page--;
					this.rebuildWidgets();
				}).bounds(navX, navY, navWidth, 20).build());
		// Together with next.active, this keeps page between 0 and pageCount - 1.
		previous.active = this.page > 0;

		Button pageButton = this.addRenderableWidget(Button.builder(Component.literal("Page " + (this.page + 1) + " / " + pageCount).withStyle(ChatFormatting.GRAY),
				button -> {
				}).bounds(navX + navWidth + gap, navY, pageWidth, 20).build());
		// Disabled so it acts only as a label; its click handler is empty.
		pageButton.active = false;

		final Button next = this.addRenderableWidget(Button.builder(Component.literal("Next"),
				button -> {
					this.page++;
					this.rebuildWidgets();
				}).bounds(navX + navWidth + pageWidth + gap * 2, navY, navWidth, 20).build());
		next.active = this.page + 1 < pageCount;

		this.addRenderableWidget(Button.builder(Component.literal("Done"), button -> this.onClose())
				.bounds(this.width / 2 - 100, this.height - 30, 200, 20).build());

		// Recorded after the rows are built, so tick compares against the state the visible labels
		// show.
		this.knownRevision = SiliconUpdaterRegistry.getStateRevision();
	}

	@Override
	public void tick() {
		final int revision = SiliconUpdaterRegistry.getStateRevision();
		if (revision != this.knownRevision) {
			this.rebuildWidgets();
		}
	}

	@Override
	public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTicks) {
		graphics.centeredText(this.font, this.title.copy().withStyle(ChatFormatting.GOLD), this.width / 2, 12, -1);
		graphics.centeredText(this.font, subtitleText(), this.width / 2, 30, -1);
		super.extractRenderState(graphics, mouseX, mouseY, partialTicks);
	}

	@Override
	public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTicks) {
		Screen.extractMenuBackgroundTexture(graphics, BACKGROUND, 0, 0, 0.0F, 0.0F, this.width, this.height);
		// Translucent black bands lie behind the header (down to y 76, just above the list at 82)
		// and the footer (the last 66 pixels, covering the nav row and Done).
		graphics.fill(0, 0, this.width, 76, 0xA0000000);
		graphics.fill(0, this.height - 66, this.width, this.height, 0xA0000000);
	}

	@Override
	public void onClose() {
		// Returns to the parent only when the screen is attached to a client.
		if (this.minecraft != null) {
			this.minecraft.setScreenAndShow(this.parent);
		}
	}

	private Component subtitleText() {
		if (this.noSessions) {
			return Component.literal("No mods have registered an updater.").withStyle(ChatFormatting.GRAY);
		}

		return Component.literal("Updates from installed mods").withStyle(ChatFormatting.GRAY);
	}

	private static Component notificationsText() {
		final boolean enabled = SiliconUpdaterRegistry.areNotificationsEnabled();
		return Component.empty()
				.append("Notifications: ")
				.append(Component.literal(enabled ? "ON" : "OFF").withStyle(enabled ? ChatFormatting.GREEN : ChatFormatting.RED));
	}

	private static Component rowLabel(final ModrinthUpdateSession session) {
		// Order sets precedence: checking beats update available, which beats error. A session
		// with both an update and an error is shown as "Update available".
		Component status;
		if (session.isChecking()) {
			status = Component.literal("Checking...").withStyle(ChatFormatting.YELLOW);
		} else if (session.isUpdateAvailable()) {
			status = Component.literal("Update available").withStyle(ChatFormatting.GREEN);
		} else if (session.hasError()) {
			status = Component.literal("Check failed").withStyle(ChatFormatting.RED);
		} else {
			status = Component.literal("Up to date").withStyle(ChatFormatting.GREEN);
		}

		return Component.empty()
				.append(Component.literal(session.getDisplayName()).withStyle(ChatFormatting.WHITE))
				.append(Component.literal("  •  ").withStyle(ChatFormatting.DARK_GRAY))
				.append(status);
	}
}
