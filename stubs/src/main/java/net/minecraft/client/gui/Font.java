// Stand-in for Minecraft's Font (a stand-in, not the real class): the stand-in host draws no glyphs.
package net.minecraft.client.gui;

public class Font {
}
