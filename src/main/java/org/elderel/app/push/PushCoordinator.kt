package org.elderel.app.push

import java.util.UUID

/**
 * Accepts only 36-character UUIDs that parse and print back unchanged apart from case; returns
 * them lowercased.
 */
fun canonicalSessionId(value: String?): String? = if (value?.length == 36) try { UUID.fromString(value).toString() } catch (e: IllegalArgumentException) { null }?.takeIf { it.equals(value, ignoreCase = true) } else null
