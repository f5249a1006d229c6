/*
 * Reads advancement keys such as "minecraft:story/mine_diamond": recipe unlocks are told apart,
 * and a key becomes the game's translatable title key.
 */
package eu.mc.sync.logic.services.advancement;

public final class AdvancementKeyTranslationService {

    private AdvancementKeyTranslationService() {}

    public static boolean isRecipeUnlock(String key) {
        return key != null && path(key).startsWith("recipes/");
    }

    /** "minecraft:story/mine_diamond" becomes "advancements.story.mine_diamond.title". */
    public static String translateToTranslatableKey(String key) {
        return "advancements." + path(key).replace('/', '.') + ".title";
    }

    private static String path(String key) {
        return key.substring(key.indexOf(':') + 1);
    }
}
