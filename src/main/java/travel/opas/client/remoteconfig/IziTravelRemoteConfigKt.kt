/*
 * Holds the single lenient Gson instance that the remote config reader uses to parse JSON strings.
 */
@file:JvmName("IziTravelRemoteConfigKt")

package travel.opas.client.remoteconfig

import com.google.gson.Gson
import com.google.gson.GsonBuilder

internal val gson : Gson = GsonBuilder()
    .setLenient()
    .create()
