package com.jaltalix.music.util

import android.content.Context

/** Persisted update-check options: the GitHub route and whether prereleases count. */
object UpdatePreferences {
    private const val FILE = "update_prefs"
    private const val KEY_PROXY = "github_proxy"
    private const val KEY_BETA = "beta_enabled"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /** The stored route; a missing or unknown name gives [GithubProxy.GH_PROXY]. */
    fun githubProxy(context: Context): GithubProxy = GithubProxy.fromName(prefs(context).getString(KEY_PROXY, null))

    fun setGithubProxy(context: Context, proxy: GithubProxy) = prefs(context).edit().putString(KEY_PROXY, proxy.name).apply()

    /** Off by default: only stable releases are offered. */
    fun betaEnabled(context: Context): Boolean = prefs(context).getBoolean(KEY_BETA, false)

    fun setBetaEnabled(context: Context, enabled: Boolean) = prefs(context).edit().putBoolean(KEY_BETA, enabled).apply()
}
