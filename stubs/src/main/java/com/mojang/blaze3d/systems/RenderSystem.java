// Stand-in for Mojang's RenderSystem (a stand-in, not the real class): the stand-in host has no
// renderer, so render state calls do nothing.
package com.mojang.blaze3d.systems;

public class RenderSystem {
    public static void setShaderColor(float red, float green, float blue, float alpha) {
    }
}
