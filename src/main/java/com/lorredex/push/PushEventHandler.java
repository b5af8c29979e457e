/*
 * Decides when stored events go out and by which route, reacting to connection, app-state, event
 * and status messages from the default EventBus. Each message reaches the onEvent overload that
 * matches its type, and all overloads share the flags kept in the single instance. Events are
 * first saved through EventStorage. They are then either published over the live connection under
 * a random pending id, or sent by an HTTP request through sendEventData, whose result comes back
 * as an EventStatus. Success drops the taken events, and failure marks them to be taken again.
 */
package com.lorredex.push;

import json.JsonConverter;

import de.greenrobot.event.EventBus;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PushEventHandler {
    /**
     * Created lazily and registered on the bus once, inside getInstance.
     */
    private static PushEventHandler instance;
    private String tag;
    /**
     * Shared routing state: connected and connecting mirror the last ConnectionStatus. timedOut
     * lasts until the next CONNECTED. registering makes the next CONNECTED skip publishing.
     */
    private boolean launched, foreground, background, timedOut, connected, connecting, registering;
    private EventBus eventBus;

    PushEventHandler() {
        launched = false;
        connected = false;
        connecting = false;
        foreground = false;
        background = false;
        timedOut = false;
        registering = false;
        tag = EventStatus.class.getName();
        eventBus = EventBus.getDefault();
    }

    public static PushEventHandler getInstance() {
        if (null == instance) {
            instance = new PushEventHandler();
            instance.eventBus.register(instance);
        }
        return instance;
    }

    public final void onEvent(ConnectionStatus status) {
        // Both connection flags are cleared first, so DISCONNECTED and NOT_INITIALIZED simply
        // leave the handler unconnected.
        connected = false;
        connecting = false;
        if (status == ConnectionStatus.CONNECTED) {
            connected = true;
            timedOut = false;
            // A CONNECTED that arrives while registering only clears that flag, and stored events
            // wait for a later trigger.
            if (!registering && EventStorage.hasData()) {
                publishPendingEvents();
            }
            registering = false;
            return;
        }
        if (status == ConnectionStatus.CONNECTING) {
            connecting = true;
            return;
        }
        // After a socket timeout, stored events go over HTTP, and later events also take that
        // route until a CONNECTED resets timedOut.
        if (status == ConnectionStatus.SOCKET_TIMEOUT) {
            timedOut = true;
            connected = false;
            if (EventStorage.hasData()) {
                sendStoredEvents();
            }
        }
    }

    public final void onEvent(AppState state) {
        if (state == AppState.LAUNCH) {
            launched = true;
            background = false;
            return;
        }
        if (state == AppState.FOREGROUND) {
            // Publishing here needs both a preceding LAUNCH and foreground already set by an
            // earlier FOREGROUND or BACKGROUND. So the first FOREGROUND after start only sets the
            // flags.
            if (launched && foreground) {
                launched = false;
                if (!timedOut) {
                    publishPendingEvents();
                }
            }
            background = false;
            foreground = true;
            return;
        }
        if (state == AppState.BACKGROUND) {
            launched = false;
            // BACKGROUND also sets foreground, so a later LAUNCH followed by FOREGROUND publishes.
            foreground = true;
            background = true;
            return;
        }
        if (state == AppState.INITIALIZED) {
            // Resets every entry to untaken, so entries left marked as taken are offered again.
            if (EventStorage.hasData()) EventStorage.markAllClean();
        } else if (state == AppState.REGISTERING) {
            if (EventStorage.hasData()) registering = true;
        } else if (state == AppState.REGISTERED) {
            if (EventStorage.hasData()) {
                registering = false;
                EventStorage.clearSentData();
            }
        }
    }

    public final void onEvent(CommunicateEvent communicateEvent) {
        if (null != communicateEvent.data) {
            String pId = communicateEvent.data.optString("id");
            // A delivery acknowledgement for a pending publish drops the taken events, and the
            // acknowledgement itself is never stored.
            if (communicateEvent.status == EventStatus.PublishDelivered) {
                if (null != pId && EventStorage.removePendingId(pId))
                    EventStorage.clearSentData();
                return;
            }
            // For this status the pending id comes from the nested data object; the whole payload
            // is still stored as usual.
            if (communicateEvent.status == EventStatus.NotConnectedToPushTrackEvent) {
                try {
                    JSONObject jsonObject = communicateEvent.data.getJSONObject("data");
                    pId = jsonObject.optString("id");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (null != pId) EventStorage.addPendingId(pId);
            }
            EventStorage.storeData(communicateEvent.data);
        }
        // From here the method picks a route: HTTP when a notification is dismissed in the
        // background; nothing for a deep link before any foreground or background state; a publish
        // when connected; waiting while connecting without a timeout; and HTTP otherwise.
        if (communicateEvent.status == EventStatus.DismissedNotification && background) {
            sendStoredEvents();
            return;
        }
        if (communicateEvent.status == EventStatus.GotDeepLink) {
            if (!background && !foreground) {
                return;
            }
        }
        if (connected) {
            publishPendingEvents();
        } else {
            if (connecting && !timedOut) {
                return;
            }
            sendStoredEvents();
        }
    }

    public final void onEvent(EventStatus status) {
        // A failed installation request leaves stored events untouched.
        if (status == EventStatus.FailInstallationReq) return;
        // When the HTTP send fails, taken events are reset so the next attempt takes them again.
        if (status == EventStatus.FailEventFallbackReq) {
            if (EventStorage.hasData()) EventStorage.markAllClean();
            return;
        }
        // This status comes from the success callback in sendStoredEvents and drops the events
        // that send took.
        if (status == EventStatus.InstallationSuccessfullySent) {
            if (EventStorage.hasData()) EventStorage.clearSentData();
            return;
        }
        if (status == EventStatus.UpdatingInstallation) {
            if (EventStorage.hasData()) registering = true;
            return;
        }
        // Any other status retries the stored events over HTTP.
        if (EventStorage.hasData()) sendStoredEvents();
    }

    /**
     * Takes all untaken events, records a new random id as pending and publishes them. The
     * PublishDelivered carrying that id later drops them from storage.
     */
    private void publishPendingEvents() {
        if (EventStorage.hasData()) {
            JSONArray eventData = getReadyToSendEventData();
            // Nothing is published while every stored event is taken by another request.
            if (eventData == null) return;
            String id = UUID.randomUUID().toString();
            EventStorage.addPendingId(id);
            AdpPushClient.get().publishClientEvents(id, eventData);
        }
    }

    /**
     * Builds an HTTP body from the creation time, user id, installation id, device type and
     * untaken events, plus a sessionId when one can be computed. Nothing is sent without an
     * installation id. When no untaken events remain, the taken ones are dropped instead.
     */
    private void sendStoredEvents() {
        boolean nonSentData = EventStorage.hasData();
        if (null == AdpPushClient.get().getInstallationId()) return;
        if (nonSentData) {
            Map<String, Object> params = new HashMap<>();
            long timeCreatedMillis = System.currentTimeMillis();
            String clientId = AdpPushClient.get().getUserId();
            String installationId = AdpPushClient.get().getInstallationId();
            params.put("createdAt", timeCreatedMillis);
            params.put("userId", clientId);
            params.put("installationId", installationId);
            params.put("deviceType", "android");
            JSONArray eventData = getReadyToSendEventData();
            if (eventData == null) {
                EventStorage.clearSentData();
                return;
            }
            params.put("eventData", eventData);
            try {
                String json = JsonConverter.toJson(params);
                // Each backslash escape counts as one character: the regex replaces a backslash
                // and the character after it with "/". For example, the four characters a\"b
                // measure three.
                Integer length = json.replaceAll("(\\\\.)", "/").length();
                String deviceType = params.get("deviceType").toString();
                // The length goes to getManufacturerId along with the other fields. A null result,
                // or an exception that is caught and printed, leaves the body without a sessionId.
                String sessionId = AdpPushClient.get().getManufacturerId(clientId, installationId, deviceType, timeCreatedMillis, length);
                if (null != sessionId) params.put("sessionId", sessionId);
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The result comes back through onEvent(EventStatus), which drops or resets the taken
            // events.
            AdpPushClient.get().sendEventData(params, new Callback() {
                @Override
                public final void onSuccess(Object object) {
                    PushEventHandler.this.onEvent(EventStatus.InstallationSuccessfullySent);
                }

                @Override
                public final void onFailure(Throwable e) {
                    PushEventHandler.this.onEvent(EventStatus.FailEventFallbackReq);
                }
            });
        }
    }

    /**
     * Returns null when the stored-data flag is off or every entry is already taken. Otherwise the
     * returned events are marked as taken as a side effect.
     */
    public final JSONArray getReadyToSendEventData() {
        JSONArray jsonArray = null;
        if (EventStorage.hasData()) {
            jsonArray = EventStorage.takeDirtyData();
            if (jsonArray == null || jsonArray.length() == 0) {
                return null;
            }
        }
        return jsonArray;
    }

    /**
     * Returns true, removing the id, when the message id was a pending publish. Unparsable
     * messages and unknown ids return false.
     */
    public final boolean ignoreRetryPublishEvent(String msg) {
        try {
            JSONObject mJsonObject = new JSONObject(msg);
            String id = mJsonObject.optString("id");
            return EventStorage.removePendingId(id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }
}
