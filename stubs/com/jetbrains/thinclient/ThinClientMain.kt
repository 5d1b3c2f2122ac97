// Stand-in for the thin client's start: hands the guest's connection handler each state named on the command line,
// as declined:REASON or terminated:CODE[:MESSAGE]
package com.jetbrains.thinclient

import com.intellij.cwm.guest.connection.GuestConnectionHandler
import com.intellij.platform.split.connection.ConnectionDeclineReason
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.runBlocking

fun main(args: Array<String>) = runBlocking {
  val handler = GuestConnectionHandler(this)
  for (arg in args) {
    val parts = arg.split(":", limit = 3)
    handler.processConnectionState(when (parts[0]) {
      "declined" -> ConnectionStateKind.Declined(ConnectionDeclineReason.valueOf(parts[1]))
      "terminated" -> ConnectionStateKind.Terminated(ConnectionCode.valueOf(parts[1]).toExitCode(), parts.getOrNull(2))
      else -> error("Unknown connection state: $arg")
    })
  }
}
