// Stand-in for the IDE platform's reasons why a host declines a guest's connection
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason { UserDeclined, GuestLimitReached, OtherControllerLaunched, HostExit }
