/*
 * Lists server commands as usage strings: all of them, one named command, or the entries matching
 * a partly typed name. of reads the live command map through reflection and falls back to the help
 * map only when that path returns null. Both paths filter by name through matches and by what the
 * console may run or see, then pass the list to CommandCatalogue.format. continuations and
 * withPrefix are built on of, so every result goes through the same lookup, and any Throwable ends
 * as a null result.
 */
package eu.mc.sync.bukkit;

import eu.mc.sync.logic.services.command.CommandCatalogue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.help.HelpMap;
import org.bukkit.help.HelpTopic;

/**
 * Best-effort reflection over the running server's command registry. Builds the command
 * catalogue: bulk (every command the console may run) and a single command's continuations.
 * Returns the {@link eu.mc.sync.logic.services.command.CommandCatalogue} wire form.
 */
final class BukkitCommandCatalogue {

    private BukkitCommandCatalogue() {}

    /** Catalogue for {@code only} (one command, by name) or all commands when null/blank. */
    static String of(Server server, String only) {
        if (server == null) return null;
        try {
            // Null here means no command map could be reached, not that nothing matched; an empty
            // list is kept and formatted, so the help map is not tried.
            List<String> usages = fromCommandMap(server, only);
            if (usages == null) {
                usages = fromHelpMap(server, only);
            }
            return usages == null ? null : CommandCatalogue.format(usages, 5000);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Continuations for a partially typed command line: when {@code typed} has no space (still
     * typing the command name) offer matching catalogue entries; once past the command (after a
     * space) offer that command's usages. Returns the catalogue wire form.
     */
    static String continuations(Server server, String typed) {
        if (server == null) return null;
        // Leading whitespace and slashes are stripped, so " /tp Steve" becomes "tp Steve", whose
        // space sits at index 2, giving root "tp"; a null typed becomes "", which makes withPrefix
        // return the full catalogue.
        String raw = typed == null ? "" : typed.replaceFirst("^[\\s/]+", "");
        int space = raw.indexOf(' ');
        if (space < 0) {
            // Still typing the command name: offer matching names.
            return withPrefix(server, raw.trim());
        }
        // Only the first word is used, so "tp Steve 1" and "tp " yield the same usages.
        String root = raw.substring(0, space);
        // Past the command: emit that command's usages.
        return of(server, root);
    }

    /** All catalogue entries whose usage starts with {@code prefix}, at most 20. */
    private static String withPrefix(Server server, String prefix) {
        // The full catalogue is built and its formatted text is filtered, so a prefix lookup costs
        // as much as a bulk one.
        String all = of(server, null);
        if (all == null) return null;
        if (prefix.isEmpty()) return all;
        String lowerPrefix = prefix.toLowerCase(Locale.ROOT);
        List<String> names = new ArrayList<>();
        for (String line : all.split("\\R")) {
            // Only lines beginning "cmd=" count as entries; any other line of the formatted text
            // is skipped.
            if (!line.startsWith("cmd=")) continue;
            String value = line.substring("cmd=".length());
            // Both sides are lower-cased with Locale.ROOT, so prefix "Ga" matches an entry
            // "gamemode <mode>".
            if (value.toLowerCase(Locale.ROOT).startsWith(lowerPrefix)) {
                names.add(value);
            }
            // Checked after adding, so the list stops at exactly 20 entries.
            if (names.size() >= 20) break;
        }
        return CommandCatalogue.format(names, 20);
    }

    /**
     * Returns null when getCommandMap is absent or returns null, or no known-commands map is
     * found. Every map entry whose value passes the filters adds a usage, so a Command stored
     * under several keys is added once per key.
     */
    private static List<String> fromCommandMap(Server server, String only) throws Exception {
        Method getCommandMap = findMethod(server.getClass(), "getCommandMap");
        if (getCommandMap == null) {
            return null;
        }
        Object commandMap = getCommandMap.invoke(server);
        if (commandMap == null) {
            return null;
        }
        Map<?, ?> known = knownCommands(commandMap);
        if (known == null) {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        List<String> usages = new ArrayList<>();
        for (Map.Entry<?, ?> entry : known.entrySet()) {
            if (!(entry.getValue() instanceof Command)) {
                continue;
            }
            Command command = (Command) entry.getValue();
            // Match against the command's own name rather than the map key.
            if (!matches(command.getName(), only)) {
                continue;
            }
            // With no console sender the permission filter is not applied at all.
            if (console != null && !permitted(command, console)) {
                continue; // only commands the console may actually run
            }
            usages.add(usageOf(command));
        }
        return usages;
    }

    /**
     * Prefers a no-arg getKnownCommands that returns a Map; otherwise walks from the runtime class
     * up the superclasses for a declared field named knownCommands, forcing access. A field that
     * exists but holds no Map does not end the walk.
     */
    private static Map<?, ?> knownCommands(Object commandMap) throws Exception {
        Method getter = findMethod(commandMap.getClass(), "getKnownCommands");
        if (getter != null) {
            Object value = getter.invoke(commandMap);
            if (value instanceof Map) {
                return (Map<?, ?>) value;
            }
        }
        for (Class<?> clazz = commandMap.getClass(); clazz != null; clazz = clazz.getSuperclass()) {
            try {
                Field field = clazz.getDeclaredField("knownCommands");
                field.setAccessible(true);
                Object value = field.get(commandMap);
                if (value instanceof Map) {
                    return (Map<?, ?>) value;
                }
            } catch (NoSuchFieldException ignore) {
                // try the superclass
            }
        }
        return null;
    }

    /**
     * Only topics whose name starts with "/" are taken as commands, so "/home" yields "home".
     * Returns null when the help map or its topic collection is null.
     */
    private static List<String> fromHelpMap(Server server, String only) {
        HelpMap helpMap = server.getHelpMap();
        if (helpMap == null) {
            return null;
        }
        CommandSender console = server.getConsoleSender();
        Collection<HelpTopic> topics = helpMap.getHelpTopics();
        if (topics == null) {
            return null;
        }
        List<String> usages = new ArrayList<>();
        for (HelpTopic topic : topics) {
            String name = topic.getName();
            if (name == null || !name.startsWith("/")) {
                continue;
            }
            String command = name.substring(1);
            if (!matches(command, only)) {
                continue;
            }
            if (console != null && !visible(topic, console)) {
                continue;
            }
            usages.add(usageFromText(command, topic, console));
        }
        return usages;
    }

    /** True only if the console passes {@code command}'s permission check. */
    private static boolean permitted(Command command, CommandSender console) {
        try {
            // Any runtime or linkage error counts as denied, so one failing command cannot abort
            // the whole list.
            return command.testPermissionSilent(console);
        } catch (RuntimeException | LinkageError ignore) {
            return false;
        }
    }

    /** True only if the topic is visible to the console. */
    private static boolean visible(HelpTopic topic, CommandSender console) {
        try {
            return topic.canSee(console);
        } catch (RuntimeException | LinkageError ignore) {
            return false;
        }
    }

    /**
     * With a console the full text is read, otherwise the short text. For command "home" and line
     * "Usage: /home <name>", the result is "/home <name>", cut from the slash; if no line contains
     * "/home", the bare name is returned.
     */
    private static String usageFromText(String command, HelpTopic topic, CommandSender console) {
        String text = console == null ? topic.getShortText() : topic.getFullText(console);
        if (text == null) {
            return command;
        }
        for (String line : text.split("\\R")) {
            int idx = line.indexOf('/' + command);
            if (idx >= 0) {
                return line.substring(idx).trim();
            }
        }
        return command;
    }

    /**
     * For command "kick", usage "/<command> <player>" becomes "/kick <player>"; a null or blank
     * usage falls back to the bare name.
     */
    private static String usageOf(Command command) {
        String usage = command.getUsage();
        if (usage == null || usage.trim().isEmpty()) {
            return command.getName();
        }
        // Usage templates use the placeholder "<command>" for the command name.
        return usage.replace("<command>", command.getName());
    }

    private static boolean matches(String command, String only) {
        // A null or blank filter matches every command.
        if (only == null || only.trim().isEmpty()) {
            return true;
        }
        // Exact name (case-insensitive) or its namespaced form "prefix:name".
        if (command == null) {
            return false;
        }
        // Example: only " TP " matches "tp" and "minecraft:tp" but not "tpa".
        String target = only.trim();
        return command.equalsIgnoreCase(target)
                || command.toLowerCase(Locale.ROOT).endsWith(":" + target.toLowerCase(Locale.ROOT));
    }

    /**
     * getMethods returns public methods, inherited ones included; the first no-parameter method
     * with this name is made accessible and returned, or null if none exists.
     */
    private static Method findMethod(Class<?> clazz, String name) {
        for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
            for (Method method : c.getMethods()) {
                if (method.getName().equals(name) && method.getParameterTypes().length == 0) {
                    method.setAccessible(true);
                    return method;
                }
            }
        }
        return null;
    }
}
