/**
 * Color palettes.
 * Each palette is an int array of RGB color values.
 */
final class ColorPalettes {

    // ── Gradient palettes ────────────────────────────────────────────

    static final int[] shadowColors =
        { 0x00000E3C, 0x001EC5ED, 0x001798CD };

    /**
     * Shares its first entry with shadowColors; only the last two entries differ.
     */
    static final int[] highlightColors =
        { 0x00000E3C, 0x00C40000, 0x00A60000 };

    // ── Other palettes ───────────────────────────────────────────────
    static final int[] rainbowColors =
        { 0x00FF0000, 0x0000FF00, 0x002C85FF,
          0x00FFFF00, 0x00111111 };

    /**
     * Entries are 0x00RRGGBB values with the top byte left zero.
     */
    static final int[] pastelColors =
        { 0x00E60E0E, 0x002DF417, 0x008AF5FC, 0x00DCE6E7 };
}
