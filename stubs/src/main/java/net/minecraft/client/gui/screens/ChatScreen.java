// Stand-in for Minecraft's ChatScreen (a stand-in, not the real class): keeps its starting text.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ChatScreen extends Screen {
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.m_237113_("Chat"));
        this.initial = initial;
    }

    /** Host helper. */
    public String getInitial() {
        return initial;
    }
}
