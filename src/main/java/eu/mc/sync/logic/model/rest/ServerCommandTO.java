/* A console command sent from Discord, with who issued it and when it was signed. */
package eu.mc.sync.logic.model.rest;

public final class ServerCommandTO {

    private final String commandId;
    private final String command;
    private final String issuedBy;
    private final CommandSignatureTO signature;

    public ServerCommandTO(String commandId, String command, String issuedBy, CommandSignatureTO signature) {
        this.commandId = commandId;
        this.command = command;
        this.issuedBy = issuedBy;
        this.signature = signature;
    }

    public String getCommandId() { return commandId; }
    public String getCommand() { return command; }
    public String getIssuedBy() { return issuedBy; }
    public CommandSignatureTO getSignature() { return signature; }
}
