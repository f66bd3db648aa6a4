/*
 * Pairs an outgoing NewsCategory with a revision number.
 */
package org.elderel.app.categories

import org.elderel.app.data.NewsCategory

data class CategoryReplacement(val revision: Long, val outgoing: NewsCategory)
