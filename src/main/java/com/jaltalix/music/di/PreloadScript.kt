package com.jaltalix.music.di

import javax.inject.Qualifier

/** 标识预置脚本（preload）内容的限定符 */
@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class PreloadScript
