// Stand-in for the thin client's base of connection state handlers: the host hands each state to processConnectionState
package com.jetbrains.thinclient.connection.state

import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope

abstract class ConnectionStateHandlerBase(protected val scope: CoroutineScope) {
  abstract val clientLabel: String

  abstract suspend fun handleConnectionState(state: ConnectionStateKind)

  abstract suspend fun notifyTerminated(exitCode: Int, message: String?)

  suspend fun processConnectionState(state: ConnectionStateKind) {
    handleConnectionState(state)
  }

  protected fun toConnectionCode(exitCode: Int): ConnectionCode =
    ConnectionCode.entries.getOrNull(exitCode) ?: ConnectionCode.GENERAL_ERROR

  protected fun finishTermination(exitCode: Int) {
    println("$clientLabel quits with exit code $exitCode")
  }
}
