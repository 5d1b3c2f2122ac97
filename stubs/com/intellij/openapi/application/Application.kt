// Stand-in for the IDE platform's application: its EDT dispatcher, modality states and the current client session
package com.intellij.openapi.application

import com.intellij.openapi.client.ClientSession
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

val Dispatchers.EDT: CoroutineDispatcher
  get() = Dispatchers.Swing

class ModalityState private constructor() {
  companion object {
    private val ANY = ModalityState()

    fun any(): ModalityState = ANY
  }
}

/**
 * Returns an empty context here, while the platform's version carries the modality state.
 */
fun ModalityState.asContextElement(): CoroutineContext = EmptyCoroutineContext

class Application(val currentSession: ClientSession)
