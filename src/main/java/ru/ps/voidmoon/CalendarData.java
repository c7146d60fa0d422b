/*
 * Turns index values into display glyphs. Sign and planet glyphs come from AstroTables, while the
 * phase arithmetic is done here; AstroTables also uses phaseIndex to pick phase icons.
 */
package ru.ps.voidmoon;

/**
 * Glyphs of signs, planets, phases and eclipses drawn with the symbol font, and the names of the
 * apps that may open this one with a SENDER extra (index = description section).
 */
public class CalendarData {

    /**
     * This is the same array object as AstroTables.packageNames, so the two always agree.
     */
    public static final String[] senderNames = AstroTables.packageNames;

    // Sign 0..11, 12 void of course, 13 void of course now.
    public static String getSignName(int sign) {
        return AstroTables.eventSymbol(sign);
    }

    // Planet of the planetary hours 0..6.
    public static String getPlanetName(int planet) {
        return AstroTables.getPlanetSymbol(planet);
    }

    // Nearest quarter 0 new, 1 first quarter, 2 full, 3 last quarter of a phase fraction 0..1.
    public static int phaseIndex(double fraction) {
        // Example: 0.2 * 4 + 0.5 = 1.3 gives 1; 0.9 gives 4.1, which % 4 wraps to 0; a negative
        // fraction such as -0.25 first wraps to 0.75 and gives 3.
        return (int) Math.floor(((fraction % 1 + 1) % 1) * 4 + 0.5) % 4;
    }

    // The Moon as seen in the northern or southern hemisphere.
    public static String formatPhase(double fraction, boolean north) {
        int q = phaseIndex(fraction);
        if (!north && q % 2 == 1) q = 4 - q;
        return VoidMoonApplication.codePointToString(new int[]{0x25CF, 0x25D1, 0x25CB, 0x25D0}[q]);
    }

    // Eclipse 0 none, 1 lunar, 2 solar (as VoidMoonApplication.eclipseNames).
    public static String eclipseLabel(int eclipse) {
        return eclipse == 0 ? "" : VoidMoonApplication.codePointToString(eclipse == 1 ? 0x263D : 0x2609);
    }

    // 0..3 the phases, 4 a nakshatra.
    public static String getSymbol(int index) {
        return VoidMoonApplication.codePointToString(new int[]{0x25CF, 0x25D1, 0x25CB, 0x25D0, 0x2605}[index]);
    }
}
