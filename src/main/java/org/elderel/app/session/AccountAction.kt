/*
 * Names the account operation in progress while a session request runs.
 */
package org.elderel.app.session

enum class AccountAction {
    SIGN_IN,
    LANGUAGE,
    SIGN_OUT,
    DELETE,
}
