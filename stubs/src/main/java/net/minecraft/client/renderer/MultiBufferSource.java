// Stand-in for Minecraft's MultiBufferSource, written for this project: one buffer per layer.
package net.minecraft.client.renderer;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.rendertype.RenderType;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** Keeps a BufferBuilder per layer, in the order the layers were first asked for. */
    final class BufferSource implements MultiBufferSource {
        private final Map<RenderType, BufferBuilder> buffers = new LinkedHashMap<>();

        @Override
        public BufferBuilder getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, ignored -> new BufferBuilder());
        }

        public Map<RenderType, BufferBuilder> buffers() {
            return buffers;
        }
    }
}
