/*
 * Holds per-style fullscreen lyric settings; default gives each FsStyle its starting values, and
 * unset fields use shared constants.
 */
package com.jaltalix.music.ui.viewmodel

data class FsStylePrefs(
    val font: LyricFontChoice = LyricFontChoice.SYSTEM,
    val fontSp: Int = DEFAULT_FS_FONT_SP,
    val lineGapPct: Int = DEFAULT_FS_GAP_PCT,
    val letterSpacing: Int = DEFAULT_FS_TRACKING,
    val light: Boolean = false,
) {
    companion object {
        /** Default font size for the plain style. */
        const val PLAIN_FONT_SP = 32
        /**
         * Only PLAIN differs: it gets PLAIN_FONT_SP (32) and zero letter spacing, while INK and
         * TRACK keep the shared font size and tracking.
         */
        fun default(style: FsStyle): FsStylePrefs =
            FsStylePrefs(fontSp = if (style == FsStyle.PLAIN) PLAIN_FONT_SP else DEFAULT_FS_FONT_SP,
                letterSpacing = if (style == FsStyle.PLAIN) 0 else DEFAULT_FS_TRACKING)
    }
}
