/*
 * Defines each navigation destination as a singleton holding its route pattern. Collection's
 * pattern has three placeholders, which route() fills with URL-encoded segments.
 */
package com.jaltalix.music.ui.navigation

import java.net.URLEncoder

sealed class Screen(val route: String) {
    object NowPlaying : Screen("now_playing")
    object Discover : Screen("discover")
    object Library : Screen("library")
    object Search : Screen("search")
    object Settings : Screen("settings")

    object Collection : Screen("collection/{collectionId}/{title}/{artwork}") {
        fun route(id: String, title: String, artworkUrl: String = ""): String {
            // For example, route("a b", "") gives "collection/a+b/+/+": the empty title and the
            // default empty artwork each become a space, which URLEncoder writes as "+".
            return "collection/${encode(id)}/${encode(title)}/${encode(artworkUrl)}"
        }

        // 空串替换为空格，避免路由中出现空路径段
        private fun encode(s: String): String = URLEncoder.encode(s.ifEmpty { " " }, "UTF-8")
    }
}
