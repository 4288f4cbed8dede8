// Stand-in for Minecraft's GuiGraphics (a stand-in, not the real class): keeps the text it is
// asked to draw, so a screen can be read back.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final List<String> texts = new ArrayList<>();

    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        texts.add(text);
        return x;
    }

    public void m_280653_(Font font, Component text, int x, int y, int color) {
        texts.add(text.getString());
    }

    /** Host helper: the text drawn so far. */
    public List<String> getTexts() {
        return texts;
    }
}
