// Stand-in for Minecraft's Button (a stand-in, not the real class): built with its builder; a
// press runs its action while it is active.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;
    private Tooltip tooltip;

    private Button(Component message, OnPress onPress) {
        super(message);
        this.onPress = onPress;
    }

    public static Builder m_253074_(Component message, OnPress onPress) {
        return new Builder(new Button(message, onPress));
    }

    /** Host helper: a mouse click on the button. */
    public void press() {
        if (f_93623_) {
            onPress.onPress(this);
        }
    }

    /** Host helper. */
    public Tooltip getTooltip() {
        return tooltip;
    }

    public static class Builder {
        private final Button button;

        private Builder(Button button) {
            this.button = button;
        }

        public Builder m_252987_(int x, int y, int width, int height) {
            return this;
        }

        public Builder m_257505_(Tooltip tooltip) {
            button.tooltip = tooltip;
            return this;
        }

        public Button m_253136_() {
            return button;
        }
    }
}
