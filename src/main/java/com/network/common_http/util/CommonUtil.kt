package com.network.common_http.util

import com.google.gson.Gson

object CommonUtil {
    private val gson = Gson()

    /** The one Gson that the network layer shares. */
    @JvmStatic
    fun getGsonInstance(): Gson = gson
}
