/*
 * Carries the outcome of an auth request: the server's status code and, on success, its nonce.
 */
package com.elvalio.itelmobiledialer.util;

final class AuthResponse {
    /**
     * Stays -1 when the reply had no numeric code.
     */
    int statusCode = -1;
    String nonce;
}
