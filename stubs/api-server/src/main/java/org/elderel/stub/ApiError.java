// Stand-in for the Elderel app's REST API, for development and tests: an error sent with an HTTP status.
package org.elderel.stub;

final class ApiError extends RuntimeException {
    final int status;

    ApiError(int status, String message) {
        super(message);
        this.status = status;
    }
}
