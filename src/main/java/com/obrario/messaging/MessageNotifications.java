/*
 * Polls a chat server over HTTPS for new private messages and posts one Android notification per
 * sender, keeping at most one listener alive at a time. start records whether an activity is in
 * the foreground, then replaces the current listener unless the token and owner are unchanged. The
 * listener's worker thread long-polls with a persisted id cursor, backs off on failures and skips
 * messages from the conversation the user is viewing. stop, viewing and the worker's per-message
 * check share the class lock, so a batch can never post after stop has cleared notifications.
 * takePeer reads which conversation a tapped notification asked to open.
 */
package com.obrario.messaging;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MessageNotifications {
    private static final String CHANNEL = "private_messages";
    private static final String EXTRA = "obrario.conversation";
    /**
     * The single live listener, read and replaced only while holding the class lock.
     */
    private static MessageNotifications current;
    private static volatile boolean foreground;
    private static boolean watchingActivity;
    /**
     * -1 means no conversation is on screen; any sender id equal to this is suppressed while the
     * app is in the foreground.
     */
    private static volatile int visiblePeer = -1;

    private final Context app;
    private final String endpoint;
    private final String pem;
    private final String token;
    private final int owner;
    private final NotificationManager manager;
    private final SharedPreferences cursors;
    private final Thread worker;
    private volatile boolean stopped;
    /**
     * Set by the worker for each poll so stop can abort a blocked read from another thread.
     */
    private volatile HttpsURLConnection connection;

    private MessageNotifications(Activity activity, String endpoint, String pem, String token, int owner) {
        app = activity.getApplicationContext();
        this.endpoint = endpoint;
        this.pem = pem;
        this.token = token;
        this.owner = owner;
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        cursors = app.getSharedPreferences("message_cursors", Context.MODE_PRIVATE);
        // Channels exist only from API 26; older releases take sound and priority from the builder
        // in post instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(
                    CHANNEL, "\u597d\u53cb\u6d88\u606f", NotificationManager.IMPORTANCE_HIGH));
        }
        worker = new Thread(this::listen, "ObrarioMessages");
        worker.setDaemon(true);
    }

    public static synchronized void start(Activity activity, String endpoint, String pem, String token, int owner) {
        // Lifecycle callbacks are registered once per process; later calls reuse them and only
        // swap the listener.
        if (!watchingActivity) {
            // Seeds the flag for the calling activity, which may already be resumed before the
            // callbacks see it.
            foreground = activity.hasWindowFocus();
            activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityResumed(Activity resumed) {
                    foreground = true;
                }

                @Override
                public void onActivityPaused(Activity paused) {
                    foreground = false;
                }

                @Override
                public void onActivityCreated(Activity created, Bundle state) {
                }

                @Override
                public void onActivityStarted(Activity started) {
                }

                @Override
                public void onActivityStopped(Activity stopped) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity saving, Bundle state) {
                }

                @Override
                public void onActivityDestroyed(Activity destroyed) {
                }
            });
            watchingActivity = true;
        }
        // The same token and owner keep the running listener even if endpoint or pem differ, so
        // repeated calls do not reset polling.
        if (current != null && current.token.equals(token) && current.owner == owner) return;
        stop();
        current = new MessageNotifications(activity, endpoint, pem, token, owner);
        current.worker.start();
    }

    public static synchronized void stop() {
        if (current == null) return;
        current.stopped = true;
        // Interrupting wakes the worker from its backoff sleep so it sees stopped and exits.
        current.worker.interrupt();
        current.manager.cancelAll();
        HttpsURLConnection active = current.connection;
        // Disconnecting runs on its own thread so a caller such as the UI thread does not wait
        // while the socket closes.
        if (active != null) new Thread(active::disconnect, "ObrarioClose").start();
        current = null;
    }

    /**
     * Conversation ids of zero or below only update the visible peer; a positive id also removes
     * that sender's notification.
     */
    public static synchronized void viewing(int conversation) {
        visiblePeer = conversation;
        if (current != null && conversation > 0) {
            current.manager.cancel("chat-" + current.owner, conversation);
        }
    }

    /**
     * Returns -1 unless the intent carries the same owner, so a notification for another account
     * opens no conversation.
     */
    public static int takePeer(Activity activity, int owner) {
        Intent intent = activity.getIntent();
        if (intent == null || intent.getIntExtra("obrario.owner", -1) != owner) return -1;
        int conversation = intent.getIntExtra(EXTRA, -1);
        // Removing only the conversation extra makes a second call on the same intent return -1,
        // which stops a reopened activity from navigating twice.
        intent.removeExtra(EXTRA);
        return conversation;
    }

    public static boolean allowed(Activity activity) {
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (!manager.areNotificationsEnabled()) return false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // A channel not yet created counts as allowed, because the listener creates it later with
        // high importance.
        return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    public static void openSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        // From API 26 the notification settings page replaces the general app details page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
        }
        activity.startActivity(intent);
    }

    private synchronized void listen() {
        // Endpoint and owner form the key, so endpoint "E" with owner 7 uses "E#7" and each server
        // and account resumes from its own last id.
        String cursorKey = endpoint + "#" + owner;
        long cursor = cursors.getLong(cursorKey, 0);
        try {
            KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
            trust.load(null, null);
            // Trust is limited to the one supplied PEM certificate; a server chain that does not
            // lead to it fails the handshake.
            trust.setCertificateEntry("platform", CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trust);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, factory.getTrustManagers(), null);
            // Backoff after consecutive failures sleeps 1, 2, 4, 8, 16 seconds, then 30 seconds
            // from then on, because min(32, 30) caps it; any successful poll resets it to 1.
            int failures = 1;
            while (!stopped) {
                try {
                    HttpsURLConnection active = (HttpsURLConnection) new URL(
                            endpoint + "/api/message-events?after=" + cursor).openConnection();
                    connection = active;
                    active.setSSLSocketFactory(context.getSocketFactory());
                    active.setInstanceFollowRedirects(false);
                    active.setConnectTimeout(10_000);
                    // The read timeout is longer than a typical long-poll hold, so an idle server
                    // response arrives before the timeout fires.
                    active.setReadTimeout(35_000);
                    active.setRequestProperty("Authorization", "Bearer " + token);
                    int status = active.getResponseCode();
                    // A rejected token ends the worker for good; the finally block still closes
                    // the connection.
                    if (status == HttpURLConnection.HTTP_UNAUTHORIZED) return;
                    if (status != HttpURLConnection.HTTP_OK) throw new IOException("unavailable");
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (InputStream input = active.getInputStream()) {
                        byte[] data = new byte[4096];
                        int read;
                        // The whole body is read, as a cut-off JSON array could never be parsed
                        // and the same cursor would be polled again forever.
                        while ((read = input.read(data)) != -1) {
                            bytes.write(data, 0, read);
                        }
                    }
                    JSONArray messages = new JSONArray(bytes.toString("UTF-8"));
                    for (int index = 0; index < messages.length(); index++) {
                        JSONObject message = messages.getJSONObject(index);
                        synchronized (MessageNotifications.class) {
                            // Checked under the class lock so a listener that was stopped or
                            // replaced mid-batch posts nothing after stop cleared the
                            // notifications.
                            if (stopped || current != this) return;
                            if (!foreground || message.getInt("sender") != visiblePeer) post(message);
                            // The cursor moves past every message, including suppressed ones, so
                            // they are not fetched again.
                            cursor = message.getLong("id");
                        }
                    }
                    // The cursor is saved once per non-empty batch, not per message.
                    if (messages.length() > 0) cursors.edit().putLong(cursorKey, cursor).apply();
                    failures = 1;
                } catch (Exception ex) {
                    if (stopped) return;
                    Thread.sleep(failures * 1000L);
                    failures = Math.min(failures * 2, 30);
                } finally {
                    // Clearing the field tells stop there is no longer a connection to abort.
                    if (connection != null) connection.disconnect();
                    connection = null;
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        } catch (Exception ex) {
            Log.w("ObrarioMessages", "Cannot initialize secure message delivery", ex);
        }
    }

    /**
     * Tag "chat-" plus owner and id equal to the sender mean each sender has one notification per
     * account, and a newer message replaces the older one.
     */
    private void post(JSONObject message) throws Exception {
        int conversation = message.getInt("sender");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Without a launchable activity nothing is posted, yet the caller still advances the
        // cursor past this message.
        if (launch == null) return;
        launch.putExtra(EXTRA, conversation);
        launch.putExtra("obrario.owner", owner);
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The sender id as request code keeps one PendingIntent per conversation, and
        // FLAG_UPDATE_CURRENT refreshes its extras on each message.
        PendingIntent pending = PendingIntent.getActivity(
                app, conversation, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, CHANNEL)
                : new Notification.Builder(app);
        builder.setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(message.getString("nickname"))
                .setContentText(message.getString("body"))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setCategory(Notification.CATEGORY_MESSAGE)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPriority(Notification.PRIORITY_HIGH)
                .setGroup("obrario.chat")
                .setShowWhen(true);
        // Pre-channel releases need explicit sound, vibration and lights defaults for a
        // high-priority alert.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }
        manager.notify("chat-" + owner, conversation, builder.build());
    }
}
