/*
 * Tests the guest's connection handler by giving it a single state and capturing what it prints.
 * The dialog prints "[title] text" and finishing prints the quit line, so a full expectation is
 * the dialog line followed by the quit line. Expected texts are read from the same bundles, so the
 * tests don't fix any wording.
 */
package com.intellij.cwm.guest.connection

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import com.jetbrains.thinclient.connection.decline.DeclineReasonMessage
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.ResourceBundle
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class GuestConnectionHandlerTest {
  /**
   * The exit code is the code's position, so HOST_STOPPED_SESSION gives 11 and its quit line ends
   * in "exit code 11".
   */
  private fun terminated(code: ConnectionCode, message: String?) = ConnectionStateKind.Terminated(code.toExitCode(), message)

  /**
   * runBlocking returns only after the coroutines launched in its scope finish, so their output is
   * captured too. The finally puts stdout back even when the handler throws.
   */
  private fun process(state: ConnectionStateKind): List<String> {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      runBlocking { GuestConnectionHandler(this).processConnectionState(state) }
    }
    finally {
      System.setOut(stdout)
    }
    // Output ends with a newline, so lines() yields a trailing empty string, which dropLast(1)
    // removes. With no output, [""] becomes an empty list.
    return out.toString().lines().dropLast(1)
  }

  private val clientLabel = runBlocking { GuestConnectionHandler(this).clientLabel }

  private fun finish(code: ConnectionCode) = "$clientLabel quits with exit code ${code.toExitCode()}"

  @Test
  fun `terminated connection shows its dialog and finishes with its exit code`() {
    val title = CodeWithMeCommonBundle.message("dialog.session.ended.by.host.title")
    assertEquals(listOf("[$title] Host left", finish(ConnectionCode.HOST_STOPPED_SESSION)),
                 process(terminated(ConnectionCode.HOST_STOPPED_SESSION, "Host left")))
  }

  @Test
  fun `declined connection is shown as a termination with the reason's text`() {
    val title = CodeWithMeCommonBundle.message("dialog.connection.declined.title")
    val text = DeclineReasonMessage(ConnectionDeclineReason.UserDeclined).text()
    assertEquals(listOf("[$title] $text", finish(ConnectionCode.CONNECTION_DECLINED)),
                 process(ConnectionStateKind.Declined(ConnectionDeclineReason.UserDeclined)))
  }

  @Test
  fun `branches and error paths`() {
    // With a null message this code is expected to throw IllegalArgumentException instead of
    // printing anything.
    assertFailsWith<IllegalArgumentException> { process(terminated(ConnectionCode.CANT_FIND_SESSION_FOR_TOKEN, null)) }

    val declinedTitle = CodeWithMeCommonBundle.message("dialog.connection.declined.title")
    val otherController = DeclineReasonMessage(ConnectionDeclineReason.OtherControllerLaunched).text()
    assertEquals(listOf("[$declinedTitle] $otherController", finish(ConnectionCode.OTHER_CONTROLLER_LAUNCHED)),
                 process(ConnectionStateKind.Declined(ConnectionDeclineReason.OtherControllerLaunched)))

    val commonBundle = ResourceBundle.getBundle("messages.CodeWithMeCommonBundle")
    val errorTitle = CodeWithMeCommonBundle.message("dialog.error.title")
    val error = process(terminated(ConnectionCode.GENERAL_ERROR, null))
    assertEquals(finish(ConnectionCode.GENERAL_ERROR), error[1])
    // The error text isn't fixed: the line passes if its text matches any value in the common
    // bundle.
    assertTrue(commonBundle.keySet().any { error[0] == "[$errorTitle] ${commonBundle.getString(it)}" }, error[0])

    // KICKED prints nothing, not even the quit line.
    assertEquals(emptyList(), process(terminated(ConnectionCode.KICKED, null)))

    val splitBundle = ResourceBundle.getBundle("messages.PlatformFrontendSplitBundle")
    val unsupported = process(terminated(ConnectionCode.UNSUPPORTED_BACKEND, null))
    // UNSUPPORTED_BACKEND prints only a dialog line, titled with some split-bundle text, and no
    // quit line.
    assertEquals(1, unsupported.size)
    assertTrue(splitBundle.keySet().any { unsupported[0].startsWith("[${splitBundle.getString(it)}] ") }, unsupported[0])
  }
}
