package com.fensatra.breath

import android.content.SharedPreferences
import com.google.gson.Gson

/**
 * Reads the logged-in user that entry.User.saveToPreference stores as JSON under "user".
 */
object UserHelper {

    /**
     * Throws when nothing was saved yet or the saved JSON cannot be read.
     */
    @JvmStatic
    fun fromPreference(preferences: SharedPreferences): User {
        val json = preferences.getString("user", null)
        if (json.isNullOrEmpty()) throw IllegalStateException("未找到登录用户信息")
        return Gson().fromJson(json, User::class.java)
    }
}
