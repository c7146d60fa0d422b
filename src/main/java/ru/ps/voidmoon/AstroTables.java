/*
 * Holds static lookup tables and small index mappings used across the app. A static block fills
 * languages from VoidMoonApplication.languageCodes when the class loads. Several public names
 * (columns, values, formats, newsKeys, categoryKeys, positionKeys) refer to the same array
 * objects, so a write through one shows through all of them. The icon and glyph helpers map event
 * indexes (sign, phase, planet, tattva, sun day) to drawables, colours or code points. tattvaOf
 * and quarterOf do the index arithmetic shared by the icon, sound-key and description-name
 * methods.
 */
package ru.ps.voidmoon;

import android.content.Context;

/**
 * Static tables shared by the screens, the notification workers and the sync parts: languages,
 * database table names, description sections, icons and glyphs of each kind of event.
 */
public class AstroTables {

    /**
     * createFileInfo uses the ordinal of these constants as the category number, so their order
     * must match its positions array.
     */
    public enum Category {MIZ, TAT, PLHS, MD, NAK, PHASES, SUNDAY}

    public enum Variant {PRITBEFAPAS, APASBEFPRIT}

    // Row i: {database column of the language, language code}.
    public static final String[][] languages = new String[VoidMoonApplication.languageCodes.length][];
    // Columns of the strings table made by VoidMoonDatabaseHelper, one per language.
    public static final String[][] columns = languages;

    static {
        for (int i = 0; i < languages.length; i++) {
            String column = VoidMoonApplication.languageCodes[i];
            // Example: a code "pt_BR" gives the row {"pt_BR", "ptBR"}.
            languages[i] = new String[]{column, column.replace("_", "")};
        }
    }

    // [0] the UI strings of the language database; [1] the local table that is never queried.
    public static final String[] tableNames = {"strings", "local"};
    // [0] the default Drive prefix; [1] the table that is never uploaded.
    public static final String[] values = tableNames;

    // Description sections shown in AAboutDescr's spinner, with their Drive tables, the app that
    // unlocks each one, the app offered when it is locked, their labels, icons and edit keys.
    public static final String[] entries = {"descr", "short", "extended"};
    public static final String[] formats = entries;
    public static final String[] packageNames = {"ru.ps.vm", "ru.ps.vm", "ru.ps.locations"};
    public static final String[] newsKeys = packageNames;
    public static final String[] categoryKeys = entries;
    public static final String[] positionKeys = entries;
    /**
     * One icon per section, in the order of entries.
     */
    public static final int[] defaultPositions = {R.drawable.ic_entry0, R.drawable.ic_entry1, R.drawable.ic_entry2};

    // Other apps listed in the shop.
    public static final String[] appPackages = {"ru.ps.locations"};
    /**
     * Parallel to appPackages: appIcons[i] is the icon of appPackages[i].
     */
    public static final int[] appIcons = {R.drawable.ic_app_locations};

    // Validity of the event tables of the database (empty tables: every reader computes).
    public static final long[] tableRange = {0L, 0L};

    // Installer and keys: left empty, nothing is encoded here.
    public static final byte[] installerBytes = new byte[0];
    public static final byte[] keyOneBytes = new byte[0];
    public static final byte[] keyTwoBytes = new byte[0];
    public static final byte[] keyThreeBytes = new byte[0];

    /**
     * getBackgroundResource indexes this array directly, so valid indexes are 0..12; any other
     * index throws.
     */
    private static final int[] backgrounds = {R.drawable.bg1, R.drawable.bg2, R.drawable.bg3, R.drawable.bg4,
            R.drawable.bg5, R.drawable.bg6, R.drawable.bg7, R.drawable.bg8, R.drawable.bg9, R.drawable.bg10,
            R.drawable.bg11, R.drawable.bg12, R.drawable.bg13};

    /**
     * Holds 14 toggles at indexes 0..13, the range that getPlanetSoundIndex produces.
     */
    private static final int[] planetToggles = {R.id.TBplhs0, R.id.TBplhs1, R.id.TBplhs2, R.id.TBplhs3,
            R.id.TBplhs4, R.id.TBplhs5, R.id.TBplhs6, R.id.TBplhs7, R.id.TBplhs8, R.id.TBplhs9, R.id.TBplhs10,
            R.id.TBplhs11, R.id.TBplhs12, R.id.TBplhs13};

    // Keys of the sign names in the strings table.
    private static final String[] signKeys = {"Aries", "Taurus", "Gemini", "Cancer", "Leo", "Virgo", "Libra",
            "Scorpius", "Sagittarius", "Capricornus", "Aquarius", "Pisces"};

    // Colours of the planets of the planetary hours: Sun, Venus, Mercury, Moon, Saturn, Jupiter, Mars.
    private static final int[] planetColors = {0xffffb300, 0xff66bb6a, 0xff4fc3f7, 0xffeceff1, 0xff8d6e63,
            0xff7e57c2, 0xffe53935};
    /**
     * Uses the same planet order as planetColors; its length of 7 is also the night offset in
     * getPlanetSoundIndex.
     */
    private static final int[] planetSymbols = {0x2609, 0x2640, 0x263F, 0x263D, 0x2644, 0x2643, 0x2642};
    // Akasha, Vayu, Tejas, Prithvi, Apas.
    private static final int[] tattvaSymbols = {0x25EF, 0x25CF, 0x25B2, 0x25A0, 0x263E};
    /**
     * Indexed 0..4 by the result of tattvaOf.
     */
    private static final int[] tattvaDrawables = {R.drawable.ic_tattva0, R.drawable.ic_tattva1,
            R.drawable.ic_tattva2, R.drawable.ic_tattva3, R.drawable.ic_tattva4};
    private static final int[] phaseDrawables = {R.drawable.ic_phase0, R.drawable.ic_phase1, R.drawable.ic_phase2,
            R.drawable.ic_phase3};
    /**
     * Parallel to phaseDrawables; both are indexed by quarterOf.
     */
    private static final int[] phaseColors = {0xff37474f, 0xffb0bec5, 0xfffffde7, 0xff78909c};

    /**
     * Sound switches of the tattvas (TATSOUND0..47): 0..4 one per tattva, 5..29 one per tattva and
     * fifth of it. Groups: normal, Apas first, full, full with Apas first.
     */
    public static final int[][] tattvaGroups = {range(0, 5), range(0, 5), range(5, 30), range(5, 30)};
    public static final int[] tattvaIcons = new int[48];

    static {
        // Switches 0..4 take their own tattva's icon. Switches 5..29 take the icon of their
        // tattva, (i - 5) / 5, so 17 maps to 2. Switches 30..47 fall back to icon 0.
        for (int i = 0; i < tattvaIcons.length; i++)
            tattvaIcons[i] = tattvaDrawables[i < 5 ? i : i < 30 ? (i - 5) / 5 : 0];
    }

    /**
     * Half-open range: range(5, 30) yields 5..29, which is 25 values; from == to gives an empty
     * array.
     */
    private static int[] range(int from, int to) {
        int[] r = new int[to - from];
        for (int i = 0; i < r.length; i++) r[i] = from + i;
        return r;
    }

    public static int getBackgroundResource(int index) {
        return backgrounds[index];
    }

    public static int planetToggleId(int index) {
        return planetToggles[index];
    }

    // Moon in sign (index 0..11) or void of course.
    public static int getIcon(int sign, boolean isVoid, boolean oldIcons) {
        return isVoid ? R.drawable.ic_void : R.drawable.ic_sign;
    }

    public static int[] getIconPair(int sign, boolean isVoid) {
        // Returns {drawable, colour}; the colour depends only on whether the span is void or a
        // sign.
        return new int[]{getIcon(sign, isVoid, false), isVoid ? 0xffef9a9a : 0xff4fc3f7};
    }

    public static String getPlanetKey(int sign) {
        // Only 0..11 are valid here; a void index of 12 would throw.
        return signKeys[sign];
    }

    // Lunar day 1..30.
    public static int getDayIcon(int day) {
        return R.drawable.ic_lunarday;
    }

    public static int[] getDayIconAndColor(int day) {
        return new int[]{getDayIcon(day), 0xffe4b639};
    }

    // Nakshatra 0..27.
    public static int getNakIcon(int nak) {
        return R.drawable.ic_nak;
    }

    public static int[] getNakIconPair(int nak) {
        return new int[]{getNakIcon(nak), 0xffba68c8};
    }

    // Phase fraction 0..1 of the cycle; in the southern hemisphere the waxing and waning halves
    // look the other way round.
    private static int quarterOf(double phase, boolean north) {
        int q = CalendarData.phaseIndex(phase);
        // Example: phase 0.25 gives q = 1. In the south, odd quarters flip, so 1 becomes 3 and 3
        // becomes 1, while new (0) and full (2) stay the same.
        return north || q % 2 == 0 ? q : 4 - q;
    }

    public static int getPhaseIcon(double phase, boolean north) {
        return phaseDrawables[quarterOf(phase, north)];
    }

    public static int[] getPhaseIconPair(double phase, boolean north) {
        return new int[]{getPhaseIcon(phase, north), phaseColors[quarterOf(phase, north)]};
    }

    // Planetary hour of planet 0..6 by day or by night.
    public static int getPlanetIcon(int planet, boolean day) {
        return day ? R.drawable.ic_planet_day : R.drawable.ic_planet_night;
    }

    public static int[] getPlanetIconPair(int planet, boolean day) {
        // planet % 7 keeps a non-negative out-of-range planet within bounds; negative values still
        // throw.
        return new int[]{getPlanetIcon(planet, day), planetColors[planet % planetColors.length]};
    }

    // PLANETSOUND0..6 by day, 7..13 by night, as the toggles of the oplhs dialog.
    public static int getPlanetSoundIndex(int planet, boolean day) {
        // Example: planet 2 at night gives 2 + 7 = 9.
        return planet + (day ? 0 : planetSymbols.length);
    }

    // Sun day number, by day or by night.
    public static int getSunIcon(int day, boolean daytime) {
        return daytime ? R.drawable.ic_sun_day : R.drawable.ic_sun_night;
    }

    public static int[] getSunIconPair(int day, boolean daytime) {
        return new int[]{getSunIcon(day, daytime), daytime ? 0xffff7043 : 0xff8d6e63};
    }

    // Tattva 1..5 in the order of the preference (Prithvi before Apas, or Apas first) -> 0..4.
    private static int tattvaOf(int tattva, boolean apasFirst) {
        // Example: tattva 1 gives 0 and tattva 5 gives 4; the + 5 makes tattva 0 give 4 rather
        // than -1.
        int t = (tattva - 1 + 5) % 5;
        // With apasFirst, positions 3 and 4 swap (7 - 3 = 4, 7 - 4 = 3), putting Apas before
        // Prithvi; positions 0..2 are unchanged.
        return apasFirst && t >= 3 ? 7 - t : t;
    }

    public static int getTattvaIconNormal(int tattva) {
        return tattvaDrawables[tattvaOf(tattva, false)];
    }

    public static int getTattvaIconApasFirst(int tattva) {
        return tattvaDrawables[tattvaOf(tattva, true)];
    }

    public static int getTattvaIconFull(int tattva, int part, boolean apasFirst) {
        return tattvaDrawables[tattvaOf(tattva, apasFirst)];
    }

    public static int[] getTattvaIconPairNormal(int tattva) {
        return new int[]{getTattvaIconNormal(tattva), VoidMoonApplication.colorsPrimary[tattva]};
    }

    public static int[] getTattvaIconPairApasFirst(int tattva) {
        return new int[]{getTattvaIconApasFirst(tattva), VoidMoonApplication.colorsSecondary[tattva]};
    }

    public static int[] getTattvaIconPairFull(int tattva, int part, boolean apasFirst) {
        // The colour follows part rather than tattva, and comes from colorsSecondary when Apas
        // comes first.
        return new int[]{getTattvaIconFull(tattva, part, apasFirst),
                (apasFirst ? VoidMoonApplication.colorsSecondary : VoidMoonApplication.colorsPrimary)[part]};
    }

    public static int getTattvaSoundKey(int tattva, int part, boolean apasFirst) {
        // Example: tattva 2, part 3, Apas not first: tattvaOf gives 1 and 2, so the key is 5 + 1 *
        // 5 + 2 = 12, within the 5..29 full switches.
        return 5 + tattvaOf(tattva, apasFirst) * 5 + tattvaOf(part, apasFirst);
    }

    public static int getTattvaSoundKeyApas(int tattva, boolean apasFirst) {
        // Returns 0..4, one of the per-tattva switches.
        return tattvaOf(tattva, apasFirst);
    }

    // Glyphs drawn with the symbol font.
    public static String moonPhaseSymbol(double phase, boolean northHemisphere) {
        return CalendarData.formatPhase(phase, true);
    }

    // 1 a solar eclipse, 2 a lunar eclipse on that day.
    public static String dayStatusSymbol(int status) {
        // Only status 1 selects the Sun glyph; every other value selects the Moon glyph.
        return VoidMoonApplication.codePointToString(status == 1 ? 0x2609 : 0x263D);
    }

    // Sign 0..11 of a Moon-in-sign span, 12 void of course.
    public static String eventSymbol(int type) {
        // Signs map onto consecutive code points from 0x2648, so type 3 gives 0x264B; any other
        // type, 12 and 13 included, gets 0x2205.
        return VoidMoonApplication.codePointToString(type >= 0 && type < 12 ? 0x2648 + type : 0x2205);
    }

    public static String getPlanetSymbol(int planet) {
        return VoidMoonApplication.codePointToString(planetSymbols[planet % planetSymbols.length]);
    }

    public static String getSymbol(int tattva) {
        // (t % 5 + 5) % 5 keeps negative values in range: -1 gives 4, and 7 gives 2.
        return VoidMoonApplication.codePointToString(tattvaSymbols[(tattva % 5 + 5) % 5]);
    }

    /**
     * The name of the description text that AAboutDescr shows: the category (0..6 as
     * AstroTables.Category) and its position.
     */
    public static FileInfo createFileInfo(Context context, int category, int section, int miz, int md, int tat,
                                          int plhs, int nak, int sunday, float phase, boolean apasFirst) {
        FileInfo info = new FileInfo();
        // Phase here is a percentage: 97 or 3 gives 0, 30 gives 2, 50 gives 3 and 80 gives 5. tat
        // is 0-based, hence tat + 1 for tattvaOf.
        int[] positions = {miz, tattvaOf(tat + 1, apasFirst), plhs, md, nak,
                phase >= 95 || phase < 5 ? 0 : phase < 25 ? 1 : phase < 45 ? 2 : phase < 55 ? 3 : phase < 75 ? 4 : 5, sunday};
        // Example: category 5 with phase 30 gives "phases_2".
        info.name = Category.values()[category].name().toLowerCase() + "_" + positions[category];
        return info;
    }

    // {title, text} of a description in a section, from the strings table of the language database.
    public static String[] getTexts(Context context, int table, int section, FileInfo info) {
        // The title key appends "_t" to the name, and the text key puts the section entry in
        // front, for example "phases_2_t" and "short_phases_2" for section 1.
        return new String[]{VoidMoonApplication.getLocalized(context, info.name + "_t"),
                VoidMoonApplication.getLocalized(context, entries[section] + "_" + info.name)};
    }
}
