package com.fendelix

import com.alibaba.fastjson.JSONObject

import io.dcloud.feature.uniapp.bridge.UniJSCallback

import java.util.concurrent.CopyOnWriteArrayList

/** Plays the JavaScript side of a callback: records every answer, and whether the last one came. */
class RecordingCallback : UniJSCallback {
    val answers = CopyOnWriteArrayList<Any?>()
    @Volatile var closed = false

    override fun invoke(data: Any?) {
        answers += data
        closed = true
    }

    override fun invokeAndKeepAlive(data: Any?) {
        answers += data
    }

    fun json(index: Int = answers.lastIndex) = answers[index] as JSONObject
}
