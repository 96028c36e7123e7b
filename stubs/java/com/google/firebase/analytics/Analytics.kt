// Stand-in for the Firebase Analytics entry point (`Firebase.analytics`, firebase-analytics is not served): hands out the one
// recording FirebaseAnalytics stand-in.
@file:JvmName("AnalyticsKt")

package com.google.firebase.analytics

import com.google.firebase.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.INSTANCE
