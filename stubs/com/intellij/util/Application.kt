// Stand-in for the IDE platform's access to the one application; the client id comes from the system property client.id
package com.intellij.util

import com.intellij.openapi.application.Application
import com.intellij.openapi.client.ClientId
import com.intellij.openapi.client.ClientSession

private val application = Application(ClientSession(ClientId(System.getProperty("client.id", "local"))))

fun getApplication(): Application = application
