/*
 * Statuses that PushEventHandler uses to decide whether stored events are sent, kept, reset or
 * dropped.
 */
package com.lorredex.push;

enum EventStatus {
    UpdatingInstallation,
    GotDeepLink,
    NotConnectedToPushTrackEvent,
    PublishDelivered,
    DismissedNotification,
    ClickedNotification,
    InstallationSuccessfullySent,
    NeedToSendWithFallbackRequest,
    FailInstallationReq,
    FailEventFallbackReq
}
