package com.lorredex.push;

/**
 * Wraps a single token string that is set at construction and read through getToken.
 */
public final class TokenHolder {

    private String token;

    public TokenHolder(String token) {
        this.token = token;
    }

    public final String getToken() {
        return token;
    }
}
