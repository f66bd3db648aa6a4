/*
 * Sentinel ids that selectNews treats as wildcards for "every author" and "every category".
 */
package org.elderel.app.data

const val ALL_AUTHORS_ID: String = "10000000-0000-0000-0000-000000000000"

const val ALL_CATEGORIES_ID: String = "20000000-0000-0000-0000-000000000000"
