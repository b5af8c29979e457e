/*
 * Wraps a single Intent that is set at construction and exposed only through getIntent.
 */
package com.lorredex.push;

import android.content.Intent;

public final class IntentHolder {

    private Intent intent;

    public IntentHolder(Intent i) {
        this.intent = i;
    }

    public final Intent getIntent() {
        return intent;
    }
}
