/* A player completed an advancement: its key and the display fields the server gave. */
package eu.mc.sync.logic.model.player;

/**
 * Immutable; from BukkitEvents the player name and key are always set, while title, description,
 * icon and frame are null for an advancement without a display.
 */
public final class PlayerAdvancementDoneEvent {

    private final String playerName;
    private final String advancementKey;
    private final String title;
    /**
     * Always null when built by BukkitEvents, as is descriptionKey; the title itself arrives as
     * plain text.
     */
    private final String titleKey;
    private final String description;
    private final String descriptionKey;
    /**
     * The icon item's material name, and frame is the display type's enum name.
     */
    private final String icon;
    private final String frame;

    public PlayerAdvancementDoneEvent(String playerName, String advancementKey, String title, String titleKey,
                                      String description, String descriptionKey, String icon, String frame) {
        this.playerName = playerName;
        this.advancementKey = advancementKey;
        this.title = title;
        this.titleKey = titleKey;
        this.description = description;
        this.descriptionKey = descriptionKey;
        this.icon = icon;
        this.frame = frame;
    }

    public String getPlayerName() { return playerName; }
    public String getAdvancementKey() { return advancementKey; }
    public String getTitle() { return title; }
    public String getTitleKey() { return titleKey; }
    public String getDescription() { return description; }
    public String getDescriptionKey() { return descriptionKey; }
    public String getIcon() { return icon; }
    public String getFrame() { return frame; }
}
