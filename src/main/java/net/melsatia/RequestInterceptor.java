/*
 * Single-method hook that takes a request body map and returns a map.
 */
package net.melsatia;

import java.util.Map;

public interface RequestInterceptor {
    Map<String, ? extends Object> beforeSendingRequest(Map<String, Object> requestBody);
}
