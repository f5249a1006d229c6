/* The signature of a remote command: when it was issued, in epoch ms on the bot's clock. */
package eu.mc.sync.logic.model.rest;

public final class CommandSignatureTO {

    private Long issuedAt;

    public Long getIssuedAt() { return issuedAt; }
}
