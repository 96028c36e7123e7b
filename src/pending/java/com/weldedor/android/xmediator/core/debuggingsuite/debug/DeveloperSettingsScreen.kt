/*
 * Opens third-party ad network debugging tools and builds the two-line list rows that trigger
 * them. Each opener looks up an adapter class by its full name, fetches a static method with a
 * fixed signature and invokes it with a null receiver, so no compile-time link to the adapter is
 * needed. Most openers catch any failure and log a warning under the debugging suite category.
 * Google's AdInspector gets a second attempt straight through the Google Mobile Ads SDK when the
 * adapter call fails.
 */
package com.weldedor.android.xmediator.core.debuggingsuite.debug

import android.app.Activity
import android.content.Context
import android.util.TypedValue
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.drabenex.xmediator.core.R
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import com.weldedor.android.xmediator.core.debuggingsuite.shared.infrastructure.debuggingSuite
import com.weldedor.android.xmediator.core.debuggingsuite.utils.toPx
import java.lang.reflect.Proxy

/**
 * Wraps a no-argument action as the click handler of a two-line row, dropping the clicked view
 * that addListItem passes in.
 */
fun addClickableRow(
  layout: LinearLayout,
  title: String,
  subtitle: String,
  function: () -> Unit
) {
  layout.addListItem(title, subtitle) { _ -> function() }
}

private fun LinearLayout.addTitle(title: String) {
  val titleView = TextView(context)
  titleView.setBackgroundColor(
    ContextCompat.getColor(
      titleView.context,
      R.color.com_weldedor_color_background_custom
    )
  )
  titleView.setTextColor(
    ContextCompat.getColor(
      titleView.context,
      R.color.com_weldedor_color_on_background
    )
  )
  titleView.setPadding(16.toPx(), 8.toPx(), 16.toPx(), 8.toPx())
  titleView.text = title
  addView(titleView)
}

/**
 * There is no try/catch here, so a missing Yandex adapter class or method, or an exception thrown
 * inside it, reaches the caller.
 */
private fun openYandexDebugPanel(activity: Activity) {
  Class.forName("com.drabenex.xmediator.mediation.yandex.utils.UtilsKt")
    .getMethod("openDebugPanel", Context::class.java)
    .invoke(null, activity)
}

/**
 * The caught exception's message can be null, for example for an InvocationTargetException
 * wrapping the adapter's own error, and the text then ends in null.
 */
fun levelPlayError(exception: Exception): String =
  "Couldn't open LevelPlay's Test Suite through adapter: ${exception.message}"

fun openLevelPlayTestSuite(context: Context) {
  try {
    // These exceptions all land in the catch below: ClassNotFoundException when the LevelPlay
    // adapter is absent, NoSuchMethodException when the signature differs, and exceptions thrown
    // by the target.
    Class.forName("com.drabenex.xmediator.mediation.levelplay.LevelPlayExtensionsKt")
      .getMethod("openIntegrationTestSuite", Context::class.java)
      .invoke(null, context)
  } catch (e: Exception) {
    XMediatorLogger.warning(Category.debuggingSuite) { levelPlayError(e) }
  }
}

fun maxCreativeDebuggerError(exception: Exception): String =
  "Couldn't open Max's Creative Debugger through adapter: ${exception.message}"

fun openMaxCreativeDebugger(
  context: Context
) {
  try {
    Class.forName("com.drabenex.xmediator.mediation.applovin.max.MaxDebuggerUtilsKt")
      .getMethod("openCreativeDebugger", Context::class.java)
      .invoke(null, context)
  } catch (e: Exception) {
    XMediatorLogger.warning(Category.debuggingSuite) { maxCreativeDebuggerError(e) }
  }
}

fun maxMediationDebuggerError(exception: Exception): String =
  "Couldn't open Max's Mediation Debugger through adapter: ${exception.message}"

fun openMaxMediationDebugger(
  context: Context
) {
  try {
    Class.forName("com.drabenex.xmediator.mediation.applovin.max.MaxDebuggerUtilsKt")
      .getMethod("openMediationDebugger", Context::class.java)
      .invoke(null, context)
  } catch (e: Exception) {
    XMediatorLogger.warning(Category.debuggingSuite) { maxMediationDebuggerError(e) }
  }
}

fun fairBidTestSuiteError(exception: Exception): String =
  "Couldn't open Fairbid Test Suite through adapter: ${exception.message}"

fun openFairBidTestSuite(activity: Activity) {
  try {
    // This target takes an Activity rather than a Context, so getMethod must be given
    // Activity::class.java to match the parameter type exactly.
    Class.forName("com.drabenex.xmediator.mediation.fairbid.utils.TestSuiteUtilsKt")
      .getMethod("openTestSuite", Activity::class.java)
      .invoke(null, activity)
  } catch (e: Exception) {
    XMediatorLogger.warning(Category.debuggingSuite) { fairBidTestSuiteError(e) }
  }
}

fun adInspectorError(exception: Exception): String =
  "Couldn't open Google's AdInspector through adapter: ${exception.message}"

fun adInspectorClosedMessage(): String =
  "Google's AdInspector closed."

fun logAdInspectorClosed() {
  XMediatorLogger.debug(Category.debuggingSuite) { adInspectorClosedMessage() }
}

/**
 * Builds a fresh Runnable on each call whose only effect is a debug log, so the adapter path and
 * the SDK fallback report closing the same way.
 */
fun adInspectorClosedCallback(): Runnable =
  Runnable { logAdInspectorClosed() }

fun openGoogleAdInspector(context: Context) {
  try {
    // The adapter method receives the closed callback as a Runnable. Any failure here, including
    // one thrown by the adapter, triggers the SDK fallback after the warning.
    Class.forName("com.drabenex.xmediator.mediation.google_ads.utils.AdInspectorUtilsKt")
      .getMethod("openAdInspector", Context::class.java, Runnable::class.java)
      .invoke(null, context, adInspectorClosedCallback())
  } catch (e: Exception) {
    XMediatorLogger.warning(Category.debuggingSuite) { adInspectorError(e) }
    openGoogleAdInspectorViaSdk(context)
  }
}

fun adInspectorFallbackError(exception: Exception): String =
  "Couldn't open Google's AdInspector using fallback: ${exception.message}"

fun adInspectorFallbackMessage(): String =
  "Attempting to open Google's AdInspector using fallback"

fun openGoogleAdInspectorViaSdk(context: Context) {
  try {
    XMediatorLogger.debug(Category.debuggingSuite) { adInspectorFallbackMessage() }
    // Both classes are loaded by name, so without the Google Mobile Ads SDK on the classpath this
    // throws ClassNotFoundException and only a warning is logged.
    val mobileAdsClass = Class.forName("com.google.android.gms.ads.MobileAds")
    val adInspectorClosedListenerClass = Class.forName("com.google.android.gms.ads.OnAdInspectorClosedListener")
    // A dynamic proxy stands in for the closed listener, since the Google Ads SDK is only reachable by reflection
    val listenerProxy = Proxy.newProxyInstance(
      adInspectorClosedListenerClass.classLoader,
      arrayOf(adInspectorClosedListenerClass)
    ) { _, method, _ ->
      if (method.name == "onAdInspectorClosed") {
        // Only onAdInspectorClosed triggers the closed log. Any other method invoked on the proxy
        // does nothing and returns null.
        adInspectorClosedCallback().run()
      }
      null
    }
    mobileAdsClass
      .getMethod("openAdInspector", Context::class.java, adInspectorClosedListenerClass)
      .invoke(null, context, listenerProxy)
  } catch (e: Exception) {
    XMediatorLogger.warning(Category.debuggingSuite) { adInspectorFallbackError(e) }
  }
}

fun LinearLayout.addListItem(title: String, subtitle: String, onClick: (View) -> Unit) {
  val listItem = View.inflate(context, android.R.layout.simple_list_item_2, null)

  val titleView = listItem.findViewById<TextView>(
    android.R.id.text1
  )

  titleView.text = title
  titleView.setTextColor(
    ContextCompat.getColor(
      titleView.context,
      R.color.com_weldedor_color_on_background
    )
  )

  val subtitleView = listItem.findViewById<TextView>(
    android.R.id.text2
  )

  subtitleView.text = subtitle
  subtitleView.setTextColor(
    ContextCompat.getColor(
      subtitleView.context,
      R.color.com_weldedor_color_on_background
    )
  )

  val outValue = TypedValue()
  // Resolving the theme's selectableItemBackground with reference resolution yields the drawable
  // resource id used as the row's touch feedback background.
  listItem.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)
  listItem.setBackgroundResource(outValue.resourceId)

  listItem.setOnClickListener { onClick(listItem) }
  addView(listItem)
}
