/*
 * The app's start. Sign-in and the conversation screens lie outside this project, so what they
 * would hand over arrives as intent extras: a token starts message notifications for its owner, a
 * tapped notification opens its conversation once, and an update path goes to the installer.
 */
package com.obrario;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obrario.messaging.MessageNotifications;
import com.obrario.platformupdate.PlatformInstaller;

public final class MainActivity extends Activity {
    /** The owner of the last start, so a notification for another account opens nothing. */
    private int owner = -1;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        handle(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        if (intent.hasExtra("obrario.token")) {
            owner = intent.getIntExtra("obrario.owner", -1);
            MessageNotifications.start(this, intent.getStringExtra("obrario.endpoint"),
                    intent.getStringExtra("obrario.pem"), intent.getStringExtra("obrario.token"), owner);
            if (!MessageNotifications.allowed(this)) MessageNotifications.openSettings(this);
        }
        MessageNotifications.viewing(MessageNotifications.takePeer(this, owner));
        String update = intent.getStringExtra("obrario.update");
        if (update != null) PlatformInstaller.open(this, update);
    }
}
