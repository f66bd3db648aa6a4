/*
 * Suspending persistence for the single current push binding; writing null clears it.
 */
package org.elderel.app.push

interface PushBindingStore {
    suspend fun read(): PushBinding?
    suspend fun write(binding: PushBinding?)
}
