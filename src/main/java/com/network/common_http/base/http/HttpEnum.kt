package com.network.common_http.base.http

/**
 * Request methods: POST goes out with postRxBody, every other one with getRxBody.
 */
enum class HttpEnum {
    POST,
    GET
}
