/*
 * Declares an empty final class with no fields, methods or behavior.
 */
package com.jaltalix.music;

public final class VeilMusicApp_ComponentTreeDeps {
}
