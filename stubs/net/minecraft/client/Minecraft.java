// Stand-in for the game client (Minecraft 1.21): the game folder, its resources read from the
// resource packs in <game dir>/resourcepacks/, and the player once one is in the world.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {

    private static Minecraft instance;

    public final File gameDirectory;
    public LocalPlayer player;
    private final ResourceManager resourceManager;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        // Every pack folder is read here; the game reads only selected packs.
        this.resourceManager = new ResourceManager(gameDirectory.toPath().resolve("resourcepacks"));
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
