package org.elderel.app

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

/**
 * Ignores the requested class, so callers must ask for exactly the type create returns.
 */
fun <T : ViewModel> instanceFactory(create: () -> T): ViewModelProvider.Factory {
    return object : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <V : ViewModel> create(modelClass: Class<V>): V {
            return create.invoke() as V
        }
    }
}
