// Stand-in for Minecraft's ToastManager, written for this project: a toast shows for its id's
// display time scaled by the notification time setting.
package net.minecraft.client.gui.components.toasts;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ToastManager {
    private final List<Shown> shown = new CopyOnWriteArrayList<>();
    private double notificationDisplayTimeMultiplier = 1.0;

    public double getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public void setNotificationDisplayTimeMultiplier(double multiplier) {
        this.notificationDisplayTimeMultiplier = multiplier;
    }

    public void addToast(SystemToast toast) {
        shown.add(new Shown(toast, System.currentTimeMillis()));
    }

    /** The toasts still on screen, oldest first. */
    public List<SystemToast> visibleToasts() {
        long now = System.currentTimeMillis();
        shown.removeIf(s -> now - s.at() > s.toast().id().displayTime * notificationDisplayTimeMultiplier);
        return shown.stream().map(Shown::toast).toList();
    }

    private record Shown(SystemToast toast, long at) {
    }
}
