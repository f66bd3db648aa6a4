/*
 * Error kinds for loading, updating, and the minimum and maximum follow limits.
 */
package org.elderel.app.categories

enum class CategoriesError { LOADING, UPDATING, MINIMUM_FOLLOWS, MAXIMUM_FOLLOWS }
