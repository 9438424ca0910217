package com.jaltalix.music.util

/** Outcome of a successful [UpdateChecker.check]. */
sealed interface UpdateResult {
    /** A release newer than the installed version exists. */
    data class Newer(val info: UpdateInfo) : UpdateResult
    /** The newest release is not newer than the installed version. */
    data object UpToDate : UpdateResult
    /** The repository has no release yet. */
    data object NoRelease : UpdateResult
}
