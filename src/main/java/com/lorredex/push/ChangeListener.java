/*
 * Callback interface that receives a context and intent when a watched change occurs.
 */
package com.lorredex.push;

import android.content.Context;
import android.content.Intent;

public interface ChangeListener {

    void onChange(Context context, Intent intent);
}
