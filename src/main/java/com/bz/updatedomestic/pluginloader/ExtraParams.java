/*
 * Exposes one shared, mutable static setting.
 */
package com.bz.updatedomestic.pluginloader;

public class ExtraParams {
    /**
     * Not final, so any code can reassign it at runtime.
     */
    public static String gameId = "YOUR_GAME_ID";
}
