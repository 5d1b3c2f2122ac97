// Stand-in for the IDE platform's message dialogs: prints a dialog's title and message instead of drawing it
package com.intellij.openapi.ui

object Messages {
  fun showErrorDialog(message: String, title: String) {
    println("[$title] $message")
  }
}
