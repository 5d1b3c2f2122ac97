/*
 * Reads texts by key from messages.CodeWithMeCommonBundle, and an unknown key throws
 * MissingResourceException.
 */
package com.intellij.cwm.plugin.common

import java.util.ResourceBundle

object CodeWithMeCommonBundle {
  private val bundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")

  fun message(key: String): String = bundle.getString(key)
}
