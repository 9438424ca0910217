package com.jaltalix.music.source.js

object GithubMirror {
    private val PROXIES = listOf(
        "https://gh-proxy.com/",
        "https://ghfast.top/",
        "https://ghproxy.net/",
        "https://gh.ddlc.top/",
    )

    /** 是否可经代理加速的 github 文件 URL */
    fun isGithubFile(url: String): Boolean {
        val u = url.trim()
        if (u.isEmpty()) return false
        // raw 原始文件
        if (u.contains("raw.githubusercontent.com/")) return true
        // objects CDN 文件
        if (u.contains("objects.githubusercontent.com/")) return true
        // github 站内 raw / release 下载 / archive / blob
        if (u.contains("github.com/")) {
            // Other github.com pages, such as repository views, are not treated as files and get
            // no proxy.
            return u.contains("/raw/")
                || u.contains("/releases/download/")
                || u.contains("/archive/")
                || u.contains("/blob/")
        }
        return false
    }

    /** 给定原始 url，返回尝试顺序列表：候选代理（按顺序）+ 原链接兜底。非 github url 仅返回 [url] 本身。 */
    fun candidates(rawUrl: String): List<String> {
        val url = rawUrl.trim()
        if (!isGithubFile(url)) return listOf(url)
        val out = ArrayList<String>(PROXIES.size + 1)
        // Each proxy is prefixed to the whole trimmed URL, so four proxies give five candidates
        // with the original last.
        PROXIES.forEach { out.add("$it$url") }
        out.add(url)  // 原链接始终兜底
        return out
    }
}
