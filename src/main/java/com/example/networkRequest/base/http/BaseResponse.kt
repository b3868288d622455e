package com.example.networkRequest.base.http

import com.google.gson.JsonElement

/** The envelope of every answer: msgCode 1 is success, data is any JSON. */
class BaseResponse(val msgCode: Int, val msg: String?, val data: JsonElement?)
