/*
 * Builds one Retrofit ApiService on first use and shares it, with the common Gson decoding bodies
 * and RxJava2 turning calls into Observables.
 */
package com.example.networkRequest.base.http

import com.network.common_http.util.CommonUtil
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

class RetrofitClient private constructor() {

    /**
     * BASE_URL is fixed when ApiConstant is first read, so api.base.url must be set before then.
     */
    val apiService: ApiService = Retrofit.Builder()
        .baseUrl(ApiConstant.BASE_URL)
        .addConverterFactory(GsonConverterFactory.create(CommonUtil.getGsonInstance()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build()
        .create(ApiService::class.java)

    companion object {
        // lazy is synchronized by default, so concurrent first calls still build one client.
        private val holder by lazy { RetrofitClient() }

        @JvmStatic
        fun getInstance(): RetrofitClient = holder
    }
}
