// Stand-in for Minecraft's VertexConsumer, written for this project: vertices given with a pose
// are moved by its position matrix, normals by its normal matrix.
package com.mojang.blaze3d.vertex;

import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(float red, float green, float blue, float alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f moved = pose.pose().transformPosition(x, y, z, new Vector3f());
        return addVertex(moved.x, moved.y, moved.z);
    }

    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f turned = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return setNormal(turned.x, turned.y, turned.z);
    }
}
