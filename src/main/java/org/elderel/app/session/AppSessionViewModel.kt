package org.elderel.app.session

import org.elderel.app.data.ApiErrorCode
import org.elderel.app.data.ApiException

/**
 * True only for an ApiException with the UNAUTHORIZED code. Every other exception gives false.
 */
private fun Exception.isUnauthorized(): Boolean =
    this is ApiException && code == ApiErrorCode.UNAUTHORIZED
