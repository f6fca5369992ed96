/*
 * Decides whether a stored item and a response concern the same message. The roles must match,
 * then the request ids, or else positive origin ids, falling back to plain ids.
 */
package ir.renrovel.app;

import org.json.JSONObject;

final class FeedbackPolicy {
  static boolean same(JSONObject item, JSONObject response) {
    if (!item.optString("role").equals(response.optString("role"))) return false;
    String itemRequest = item.optString("request_id");
    if (!itemRequest.isEmpty()) return itemRequest.equals(response.optString("request_id"));
    long itemOrigin = item.optLong("origin_id", item.optLong("id"));
    return itemOrigin > 0 && itemOrigin == response.optLong("origin_id", response.optLong("id"));
  }
}
