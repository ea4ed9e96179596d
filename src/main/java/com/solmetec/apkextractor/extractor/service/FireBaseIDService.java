/*
 * Receives Firebase Instance ID token-refresh callbacks, reads the current token from
 * FirebaseInstanceId and passes it to a private hook, logging only that a refresh happened and
 * never the token itself.
 */
package com.solmetec.apkextractor.extractor.service;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FireBaseIDService extends FirebaseInstanceIdService {
    private static final String TAG = FireBaseIDService.class.getSimpleName();

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token received");

        sendRegistrationToServer(refreshedToken);

    }

    private void sendRegistrationToServer(String token) {
        // Does nothing with the token.
    }
}
