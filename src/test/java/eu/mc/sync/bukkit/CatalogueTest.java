/* The command catalogue: the wire form, prefix and past-the-command lookups, the help-map fallback. */
package eu.mc.sync.bukkit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import eu.mc.sync.logic.services.command.CommandCatalogue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.StandInServer;

class CatalogueTest {

    @Test
    void formatCleansSortsAndCuts() {
        // Six inputs clean to three commands: the slashes of "//b x" go, the newline in "a\ny"
        // becomes a space, the blank one is dropped and duplicates merge. The sort places C after
        // b, so the cap of 2 keeps a and b, and more=1 counts C.
        assertEquals("cmd=a y\ncmd=b x\nmore=1", CommandCatalogue.format(List.of("//b x", "a\ny", " ", "a y", "b x", "C"), 2));
    }

    @Test
    void lookupsByPrefixAndPastTheCommandWithTheHelpMapWhenThereIsNoCommandMap() {
        StandInServer server = new StandInServer(new File("."));
        // The leading space, the slash and the upper case are still expected to match "ba" as a
        // prefix of ban.
        assertEquals("cmd=ban <player> [reason]", BukkitCommandCatalogue.continuations(server, " /BA"));
        // Text past a known command name is expected to give that command's full usage line.
        assertEquals("cmd=tp <player> <x> <y> <z>", BukkitCommandCatalogue.continuations(server, "tp Steve"));
        StandInServer noCommandMap = new StandInServer(new File(".")) {
            @Override
            public Object getCommandMap() {
                return null;
            }
        };
        // With no command map, the catalogue is expected to come from the help map and equal the
        // full list of a normal server.
        assertEquals(BukkitCommandCatalogue.of(server, null), BukkitCommandCatalogue.of(noCommandMap, null));
        assertEquals("cmd=say <message>", BukkitCommandCatalogue.of(noCommandMap, "say"));
    }
}
