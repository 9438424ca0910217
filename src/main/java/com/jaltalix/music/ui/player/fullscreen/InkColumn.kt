package com.jaltalix.music.ui.player.fullscreen

/** 竖排的一列字。 */
internal class InkColumn(val chars: List<InkChar>)
