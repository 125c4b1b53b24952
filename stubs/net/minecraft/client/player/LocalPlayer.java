// Stand-in for the game's client player: a chat line is printed to standard output.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {

    /**
     * overlay is ignored; the game shows such messages above the hotbar.
     */
    public void displayClientMessage(Component message, boolean overlay) {
        System.out.println("[CHAT] " + message.getString());
    }
}
