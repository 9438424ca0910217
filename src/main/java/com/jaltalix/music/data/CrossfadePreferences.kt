package com.jaltalix.music.data

import javax.inject.Inject
import javax.inject.Singleton

/** 交叉淡入淡出偏好：播放器注入它，目前没有可读写的项。 */
@Singleton
class CrossfadePreferences @Inject constructor()
