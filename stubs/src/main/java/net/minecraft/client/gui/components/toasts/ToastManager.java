// Stand-in for Minecraft's ToastManager, written for this project: a toast shows for its id's
// display time scaled by the notification time setting.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ToastManager {
    private final Map<SystemToast, Long> shownAt = new ConcurrentHashMap<>();
    private double notificationDisplayTimeMultiplier = 1.0;

    public double getNotificationDisplayTimeMultiplier() {
        return notificationDisplayTimeMultiplier;
    }

    public void setNotificationDisplayTimeMultiplier(double multiplier) {
        this.notificationDisplayTimeMultiplier = multiplier;
    }

    public void addToast(SystemToast toast) {
        shownAt.put(toast, System.currentTimeMillis());
    }

    /** The toasts still on screen, oldest first. */
    public List<SystemToast> visibleToasts() {
        long now = System.currentTimeMillis();
        shownAt.entrySet().removeIf(e -> now - e.getValue() > e.getKey().id().displayTime * notificationDisplayTimeMultiplier);
        List<SystemToast> out = new ArrayList<>(shownAt.keySet());
        out.sort((a, b) -> Long.compare(shownAt.getOrDefault(a, 0L), shownAt.getOrDefault(b, 0L)));
        return out;
    }
}
