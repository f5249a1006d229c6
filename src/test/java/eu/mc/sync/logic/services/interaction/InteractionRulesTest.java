/* Advancement display fields are normalised; behind a proxy joins and leaves stay and the rest are tagged. */
package eu.mc.sync.logic.services.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import eu.mc.sync.logic.model.rest.InteractionTO;
import eu.mc.sync.logic.services.proxy.BehindProxy;

import java.util.Map;

import org.junit.jupiter.api.Test;

class InteractionRulesTest {

    @Test
    void advancementTextIconAndFrameAreNormalised() {
        // The expected text shows the formatting code §6 and the trailing lone § gone, and the
        // line break with its indent turned into one space.
        assertEquals("Diamonds! Get one", InteractionService.advancementText("§6Diamonds!\n  Get one§"));
        // A 250-character title comes back cut to 200 characters.
        assertEquals(200, InteractionService.advancementText("x".repeat(250)).length());
        // Icons are lower-cased and put in the minecraft namespace, while AIR and a name holding a
        // space or '!' give null.
        assertEquals("minecraft:diamond_sword", InteractionService.advancementIcon("Diamond_Sword"));
        assertNull(InteractionService.advancementIcon("AIR"));
        assertNull(InteractionService.advancementIcon("bad id!"));
        // Frames are trimmed and lower-cased, while epic gives null.
        assertEquals("goal", InteractionService.advancementFrame(" GOAL"));
        assertNull(InteractionService.advancementFrame("epic"));
    }

    @Test
    void behindAProxyJoinsAndLeavesStayAndOthersAreTagged() {
        // Joins and leaves are not forwarded, while a message is.
        assertFalse(BehindProxy.forwards("join"));
        assertFalse(BehindProxy.forwards("leave"));
        assertTrue(BehindProxy.forwards("message"));
        // A blank server name gives null.
        assertNull(BehindProxy.serverName("  "));
        // The tagged copy keeps the existing meta entry and adds the trimmed server name under the
        // key server.
        InteractionTO tagged = BehindProxy.tagged(new InteractionTO("Steve", null, "message", "hi", Map.of("uuid", "u")),
                BehindProxy.serverName(" lobby "));
        assertEquals(Map.of("uuid", "u", "server", "lobby"), tagged.getMeta());
    }
}
