/* Which kinds of event get their surroundings read and an image rendered, and how far around. */
package eu.mc.sync.logic.services.scene;

public final class SceneRequests {

    private SceneRequests() {}

    public static boolean wants(String kind) {
        return "death".equals(kind) || "advancement".equals(kind);
    }

    public static boolean wantsRender(String kind) {
        return wants(kind);
    }

    public static int radius(String kind) {
        return "death".equals(kind) ? 4 : 8;
    }
}
