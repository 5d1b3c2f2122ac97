// Stand-in for the thin client's message bundle
package com.jetbrains.thinclient

import java.util.ResourceBundle

object PlatformFrontendSplitBundle {
  private val bundle = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle")

  fun message(key: String): String = bundle.getString(key)
}
