/*
 * Stores outgoing events as one encrypted JSON array in the client's shared preferences and tracks
 * which of them were handed out for sending. Each entry carries a "dirty" flag. storeData adds an
 * entry with the flag false. takeDirtyData returns copies of the entries still false and then sets
 * every entry true. clearSentData drops the true entries after a send succeeds, and markAllClean
 * sets them all back to false so a failed send is taken again. A persisted CHK_HAS_DATA flag lets
 * callers skip decrypting the array, and an in-memory set holds the ids of publishes awaiting
 * delivery.
 */
package com.lorredex.push;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventStorage {
    /**
     * Last known value of CHK_HAS_DATA, used as the default when the preference is absent.
     */
    private static boolean hasData = false;
    /**
     * Static and held only in memory, so pending publish ids are lost when the process ends.
     */
    private static Set<String> pendingIds = new HashSet<String>();

    static boolean hasData() {
        hasData = AdpPushClient.get().getSharedPreferences().getBoolean("CHK_HAS_DATA", hasData);
        return hasData;
    }

    private static void setHasData(boolean has) {
        hasData = has;
        AdpPushClient.get().getSharedPreferences().edit().putBoolean("CHK_HAS_DATA", hasData).apply();
    }


    /**
     * Appends one event marked untaken, so the next takeDirtyData returns it. Returns false for
     * null or when the JSON or encryption steps throw. If the stored array cannot be parsed,
     * readPayloads gives null and a new array replaces the old contents.
     */
    static boolean storeData(JSONObject json) {
        if (null == json) {
            return false;
        }
        try {
            JSONArray jsonArray = readPayloads();
            if (jsonArray == null)
                jsonArray = new JSONArray();
            json.put("dirty", false);
            jsonArray.put(json);
            AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(jsonArray.toString())).apply();
            setHasData(true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when nothing is stored or when the decrypted text is not a JSON array.
     */
    private static JSONArray readPayloads() {
        String enc = AdpPushClient.get().getSharedPreferences().getString("CHK_EVENT_PAYLOADS", null);
        if (enc != null) {
            String jsonString = AdpPushClient.get().decrypt(enc);
            try {
                return new JSONArray(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    static void markAllClean() {
        JSONArray allData = readPayloads();
        if (allData == null) return;
        for (int i = 0; i < allData.length(); i++) {
            try {
                JSONObject payload = allData.getJSONObject(i);
                payload.put("dirty", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(allData.toString())).apply();
    }

    /**
     * Example: entries A(false), B(true) and C(no flag) give copies of A and C with the flag
     * removed, and all three are saved as true. Entries taken by an earlier call are skipped until
     * markAllClean or clearSentData runs. The method returns null when nothing is stored and an
     * empty array when every entry is already taken.
     */
    static JSONArray takeDirtyData() {
        JSONArray allData = readPayloads();
        JSONArray dirtyData = new JSONArray();
        JSONObject payload;
        if (allData == null) return null;
        for (int i = 0; i < allData.length(); i++) {
            try {
                payload = allData.getJSONObject(i);
                if (!payload.has("dirty") || !payload.getBoolean("dirty")) {
                    JSONObject copy = new JSONObject(payload.toString());
                    copy.remove("dirty");
                    dirtyData.put(copy);
                }
                payload.put("dirty", true);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(allData.toString())).apply();
        return dirtyData;
    }

    /**
     * Keeps only the entries not yet taken. When none remain, it deletes the array and clears
     * CHK_HAS_DATA, so hasData turns false.
     */
    static void clearSentData() {
        JSONArray remainingData = getNotSentData();
        if (null != remainingData && remainingData.length() != 0) {
            AdpPushClient.get().getSharedPreferences().edit().putString("CHK_EVENT_PAYLOADS", AdpPushClient.get().encrypt(remainingData.toString())).apply();
        } else {
            setHasData(false);
            AdpPushClient.get().getSharedPreferences().edit().remove("CHK_EVENT_PAYLOADS").apply();
        }
    }

    private static JSONArray getNotSentData() {
        JSONArray allData = readPayloads();
        JSONArray notSentData = new JSONArray();
        if (allData == null) return null;
        for (int i = 0; i < allData.length(); i++) {
            try {
                JSONObject payload = allData.getJSONObject(i);
                if (!payload.has("dirty") || !payload.getBoolean("dirty")) {
                    notSentData.put(payload);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return notSentData;
    }

    static void addPendingId(String id) {
        pendingIds.add(id);
    }

    /**
     * Returns true only while the id is still pending, so a repeated delivery for the same id is
     * reported once.
     */
    static boolean removePendingId(String id) {
        if (pendingIds.contains(id)) {
            pendingIds.remove(id);
            return true;
        }
        return false;
    }
}
