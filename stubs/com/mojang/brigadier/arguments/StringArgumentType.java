// Stand-in for Brigadier's StringArgumentType: string() takes a plain word or a double-quoted
// string, whose quotes are dropped.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;

public class StringArgumentType implements ArgumentType<String> {

    public static StringArgumentType string() {
        return new StringArgumentType();
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(String text) {
        // Brigadier also allows single quotes and backslash escapes.
        if (text.matches("\"[^\"]*\"")) return text.substring(1, text.length() - 1);
        if (text.matches("[0-9A-Za-z_.+-]+")) return text;
        throw new IllegalArgumentException("Invalid string argument: " + text);
    }
}
