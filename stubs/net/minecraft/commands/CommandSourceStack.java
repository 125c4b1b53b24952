// Stand-in for the game's CommandSourceStack, the source that commands run as.
package net.minecraft.commands;

public class CommandSourceStack {
}
