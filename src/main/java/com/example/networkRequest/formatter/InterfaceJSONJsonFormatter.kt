package com.example.networkRequest.formatter

import com.elvishew.xlog.formatter.message.json.JsonFormatter
import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/** Pretty-prints a JSON answer with the interface's URL on the line before it. */
class InterfaceJSONJsonFormatter(private val url: String) : JsonFormatter {

    override fun format(data: String): String =
        url + "\n" + GsonBuilder().setPrettyPrinting().create().toJson(JsonParser.parseString(data))
}
