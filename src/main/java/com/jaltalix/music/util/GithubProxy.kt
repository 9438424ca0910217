package com.jaltalix.music.util

enum class GithubProxy(val label: String, val prefix: String, val desc: String) {
    GH_PROXY("gh-proxy.com", "https://gh-proxy.com/", "综合线路：API 与 Release 文件都能加速（默认）"),
    GHPROXY_NET("ghproxy.net", "https://ghproxy.net/", "老牌线路：Release 文件稳定，API 偏慢"),
    GHFAST("ghfast.top", "https://ghfast.top/", "下载较快，API 能力有限"),
    GH_PROXY_NET("gh-proxy.net", "https://gh-proxy.net/", "备用线路：前三条都失效时用"),
    DIRECT("直连", "", "不走加速站，直接访问 GitHub；网络本身能通时最快最稳");

    /** 不走加速前缀 */
    val isDirect: Boolean get() = prefix.isEmpty()

    /** 加速站的主机名；直连时为 github.com */
    val host: String get() = if (isDirect) "github.com"
        else prefix.removePrefix("https://").trimEnd('/')

    companion object {
        // Matches the exact enum name; null or unknown names fall back to GH_PROXY.
        fun fromName(name: String?) = entries.firstOrNull { it.name == name } ?: GH_PROXY
    }
}
