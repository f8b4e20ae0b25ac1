package travel.opas.client.api

import android.content.Context

import kotlinx.serialization.json.Json

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient

import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

import travel.opas.client.api.response.BoundDevice
import travel.opas.client.api.response.PhoneRegistrationResponse
import travel.opas.client.api.response.PhoneVerificationResponse
import travel.opas.client.api.response.SubscriptionsResponse
import travel.opas.client.api.wrapper.CodeWrapper

/**
 * The partner phone-subscription API: a phone number (msisdn) is registered for this device, the code sent to it
 * is verified (the token comes back in the Authorization header), then the number's subscriptions and bound
 * devices are read with that token. Error answers ({code, message}) fail the call through [ErrorResponseInterceptor],
 * except those of the subscriptions, which come back as the answer.
 */
interface RedeemApi {

    @POST("registrations")
    suspend fun registerAsync(@Query("device_id") deviceId: String, @Query("msisdn") msisdn: String): Response<PhoneRegistrationResponse>

    @POST("verifications")
    suspend fun verifyAsync(@Query("device_id") deviceId: String, @Query("msisdn") msisdn: String,
                            @Body code: CodeWrapper): Response<PhoneVerificationResponse>

    @GET("subscriptions")
    suspend fun getSubscriptionsAsync(@Query("device_id") deviceId: String, @Query("msisdn") msisdn: String,
                                      @Header("Authorization") authToken: String): Response<List<SubscriptionsResponse>>

    @GET("devices")
    suspend fun getBoundDevicesAsync(@Query("device_id") deviceId: String, @Query("msisdn") msisdn: String,
                                     @Header("Authorization") authToken: String): Response<List<BoundDevice>>

    /** Removes the devices of [ids] ("1, 2") and answers the devices left. */
    @DELETE("devices")
    suspend fun removeDevicesAsync(@Query("device_id") deviceId: String, @Header("Authorization") authToken: String,
                                   @Query("msisdn") msisdn: String, @Query("ids") ids: String): Response<List<BoundDevice>>

    companion object {
        private const val BASE_URL = "https://redeem-api.example/v1/"
        private var sInstance: RedeemApi? = null

        @Synchronized
        fun getInstance(context: Context): RedeemApi = sInstance ?: Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(OkHttpClient.Builder().addInterceptor { chain ->
                // The subscriptions' callers (ApiCallBox, the phone screens) read the error answer itself
                if (chain.request().url.encodedPath.endsWith("/subscriptions")) chain.proceed(chain.request())
                else ErrorResponseInterceptor(context.applicationContext).intercept(chain)
            }.build())
            .addConverterFactory(Json { ignoreUnknownKeys = true }.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(RedeemApi::class.java)
            .also { sInstance = it }
    }
}
