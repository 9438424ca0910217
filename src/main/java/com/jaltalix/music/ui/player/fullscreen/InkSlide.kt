package com.jaltalix.music.ui.player.fullscreen

/**
 * 按 active 索引的变化计算滑动偏移：
 *  - active 顺序 +1 时，偏移从 newWidth 在 DURATION 秒内 ease-out 回到 0
 *  - 其他跳变直接归零，不做动画
 */
internal class InkSlide {
    /**
     * Starting at MIN_VALUE makes the first update a jump with no slide.
     */
    private var lastActive: Int = Int.MIN_VALUE
    private var fromSec: Float = 0f
    private var width: Float = 0f

    /** active 变化时记录起始时间与宽度；active 没变就是 no-op。 */
    fun update(active: Int, nowSec: Float, newWidth: Float) {
        if (active != lastActive) {
            val natural = (active == lastActive + 1)
            // Backdating by DURATION puts a jump at p = 1 at once.
            fromSec = if (natural) nowSec else (nowSec - DURATION)
            width = if (natural) newWidth else 0f
            lastActive = active
        }
    }

    /** 返回 [nowSec] 时刻的滑动偏移，由 width 按 ease-out 衰减到 0。 */
    fun offset(nowSec: Float): Float {
        if (width <= 0.01f) return 0f
        val p = ((nowSec - fromSec) / DURATION).coerceIn(0f, 1f)
        // Ease-out from width down to 0; at p = 0.5 it is 0.25 × width.
        return width * (1f - p) * (1f - p)
    }

    private companion object {
        const val DURATION = 0.42f
    }
}
