// Stand-in for Minecraft's AbstractWidget (a stand-in, not the real class): a placed widget with a
// label and an active flag.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public abstract class AbstractWidget {
    public boolean f_93623_ = true;
    private final Component message;

    protected AbstractWidget(Component message) {
        this.message = message;
    }

    /** Host helper: the widget's label. */
    public Component getMessage() {
        return message;
    }
}
