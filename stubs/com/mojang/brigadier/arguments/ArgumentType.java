// Stand-in for Brigadier's ArgumentType: it turns the argument's whole text into its value, or
// refuses it with an IllegalArgumentException.
package com.mojang.brigadier.arguments;

public interface ArgumentType<T> {
    /**
     * Brigadier parses from a StringReader and throws CommandSyntaxException.
     */
    T parse(String text);
}
