// Stand-in for Brigadier's CommandDispatcher (a stand-in, not the real class). It walks the input
// word by word from the registered roots, literals before arguments, and runs the command of the
// node where the input ends.
package com.mojang.brigadier;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class CommandDispatcher<S> {
    private final List<ArgumentBuilder<S, ?>> roots = new ArrayList<>();

    /**
     * Brigadier builds the builder into a LiteralCommandNode and returns that node; this stub
     * stores and returns the builder itself, so later edits still change the tree.
     */
    public LiteralArgumentBuilder<S> register(LiteralArgumentBuilder<S> command) {
        roots.add(command);
        return command;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        List<ArgumentBuilder<S, ?>> candidates = roots;
        ArgumentBuilder<S, ?> node = null;
        // Each word goes to the first child that accepts it, with no backtracking; Brigadier tries
        // every matching branch.
        for (String word : input.trim().split(" +")) {
            node = null;
            for (boolean literals : new boolean[] {true, false}) {
                for (ArgumentBuilder<S, ?> candidate : candidates) {
                    if (node == null && (candidate instanceof LiteralArgumentBuilder) == literals
                            && candidate.getRequirement().test(source) && candidate.accepts(word, arguments)) {
                        node = candidate;
                    }
                }
            }
            if (node == null) {
                throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
            }
            candidates = node.getChildren();
        }
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
