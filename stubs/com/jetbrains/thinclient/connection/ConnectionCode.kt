// Stand-in for the thin client's connection codes; a code's exit code is its position
package com.jetbrains.thinclient.connection

enum class ConnectionCode {
  GRACEFUL_SHUTDOWN, KICKED, KICKED_BY_HOST, LOBBY_KICKED, GUEST_LIMIT_REACHED, UNSUPPORTED_BACKEND, NO_RETRIES_LEFT,
  CANT_FIND_SESSION_FOR_TOKEN, CONNECTION_DECLINED, FREE_SESSION_ENDED, KICK_BY_HOST, HOST_STOPPED_SESSION, HOST_EXIT,
  INTERNAL_PLUGIN_ERROR, GENERAL_ERROR, OTHER_CONTROLLER_LAUNCHED;

  fun toExitCode(): Int = ordinal
}
