/*
 * Tests the screen's context-menu actions that set a track as the ringtone, notification sound or
 * alarm through SetRingtoneService. It checks the copied file, the recorded media insert, the
 * Settings.System default and the result broadcast. It also covers the storage permission, the
 * write-settings screen, refusals shown as toasts, and sharing. setUp builds the screen with
 * storage granted, clears the services it started, then records RINGTONE_SET and ERROR broadcasts.
 * A test picks a menu item, takes the service intent the screen started and runs it with run.
 */
package com.telrefen.burung.tekukurderkuku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {

    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    private final Application app = RuntimeEnvironment.getApplication();
    private List<Intent> broadcasts;
    private Audio211870 activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.bindServices();
        // Robolectric's FakeMediaProvider refuses _data rows as scoped storage does; this app
        // (target 28) takes the legacy path, so inserts go to ShadowContentResolver's record.
        ShadowContentResolver.registerProviderInternal("media", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Granted here so menu picks go straight to the service. refusedOrUnsuitableSetsNothing
        // revokes it to reach the request path.
        shadowOf(app).grantPermissions(STORAGE);
        activity = Robolectric.buildActivity(Audio211870.class).setup().get();
        // Services started while the screen was set up are dropped, so getNextStartedService
        // returns only what a menu pick started.
        shadowOf(app).clearStartedServices();
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered after Host.reset, so the receiver sits on the fresh manager, and indexes in
        // this list count from this test's first broadcast.
        broadcasts = Host.collect(filter);
    }

    /** The host's answer to Settings.System.canWrite, which Robolectric takes from app ops. */
    private void setCanWrite(boolean allowed) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The tests use the group to pick the action (1 ringtone, 2 notification, 3 alarm, 4 share)
     * and the item id to pick the row.
     */
    private void select(int group, int index) {
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private static void clickOk() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the service as Android would run the started intent; destroying it ends its thread. */
    private static void run(Intent intent) {
        ServiceController<SetRingtoneService> service = Robolectric.buildService(SetRingtoneService.class, intent).create();
        // onHandleIntent is called on the test thread, so all the work is done before run returns.
        // The idle that follows delivers the broadcasts it sent.
        service.get().onHandleIntent(intent);
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void runService(AudioItem item, int type) {
        run(new Intent(app, SetRingtoneService.class).putExtra(SetRingtoneService.AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.AUDIO_FOLDER, "Audio211870").putExtra(SetRingtoneService.RINGTONE_TYPE, type));
    }

    private String defaultSound(String setting) {
        return Settings.System.getString(app.getContentResolver(), setting);
    }

    @Test
    public void setsBundledTrackAsEachSoundType() {
        // The three arrays are parallel by sound type, and type i is picked with group i + 1.
        String[] settings = { Settings.System.RINGTONE, Settings.System.NOTIFICATION_SOUND, Settings.System.ALARM_ALERT };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { "is_ringtone", "is_notification", "is_alarm" };
        for (int i = 0; i < 3; i++) {
            select(i + 1, 0);
            run(shadowOf(app).getNextStartedService());
            File copy = new File(Environment.getExternalStoragePublicDirectory(dirs[i]), "tekukur_call.wav");
            assertTrue(copy.length() > 0);
            // Each iteration adds one insert, so statement i belongs to this type.
            ShadowContentResolver.InsertStatement insert = shadowOf(app.getContentResolver()).getInsertStatements().get(i);
            assertEquals(copy.getAbsolutePath(), insert.getContentValues().getAsString("_data"));
            assertEquals("audio/x-wav", insert.getContentValues().getAsString("mime_type"));
            assertTrue(insert.getContentValues().getAsBoolean(flags[i]));
            // The setting must begin with the URI of the row just inserted.
            assertTrue(defaultSound(settings[i]).startsWith(insert.getUri().toString()));
            assertEquals(SetRingtoneService.RINGTONE_SET, broadcasts.get(i).getAction());
        }
    }

    @Test
    public void writeSettingsGoesThroughSystemScreen() {
        // With writing refused, the pick shows a dialog, and OK opens the system screen with
        // request code 50. Returning once writing is allowed resumes the pending notification set.
        setCanWrite(false);
        select(2, 0);
        clickOk();
        ShadowActivity.IntentForResult screen = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, screen.intent.getAction());
        assertEquals(50, screen.requestCode);
        setCanWrite(true);
        // The resume follows canWrite, not the result code, which is 0 here.
        shadowOf(activity).receiveResult(screen.intent, 0, null);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION,
                shadowOf(app).getNextStartedService().getIntExtra(SetRingtoneService.RINGTONE_TYPE, -1));

        // Refused on the screen, or the dialog cancelled: a later return resumes nothing.
        setCanWrite(false);
        select(3, 0);
        clickOk();
        // A return while writing is still refused drops the pending set, so the later return with
        // writing allowed starts nothing. Cancelling the dialog leaves nothing pending either.
        activity.onActivityResult(50, 0, null);
        setCanWrite(true);
        activity.onActivityResult(50, 0, null);
        setCanWrite(false);
        select(3, 0);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        setCanWrite(true);
        activity.onActivityResult(50, 0, null);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void refusedOrUnsuitableSetsNothing() {
        shadowOf(app).denyPermissions(STORAGE);
        select(1, 0);
        // The permission request uses code 1. A denial returned for that code starts no service.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(1, new String[] { STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
        assertNull(shadowOf(app).getNextStartedService());

        shadowOf(app).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(3, 0);
        // No mounted storage is refused on the screen with a toast naming the sound type.
        assertEquals("Unable to set alarm sound: no external storage", ShadowToast.getTextOfLatestToast());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).items.get(1).source = AudioItem.Source.STREAM;
        select(2, 1);
        assertEquals("Unable to set notification sound from a live stream", ShadowToast.getTextOfLatestToast());

        // A device with no phone type refuses a ringtone. None of the refusals above started a
        // service.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void fetchesRemoteSoundAndReportsFailure() throws Exception {
        // Port 0 lets the system pick a free port. The server sends three zero bytes and is
        // stopped in finally even if the service throws.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.mp3", exchange -> {
            exchange.sendResponseHeaders(200, 3);
            exchange.getResponseBody().write(new byte[3]);
            exchange.close();
        });
        server.start();
        try {
            runService(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/a.mp3", "A", null,
                    AudioItem.Source.URL), RingtoneManager.TYPE_ALARM);
        } finally {
            server.stop(0);
        }
        // The copy takes the last segment of the URL's path as its name, and its three bytes match
        // what the server sent.
        assertEquals(3, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "a.mp3").length());
        assertNotNull(defaultSound(Settings.System.ALARM_ALERT));

        // A missing bundled file: ERROR naming the sound type.
        runService(new AudioItem("none.wav", "None", null, AudioItem.Source.ASSET), RingtoneManager.TYPE_NOTIFICATION);
        // Index 1, because the alarm success above sent broadcast 0.
        assertEquals(SetRingtoneService.ERROR, broadcasts.get(1).getAction());
        assertTrue(broadcasts.get(1).getStringExtra(SetRingtoneService.ERROR_MESSAGE)
                .startsWith("Unable to set notification sound: "));
        // A failed set leaves the notification default unset.
        assertNull(defaultSound(Settings.System.NOTIFICATION_SOUND));
    }

    @Test
    public void shareSendsNowPlayingText() {
        AudioItem remote = new AudioItem("http://example.com/a.mp3", "Song", null, AudioItem.Source.URL);
        remote.artist = "Ann";
        remote.year = "1999";
        ((Playlist) ReflectionHelpers.getField(activity, "playlist")).items.set(1, remote);
        select(4, 1);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Listening to Song (Ann, 1999) http://example.com/a.mp3", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
