// Stand-in for the IDE platform's client sessions: the guest's session and its client id
package com.intellij.openapi.client

import com.intellij.openapi.application.Application

class ClientId(val value: String)

class ClientSession(val clientId: ClientId)

object ClientSessionsUtil {
  fun getCurrentSession(application: Application): ClientSession = application.currentSession
}
