package com.obrario;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import com.obrario.messaging.MessageNotifications;
import com.obrario.platformupdate.PlatformInstaller;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final HeldCertificate CERT = localhost();
    private final MockWebServer server = new MockWebServer();
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);
    private String endpoint;

    @Before
    public void serve() throws Exception {
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(CERT).build().sslSocketFactory(), false);
        server.start();
        endpoint = "https://localhost:" + server.getPort();
    }

    /** The listener and the activity watch are process-wide; each test starts as a new process. */
    @After
    public void reset() throws Exception {
        MessageNotifications.stop();
        MessageNotifications.viewing(-1);
        Field watching = MessageNotifications.class.getDeclaredField("watchingActivity");
        watching.setAccessible(true);
        watching.set(null, false);
        server.shutdown();
    }

    private static HeldCertificate localhost() {
        return new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
    }

    private ActivityController<MainActivity> launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    private Intent login(String token, int owner, String pem) {
        return new Intent(app, MainActivity.class).putExtra("obrario.endpoint", endpoint)
                .putExtra("obrario.pem", pem).putExtra("obrario.token", token).putExtra("obrario.owner", owner);
    }

    private Intent login(String token, int owner) {
        return login(token, owner, CERT.certificatePem());
    }

    /** Answers the next poll with one message from each sender, ids counted from 1. */
    private void reply(int... senders) {
        StringBuilder body = new StringBuilder("[");
        for (int index = 0; index < senders.length; index++) {
            body.append(index == 0 ? "" : ",").append("{\"id\":").append(index + 1).append(",\"sender\":")
                    .append(senders[index]).append(",\"nickname\":\"n").append(senders[index])
                    .append("\",\"body\":\"b").append(index + 1).append("\"}");
        }
        server.enqueue(new MockResponse().setBody(body.append("]").toString()));
    }

    /** The listener polls again only after it has handled the previous answer. */
    private RecordedRequest poll() throws InterruptedException {
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertNotNull(request);
        return request;
    }

    private Notification shown(int sender) {
        for (StatusBarNotification one : manager.getActiveNotifications()) {
            if (one.getId() == sender) return one.getNotification();
        }
        return null;
    }

    @Test
    public void updateReachesInstallerAsContentUri() throws Exception {
        File apk = new File(app.getFilesDir(), "platform-update.apk");
        Files.write(apk.toPath(), new byte[] {1});
        Activity activity = launch(new Intent().putExtra("obrario.update", apk.getPath())).get();
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("content://com.obrario.fileprovider/files/platform-update.apk", installer.getDataString());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void installerRejectsAnyOtherFile() throws Exception {
        Activity activity = launch(new Intent()).get();
        File files = app.getFilesDir();
        Files.write(new File(files, "other.apk").toPath(), new byte[] {1});
        new File(files + "-old").mkdir();
        Files.write(new File(files + "-old", "platform-update.apk").toPath(), new byte[] {1});
        new File(files, "dir/platform-update.apk").mkdirs();
        for (String path : new String[] {files + "/other.apk", files + "/../files-old/platform-update.apk",
                files + "/dir/platform-update.apk", files + "/platform-update.apk"}) {
            assertFalse(path, PlatformInstaller.open(activity, path));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void batchPostsOneNotificationPerSender() throws Exception {
        reply(3, 4, 3);
        launch(login("t", 7));
        poll();
        poll();
        StatusBarNotification[] shown = manager.getActiveNotifications();
        assertEquals(2, shown.length);
        for (StatusBarNotification one : shown) {
            assertEquals("chat-7", one.getTag());
            assertEquals("n" + one.getId(), one.getNotification().extras.getString(Notification.EXTRA_TITLE));
        }
        assertEquals("b3", shown(3).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void anotherTokenEndsTheListenerAndItsNotifications() throws Exception {
        reply(3);
        ActivityController<MainActivity> controller = launch(login("t", 7));
        poll();
        poll();
        controller.newIntent(login("t", 7));
        assertNotNull(shown(3));
        controller.newIntent(login("u", 7));
        assertEquals(0, manager.getActiveNotifications().length);
        assertEquals("Bearer u", poll().getHeader("Authorization"));
    }

    @Test
    public void viewedSenderIsClearedAndNotPosted() throws Exception {
        reply(3);
        launch(login("t", 7));
        poll();
        poll();
        MessageNotifications.viewing(3);
        assertNull(shown(3));
        reply(3, 4);
        poll();
        assertNull(shown(3));
        assertNotNull(shown(4));
    }

    @Test
    public void tappedNotificationOpensItsConversationOnce() throws Exception {
        reply(3, 4);
        ActivityController<MainActivity> controller = launch(login("t", 7));
        poll();
        poll();
        Intent tapped = shadowOf(shown(3).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
        controller.newIntent(tapped);
        assertNull(shown(3));
        assertNotNull(shown(4));
        assertEquals(-1, MessageNotifications.takePeer(controller.get(), 7));
        controller.get().setIntent(tapped.putExtra("obrario.owner", 8).putExtra("obrario.conversation", 4));
        assertEquals(-1, MessageNotifications.takePeer(controller.get(), 7));
    }

    @Test
    public void disabledNotificationsOpenTheirSettings() {
        ActivityController<MainActivity> controller = launch(login("t", 7));
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        shadowOf(manager).setNotificationsEnabled(false);
        controller.newIntent(login("t", 7));
        Intent settings = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("com.obrario", settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        shadowOf(manager).setNotificationsEnabled(true);
        manager.createNotificationChannel(
                new NotificationChannel("private_messages", "off", NotificationManager.IMPORTANCE_NONE));
        assertFalse(MessageNotifications.allowed(controller.get()));
    }

    @Test
    public void pollCarriesTokenAndResumesFromSavedCursor() throws Exception {
        reply(3, 3);
        ActivityController<MainActivity> controller = launch(login("t", 7));
        RecordedRequest first = poll();
        assertEquals("/api/message-events?after=0", first.getPath());
        assertEquals("Bearer t", first.getHeader("Authorization"));
        poll();
        assertEquals(2, app.getSharedPreferences("message_cursors", 0).getLong(endpoint + "#7", 0));
        MessageNotifications.stop();
        controller.newIntent(login("t", 7));
        assertEquals("/api/message-events?after=2", poll().getPath());
    }

    @Test
    public void batchOver128KiBIsReadWholeAndAdvancesTheCursor() throws Exception {
        int[] senders = new int[3000];
        Arrays.fill(senders, 3);
        reply(senders);
        launch(login("t", 7));
        poll();
        assertEquals("/api/message-events?after=3000", poll().getPath());
        assertEquals("b3000", shown(3).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void unauthorizedEndsTheListener() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        launch(login("t", 7));
        poll();
        assertNull(server.takeRequest(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void failuresAreRetriedAfterGrowingBackoff() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503));
        server.enqueue(new MockResponse().setResponseCode(503));
        reply(3);
        launch(login("t", 7));
        poll();
        long start = System.nanoTime();
        poll();
        long first = System.nanoTime() - start;
        poll();
        long second = System.nanoTime() - start - first;
        assertTrue(first >= 900_000_000L && second >= 1_900_000_000L);
        poll();
        assertNotNull(shown(3));
    }

    @Test
    public void serverWithAnotherCertificateIsRefused() throws Exception {
        reply(3);
        launch(login("t", 7, localhost().certificatePem()));
        assertNull(server.takeRequest(1500, TimeUnit.MILLISECONDS));
    }
}
