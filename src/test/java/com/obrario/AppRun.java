/*
 * The run, with Robolectric as the device: launches MainActivity with what sign-in would hand over,
 * taken from system properties, prints each notification as it is posted, taps the newest one and
 * prints those left, then the installer intent that was started. Left out of the default test run
 * by its name; the README gives the command.
 */
package com.obrario;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent start = new Intent(app, MainActivity.class)
                .putExtra("obrario.endpoint", System.getProperty("endpoint"))
                .putExtra("obrario.pem", new String(Files.readAllBytes(Paths.get(System.getProperty("pem"))),
                        StandardCharsets.US_ASCII))
                .putExtra("obrario.token", System.getProperty("token"))
                .putExtra("obrario.owner", Integer.getInteger("owner", 1));
        String update = System.getProperty("update");
        if (update != null) {
            File copy = new File(app.getFilesDir(), new File(update).getName());
            Files.copy(Paths.get(update), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
            start.putExtra("obrario.update", copy.getPath());
        }
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, start).setup();
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Set<String> printed = new HashSet<>();
        StatusBarNotification newest = null;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("wait", 20);
        while (System.currentTimeMillis() < end) {
            for (StatusBarNotification one : manager.getActiveNotifications()) {
                String line = describe(one);
                if (printed.add(line)) {
                    System.out.println("posted " + line);
                    newest = one;
                }
            }
            Thread.sleep(100);
        }
        if (newest != null) {
            System.out.println("tapped " + describe(newest));
            controller.newIntent(shadowOf(newest.getNotification().contentIntent).getSavedIntent());
        }
        for (StatusBarNotification one : manager.getActiveNotifications()) {
            System.out.println("left " + describe(one));
        }
        Intent installer = shadowOf(controller.get()).getNextStartedActivity();
        System.out.println("installer " + (installer == null ? "none" : installer.getAction() + " "
                + installer.getData() + " " + installer.getType() + " flags=0x" + Integer.toHexString(installer.getFlags())));
    }

    private static String describe(StatusBarNotification one) {
        Bundle extras = one.getNotification().extras;
        return one.getTag() + " #" + one.getId() + " " + extras.getString(Notification.EXTRA_TITLE) + ": "
                + extras.getString(Notification.EXTRA_TEXT);
    }
}
