// Stand-in for Brigadier's LiteralArgumentBuilder: a command's name, what it runs alone, and
// the one argument that may follow it.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;

public class LiteralArgumentBuilder<S> {

    private final String literal;
    private Command<S> command;
    private RequiredArgumentBuilder<S, ?> argument;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public LiteralArgumentBuilder<S> executes(Command<S> command) {
        this.command = command;
        return this;
    }

    public LiteralArgumentBuilder<S> then(RequiredArgumentBuilder<S, ?> argument) {
        // A second then replaces the first; Brigadier keeps every child.
        this.argument = argument;
        return this;
    }

    public String getLiteral() {
        return literal;
    }

    public Command<S> getCommand() {
        return command;
    }

    public RequiredArgumentBuilder<S, ?> getArgument() {
        return argument;
    }
}
