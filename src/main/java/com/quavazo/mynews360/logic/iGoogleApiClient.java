/*
 * Single callback receiving an Android Context and a Bundle hint.
 */
package com.quavazo.mynews360.logic;

import android.content.Context;
import android.os.Bundle;

public interface iGoogleApiClient
{
    void onConnected(final Context context, final Bundle connectionHint);
}
