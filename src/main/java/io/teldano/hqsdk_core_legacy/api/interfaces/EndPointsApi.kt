/*
 * Declares the SDK back end's HTTP endpoints for Retrofit, which generates the implementation.
 * Each method returns an unexecuted Call that the caller runs once with execute or enqueue. The
 * response body is converted into the declared model type by the converter the Retrofit instance
 * is built with.
 */
package io.teldano.hqsdk_core_legacy.api.interfaces

import io.teldano.hqsdk_core_legacy.models.AgePrediction
import io.teldano.hqsdk_core_legacy.models.ApiKey
import io.teldano.hqsdk_core_legacy.models.ApiResponse
import io.teldano.hqsdk_core_legacy.models.EncodedRequest
import io.teldano.hqsdk_core_legacy.models.GroupResponse
import io.teldano.hqsdk_core_legacy.models.HqmStatRequest
import io.teldano.hqsdk_core_legacy.models.HqmStats
import io.teldano.hqsdk_core_legacy.models.SiloResponse
import io.teldano.hqsdk_core_legacy.models.UserGroupsRequestBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Headers
import retrofit2.http.POST
import retrofit2.http.QueryMap

interface EndPointsApi {
    /**
     * auth is the Authorization header: HqmNetworkApi passes the back end's account from the app
     * manifest's meta-data as Basic credentials, not anything tied to the registered key.
     */
    @Headers("Accept: application/json")
    @POST("sdk/register")
    fun register(
        @Body apiKey: ApiKey,
        @Header("Authorization") auth: String
    ): Call<ApiResponse>

    /**
     * Posts an EncodedRequest to sdk/silo. Every POST here except slack takes a caller-supplied
     * Authorization header, and every POST requests JSON through Accept.
     */
    @Headers("Accept: application/json")
    @POST("sdk/silo")
    fun sendToSilo(
        @Body encodedRequest: EncodedRequest,
        @Header("Authorization") auth: String
    ): Call<SiloResponse>

    /**
     * Sends a UserGroupsRequestBody, and the reply is read as a list of GroupResponse.
     */
    @Headers("Accept: application/json")
    @POST("sdk/user_groups")
    fun getUserGroups(
        @Body params: UserGroupsRequestBody,
        @Header("Authorization") auth: String
    ): Call<List<GroupResponse>>

    @Headers("Accept: application/json")
    @POST("sdk/raw_event_statistics")
    fun getStats(
        @Body hqmStatRequest: HqmStatRequest,
        @Header("Authorization") auth: String
    ): Call<List<HqmStats>>

    /**
     * Because this URL is absolute, Retrofit ignores the base URL for this call. No Authorization
     * header is sent, and the Unit result type means no response content is used.
     */
    @Headers("Accept: application/json")
    @POST("https://hooks.slack.com/services/WORKSPACE_ID/CHANNEL_ID/WEBHOOK_TOKEN")
    fun slack(
        @Body params: Map<String, String>
    ): Call<Unit>

    /**
     * This is the only GET. Each map entry becomes a URL query parameter, and unlike the other
     * calls it sets no Accept header.
     */
    @GET("hq_model_wrapper/gather_features")
    fun getAge(
        @QueryMap params: Map<String, String>,
        @Header("Authorization") auth: String
    ): Call<AgePrediction>
}
