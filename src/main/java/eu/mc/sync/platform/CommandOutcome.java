/*
 * The result of one console command: whether the platform could run it, whether it succeeded,
 * and what it printed.
 */
package eu.mc.sync.platform;

public final class CommandOutcome {

    private final boolean supported;
    private final boolean success;
    private final String output;

    private CommandOutcome(boolean supported, boolean success, String output) {
        this.supported = supported;
        this.success = success;
        this.output = output == null ? "" : output;
    }

    public static CommandOutcome of(boolean success, String output) {
        return new CommandOutcome(true, success, output);
    }

    public static CommandOutcome unsupported() {
        return new CommandOutcome(false, false, "");
    }

    public boolean isSupported() { return supported; }
    public boolean isSuccess() { return success; }
    public String getOutput() { return output; }
}
