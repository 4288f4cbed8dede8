// Stand-in for Minecraft's UuidArgument (a stand-in, not the real class).
package net.minecraft.commands.arguments;

import java.util.UUID;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class UuidArgument implements ArgumentType<UUID> {

    public static UuidArgument m_113850_() {
        return new UuidArgument();
    }

    public static UUID m_113853_(CommandContext<?> context, String name) {
        return context.getArgument(name, UUID.class);
    }

    @Override
    public UUID parse(String word) throws CommandSyntaxException {
        try {
            return UUID.fromString(word);
        } catch (IllegalArgumentException e) {
            // Bad input fails with this stub's own text, not Minecraft's translated invalid-UUID
            // message.
            throw new CommandSyntaxException("Invalid UUID '" + word + "'");
        }
    }
}
