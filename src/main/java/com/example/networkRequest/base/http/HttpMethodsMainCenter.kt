package com.example.networkRequest.base.http

import android.content.Context
import com.network.common_http.base.http.HttpEnum

/**
 * What a network layer offers its callers: init once, then requests whose answer comes back
 * through responseData or errorMessage.
 */
abstract class HttpMethodsMainCenter {

    abstract fun init(context: Context)

    abstract fun httpsRequest(
        httpEnum: HttpEnum,
        interfaceName: String,
        data: Map<String, Any>,
        responseData: (data: String) -> Unit,
        errorMessage: (code: String, errorMessage: String) -> Unit
    )
}
