// Stand-in for Brigadier's RequiredArgumentBuilder: a named, typed argument and what it runs.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

/**
 * Unlike Brigadier's, this stub has no then(), so nothing can be nested beneath an argument.
 */
public class RequiredArgumentBuilder<S, T> {

    private final String name;
    private final ArgumentType<T> type;
    private Command<S> command;

    public RequiredArgumentBuilder(String name, ArgumentType<T> type) {
        this.name = name;
        this.type = type;
    }

    public RequiredArgumentBuilder<S, T> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public String getName() {
        return name;
    }

    public ArgumentType<T> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }
}
