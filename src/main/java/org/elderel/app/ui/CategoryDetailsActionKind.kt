/*
 * Lists the three action kinds a CategoryDetailsAction can carry.
 */
package org.elderel.app.ui

enum class CategoryDetailsActionKind { ADD, REMOVE, REPLACE }
