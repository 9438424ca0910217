/*
 * Orders palette swatches for artwork colours, favouring vivid and widespread ones.
 */
package com.jaltalix.music.ui.screens

import android.graphics.Color
import androidx.palette.graphics.Palette

// 按饱和度与占比的加权得分降序排列
internal fun List<Palette.Swatch>.sortedByArtworkPreference(hsvTmp: FloatArray, maxPop: Int): List<Palette.Swatch> =
    sortedByDescending { s ->
        Color.colorToHSV(s.rgb, hsvTmp)
        // hsvTmp is overwritten per swatch; saturation 0.5, population 50 of maxPop 100 scores
        // 0.31+0.19=0.5.
        hsvTmp[1] * 0.62f + s.population.toFloat() / maxPop * 0.38f
    }
