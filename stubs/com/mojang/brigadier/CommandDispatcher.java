// Stand-in for Mojang's Brigadier command dispatcher: it holds the registered literals and
// parses a typed command for real, the literal and then an optional argument; other input is
// refused with an IllegalArgumentException whose message says why, and runs nothing.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {

    private final Map<String, LiteralArgumentBuilder<S>> literals = new HashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        literals.put(command.getLiteral(), command);
    }

    // The source is taken as the game's callers give it; the commands here do not read it.
    public int execute(String input, S source) {
        int sp = input.indexOf(' ');
        String name = sp < 0 ? input : input.substring(0, sp);
        LiteralArgumentBuilder<S> literal = literals.get(name);
        // Brigadier reports such failures with CommandSyntaxException, not
        // IllegalArgumentException.
        if (literal == null) throw new IllegalArgumentException("Unknown command: " + name);
        Map<String, Object> arguments = new HashMap<>();
        Command<S> command = literal.getCommand();
        if (sp >= 0) {
            RequiredArgumentBuilder<S, ?> argument = literal.getArgument();
            if (argument == null) throw new IllegalArgumentException("Incorrect argument for command: " + input);
            arguments.put(argument.getName(), argument.getType().parse(input.substring(sp + 1)));
            command = argument.getCommand();
        }
        if (command == null) throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        return command.run(new CommandContext<>(arguments));
    }
}
