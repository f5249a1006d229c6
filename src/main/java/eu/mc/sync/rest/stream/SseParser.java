/* Reads server-sent events line by line: data lines are joined, a blank line ends the event. */
package eu.mc.sync.rest.stream;

final class SseParser {

    private StringBuilder data;

    /** @return the event's payload at a blank line (null when it had none), else null */
    String feed(String line) {
        if (line.isEmpty()) {
            String payload = data == null ? null : data.toString();
            data = null;
            return payload;
        }
        if (line.startsWith("data:")) {
            String value = line.substring(5);
            if (value.startsWith(" ")) value = value.substring(1);
            data = data == null ? new StringBuilder(value) : data.append('\n').append(value);
        }
        return null;
    }
}
