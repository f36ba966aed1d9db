// Stand-in for Minecraft's shared texts, for builds and runs here only.
package net.minecraft.network.chat;

public final class CommonComponents {
    public static final Component GUI_DONE = Component.literal("Done");
    public static final Component OPTION_ON = Component.literal("ON");
    public static final Component OPTION_OFF = Component.literal("OFF");

    private CommonComponents() {
    }
}
