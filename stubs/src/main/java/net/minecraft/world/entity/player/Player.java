// Stand-in for Minecraft's Player (a stand-in, not the real class): keeps the system messages it
// is sent (its chat).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final List<String> messages = new ArrayList<>();

    protected Player(Level level) {
        super(level);
    }

    public void m_213846_(Component message) {
        messages.add(message.getString());
    }

    /** Host helper: the chat lines received so far. */
    public List<String> getMessages() {
        return messages;
    }
}
