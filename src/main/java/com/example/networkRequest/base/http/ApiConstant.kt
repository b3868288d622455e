package com.example.networkRequest.base.http

object ApiConstant {
    /** The server, from the system property api.base.url; this machine when it is not set. */
    @JvmField
    val BASE_URL: String = System.getProperty("api.base.url", "http://127.0.0.1:8080/")

    /** Headers sent with every request. */
    @JvmField
    val commonHeads: MutableMap<String, String> = HashMap()
}
