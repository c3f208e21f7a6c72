/*
 * Wraps a value built with viewModelScope and closes it on onCleared if it is AutoCloseable.
 */
package io.dorvavo.app.shell

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineScope

class ScopedModel<T>(make: (CoroutineScope) -> T) : ViewModel() { val value: T = make(viewModelScope); override fun onCleared() { (value as? AutoCloseable)?.close() } }
