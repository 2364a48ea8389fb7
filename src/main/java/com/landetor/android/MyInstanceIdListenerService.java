package com.landetor.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

/*
 * Called when a new token is generated. The token is sent to the server
 * only once a user identity has been set.
 */

public class MyInstanceIdListenerService extends FirebaseInstanceIdService {
    DataEncryptionCrypto mEncrypter;

    public MyInstanceIdListenerService() {
        mEncrypter = new DataEncryptionCrypto();
    }



    @Override
    public void onTokenRefresh() {
        Functions obj = new Functions(this);
        SharedPreferences settings = getSharedPreferences("SECURE_SMS", Context.MODE_PRIVATE);
        // Fetch updated Instance ID token and notify our app's server of any changes
       final String token = FirebaseInstanceId.getInstance().getToken();
        if(settings.getString("IDENTITY", null) != null){
            // we already have a user on the system
            obj.sendRegistrationToServer(token);
            FirebaseMessaging.getInstance().subscribeToTopic("global");
        }
    }
}
