// ── Screen size ──────────────────────────────────────────────────────
final class ScreenSize {

    /**
     * Default pixel size, 320 wide by 240 high; both are non-final statics.
     */
    static int screenWidth  = 320;
    static int screenHeight = 240;
}
