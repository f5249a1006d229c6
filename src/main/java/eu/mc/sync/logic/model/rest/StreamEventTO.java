/*
 * Holds one stream record and turns it into the message or command object the rest of the code
 * handles. The type string decides which other fields matter. The is* checks test the type
 * together with the fields that kind needs, so a record with the right type but a missing field
 * reports false. toDiscordMessage and toServerCommand pass the fields on without checks of their
 * own.
 */
package eu.mc.sync.logic.model.rest;

import com.google.gson.JsonElement;
import com.google.gson.annotations.JsonAdapter;

import eu.mc.sync.rest.util.StrictText;

import java.time.LocalDateTime;

/**
 * One record in the event stream (or the {@code hello} line that opens a connection). The kind
 * of event is carried in {@link #type} ({@link #TYPE_FILES}/{@link #TYPE_MESSAGE}/
 * {@link #TYPE_REPLACED}/{@link #TYPE_HEARTBEAT}/{@link #TYPE_HELLO}/{@link #TYPE_COMMAND}) and its
 * payload in the matching fields.
 *
 * <p>The free-text fields {@code message}, {@code command} and {@code component} are read through
 * {@link StrictText}.</p>
 */
public final class StreamEventTO {

    public static final String TYPE_HELLO = "hello";
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_HEARTBEAT = "heartbeat";
    public static final String TYPE_COMMAND = "command";
    public static final String TYPE_FILES = "files";
    public static final String TYPE_REPLACED = "replaced";

    private Long seq;
    private String type;
    /** Free text (chat), read through {@link StrictText}. */
    @JsonAdapter(StrictText.class)
    private String message;
    private LocalDateTime created;
    private Integer protocol;
    private Integer heartbeatSeconds;
    private String commandId;
    /** Free text (command), read through {@link StrictText}. */
    @JsonAdapter(StrictText.class)
    private String command;
    private String issuedBy;
    private CommandSignatureTO signature;
    private String requestId;
    private String request;
    /** Free text (component), read through {@link StrictText}. */
    @JsonAdapter(StrictText.class)
    private String component;
    /** Optional rich payload; passed on only when it is a JSON object. */
    private JsonElement rich;
    /** Optional reply payload. */
    private JsonElement reply;

    public StreamEventTO() {
    }

    /**
     * Only these six fields are set; command, request and payload fields stay null, so such an
     * object can pass isMessage but never isCommand or isFiles.
     */
    public StreamEventTO(Long seq, String type, String message, LocalDateTime created, Integer protocol,
                         Integer heartbeatSeconds) {
        this.seq = seq;
        this.type = type;
        this.message = message;
        this.created = created;
        this.protocol = protocol;
        this.heartbeatSeconds = heartbeatSeconds;
    }

    public Long getSeq() { return seq; }
    public String getType() { return type; }
    public String getMessage() { return message; }
    public LocalDateTime getCreated() { return created; }
    public Integer getProtocol() { return protocol; }
    public Integer getHeartbeatSeconds() { return heartbeatSeconds; }
    public String getCommandId() { return commandId; }
    public String getCommand() { return command; }
    public String getIssuedBy() { return issuedBy; }
    public String getRequestId() { return requestId; }
    public String getRequest() { return request; }

    /**
     * isFiles needs requestId as well as the type, while isReplaced and isHello need only the
     * type.
     */
    public boolean isFiles() { return TYPE_FILES.equals(type) && requestId != null; }
    public boolean isMessage() { return TYPE_MESSAGE.equals(type) && message != null; }
    public boolean isReplaced() { return TYPE_REPLACED.equals(type); }
    public boolean isHello() { return TYPE_HELLO.equals(type); }
    /**
     * Both id and text must be present; issuedBy and signature may still be null.
     */
    public boolean isCommand() { return TYPE_COMMAND.equals(type) && commandId != null && command != null; }

    /**
     * rich is passed as its JSON text only when it is an object, so arrays, primitives and
     * JsonNull become null; reply is passed on unchanged, whatever its JSON kind.
     */
    public DiscordMessageTO toDiscordMessage() {
        return new DiscordMessageTO(message, created, component,
                rich != null && rich.isJsonObject() ? rich.toString() : null, reply);
    }

    public ServerCommandTO toServerCommand() {
        return new ServerCommandTO(commandId, command, issuedBy, signature);
    }

    @Override
    public String toString() {
        // Only type and seq are printed; message, command and payload text are left out.
        return "StreamEventTO[type=" + type + ", seq=" + seq + "]";
    }
}
