package com.karmangames.spades.utils;

/**
 * Texts write the suits as {S}, {H}, {C} and {D}; they are shown as suit symbols.
 */
public class TextFormatter {
    public static String format(String text) {
        return text.replace("{S}", "\u2660").replace("{H}", "\u2665").replace("{C}", "\u2663").replace("{D}", "\u2666");
    }
}
