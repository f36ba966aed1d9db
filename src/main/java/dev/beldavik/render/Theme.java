package dev.beldavik.render;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/**
 * Island color themes. {@code DYNAMIC_ISLAND} is an always-black pill with no border and no
 * shadow; the glass variants use translucent fills with a rim and highlight.
 */
public enum Theme {
    /**
     * Arguments follow the component order of Style. Here the rim colors, accent tint, highlight
     * and shadow are all zero, which matches the borderless, shadowless pill.
     */
    DYNAMIC_ISLAND(new Style(0xFF000000, 0xFF000000, 0f, 0, 0, 0f, 0f, false,
            0xFFFFFFFF, 0xFF98989F, 0xFF6E6E73, 0x3AFFFFFF,
            0xFFE5E5EA, 0xFF2C2C2E)),
    LIQUID_GLASS(new Style(0x4A16161A, 0x6E0A0A0C, 0.00f, 0x99FFFFFF, 0x24FFFFFF, 0.20f, 0.10f, true,
            0xFFFFFFFF, 0xFFDADAE0, 0xFFB4B4BC, 0x45FFFFFF,
            0xFFFFFFFF, 0x40FFFFFF)),
    TINTED_GLASS(new Style(0x5216161A, 0x7A0A0A0C, 0.50f, 0x99FFFFFF, 0x24FFFFFF, 0.18f, 0.10f, true,
            0xFFFFFFFF, 0xFFE2E2E8, 0xFFBDBDC5, 0x45FFFFFF,
            0xFFFFFFFF, 0x40FFFFFF)),
    GRAPHITE(new Style(0xF2232326, 0xF2161618, 0f, 0x2EFFFFFF, 0x14FFFFFF, 0.05f, 0.14f, false,
            0xFFFFFFFF, 0xFF98989F, 0xFF76767C, 0x3AFFFFFF,
            0xFFE5E5EA, 0xFF3A3A3C));

    /** Fill/rim/highlight/shadow colors plus the palette roles it drives — {@code 0xAARRGGBB}. */
    public record Style(int fillTop, int fillBottom, float accentTint, int rimTop, int rimBottom,
                        float highlight, float shadow, boolean textShadow,
                        int primary, int secondary, int tertiary, int track, int progress,
                        int placeholder) {
    }

    public final Style style;

    Theme(Style style) {
        this.style = style;
    }

    public Component displayName() {
        // The translation key comes from the constant name, for example LIQUID_GLASS →
        // beldavik.theme.liquid_glass. Renaming a constant changes its key. Locale.ROOT keeps
        // the lowercasing independent of the user's locale.
        return Component.translatable("beldavik.theme." + name().toLowerCase(Locale.ROOT));
    }
}
