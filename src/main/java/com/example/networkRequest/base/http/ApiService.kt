/*
 * Declares the two Retrofit calls that the network layer makes. Each call takes a path resolved
 * against the base URL, a parameter map and headers, and emits the decoded BaseResponse as an
 * RxJava Observable.
 */
package com.example.networkRequest.base.http

import io.reactivex.Observable
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.POST
import retrofit2.http.QueryMap
import retrofit2.http.Url

/**
 * Without this, Kotlin declares the map parameters with wildcard types, and Retrofit refuses those
 * when it builds the service.
 */
@JvmSuppressWildcards
interface ApiService {
    /** data goes as a JSON body. */
    @POST
    fun postRxBody(
        @Url interfaceName: String,
        @Body data: Map<String, Any>,
        @HeaderMap heads: Map<String, String>
    ): Observable<BaseResponse>

    /** data goes as query parameters. */
    @GET
    fun getRxBody(
        @Url interfaceName: String,
        @QueryMap data: Map<String, Any>,
        @HeaderMap heads: Map<String, String>
    ): Observable<BaseResponse>
}
