/*
 * Keeps one ViewModelStore per entry id for as long as this ViewModel lives. owner creates stores
 * on first request, and retainOnly clears every store except the one kept.
 */
package org.elderel.app.categories

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

/** Holds a separate ViewModelStoreOwner for each navigation entry. */
class CategoryNavigationViewModel : ViewModel() {
    private val entries = linkedMapOf<String, ViewModelStoreOwner>()

    fun owner(entryId: String): ViewModelStoreOwner =
        entries.getOrPut(entryId) {
            object : ViewModelStoreOwner {
                override val viewModelStore = ViewModelStore()
            }
        }

    fun retainOnly(entryId: String?) {
        // filter copies the keys before removal, so the map is not changed during iteration; a
        // null id clears every store, as onCleared does.
        entries.keys.filter { it != entryId }.forEach { key ->
            entries.remove(key)?.viewModelStore?.clear()
        }
    }

    override fun onCleared() {
        retainOnly(null)
    }
}
