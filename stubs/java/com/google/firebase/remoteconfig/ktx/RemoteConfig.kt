/*
 * Stand-in for Firebase Remote Config's Kotlin accessor (com.google.firebase:firebase-config-ktx, not served), as
 * IziTravelRemoteConfig and UIFeatureRemoteConfig call it: Firebase.remoteConfig.
 */
package com.google.firebase.remoteconfig.ktx

import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig

val Firebase.remoteConfig: FirebaseRemoteConfig
    get() = FirebaseRemoteConfig.getInstance()
