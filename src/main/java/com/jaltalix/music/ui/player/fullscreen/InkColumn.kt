package com.jaltalix.music.ui.player.fullscreen

/** 竖排的一列字。 */
private class InkColumn(val chars: List<InkChar>)
