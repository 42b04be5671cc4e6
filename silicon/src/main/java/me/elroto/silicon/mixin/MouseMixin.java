/*
 * Hooks the start of the mouse button handler so each left-button press is offered to the
 * registry's toast-click check first; the event is never cancelled, so the click still reaches the
 * game's own handling.
 */
package me.elroto.silicon.mixin;

import me.elroto.silicon.api.SiliconUpdaterRegistry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.input.MouseButtonInfo;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MouseHandler.class)
abstract class MouseMixin {
    @Inject(method = "onButton", at = @At("HEAD"))
    private void silicon$clickUpdateToast(long window, MouseButtonInfo button, int action, CallbackInfo ci) {
        if (action == GLFW.GLFW_PRESS && button.button() == GLFW.GLFW_MOUSE_BUTTON_LEFT) {
            SiliconUpdaterRegistry.handleToastClick(Minecraft.getInstance());
        }
    }
}
