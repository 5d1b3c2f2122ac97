/*
 * Shows the guest's connection error dialogs. Each public function passes a fixed key to
 * showDialog. showDialog takes the title from "dialog.<key>.title" in the common bundle, and takes
 * the text from "dialog.<key>.text" only when no message is given. The optional onClose runs once
 * the dialog call has returned.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.openapi.ui.Messages

object GuestNotifications {
  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) = showDialog("guest.limit.reached", null, onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) = showDialog("no.retries.left", null, onClose)

  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)? = null) = showDialog("session.not.found", message, onClose)

  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) = showDialog("connection.declined", message, onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) = showDialog("free.session.ended", null, onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) = showDialog("kicked.by.host", null, onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) = showDialog("session.ended.by.host", message, onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) = showDialog("host.exiting", message, onClose)

  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)? = null) = showDialog("error", message, onClose)

  private fun showDialog(key: String, message: String?, onClose: (() -> Unit)?) {
    // The title is always looked up, even when a message is given. A missing key makes getString
    // throw before onClose runs. For example, showKickedByHostDialog reads
    // dialog.kicked.by.host.title and dialog.kicked.by.host.text.
    Messages.showErrorDialog(message ?: CodeWithMeCommonBundle.message("dialog.$key.text"), CodeWithMeCommonBundle.message("dialog.$key.title"))
    onClose?.invoke()
  }
}
