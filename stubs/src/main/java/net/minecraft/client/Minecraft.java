// Stand-in for Minecraft's client (a stand-in, not the real client): the local player and the open
// screen. The host makes it for a player of the integrated server.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;

public class Minecraft {
    private static Minecraft instance;

    public LocalPlayer f_91074_;
    public final Font font = new Font();
    private Screen screen;

    /** Host helper: starts the client for the given player of the integrated server. */
    public Minecraft(ServerPlayer player) {
        this.f_91074_ = new LocalPlayer(player);
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** Closes the open screen and opens and initialises the new one (null closes only). */
    public void m_91152_(Screen newScreen) {
        this.screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, 480, 270);
        }
    }

    /** Host helper: the open screen, or null. */
    public Screen getScreen() {
        return screen;
    }
}
