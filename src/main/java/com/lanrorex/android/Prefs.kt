package com.lanrorex.android

import android.content.Context

/** The saved setup (laptop host, port and token), kept in the app's SharedPreferences. */
class Prefs(ctx: Context) {
    private val sp = ctx.getSharedPreferences("lanrorex", Context.MODE_PRIVATE)

    /**
     * An unset host or token reads as "" and an unset port as 8900. apply() makes the new value
     * readable at once.
     */
    var host: String
        get() = sp.getString("host", "")!!
        set(v) = sp.edit().putString("host", v).apply()
    var port: Int
        get() = sp.getInt("port", 8900)
        set(v) = sp.edit().putInt("port", v).apply()
    var token: String
        get() = sp.getString("token", "")!!
        set(v) = sp.edit().putString("token", v).apply()
}
