// Stand-in for the game client's start, doing the host's part and no more: the game folder from
// --gameDir, the client over it, the mod constructed with its mod bus as the loader does, the
// client commands registered, the player in the world, then each line typed on standard input
// that begins with / run as a client command until input ends.
package net.minecraft.client.main;

import com.mojang.brigadier.CommandDispatcher;
import com.ralnotra.ralnotra;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.common.NeoForge;

public class Main {

    public static void main(String[] args) throws IOException {
        String gamedir = ".";
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir")) gamedir = args[i + 1];
        }
        Minecraft mc = new Minecraft(new File(gamedir));
        // Nothing here posts to this mod bus, so its listeners never run.
        new ralnotra(BusBuilder.builder().build());
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(dispatcher));
        mc.player = new LocalPlayer();

        CommandSourceStack source = new CommandSourceStack();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (!line.startsWith("/")) continue;
            try {
                dispatcher.execute(line.substring(1), source);
            } catch (IllegalArgumentException e) {
                // The game shows command errors in chat; these lack the [CHAT] prefix.
                System.out.println(e.getMessage());
            }
        }
    }
}
