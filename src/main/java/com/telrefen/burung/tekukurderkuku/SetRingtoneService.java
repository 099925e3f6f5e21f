/*
 * Does its work on the IntentService worker thread, one intent at a time. onHandleIntent runs
 * three steps in order, each needing the one before: copySound writes the file, addToMediaStore
 * registers it and returns its content address, and RingtoneManager makes that address the
 * default. The two static switches map a RingtoneManager type to a public folder and to a label
 * for messages.
 */
package com.telrefen.burung.tekukurderkuku;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the default ringtone, notification or alarm sound. The sound is copied into the
 * shared storage folder of its type, added to the media store marked as that type and set through
 * RingtoneManager. The outcome is broadcast locally: RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    public static final String AUDIO_ITEM = "com.telrefen.burung.tekukurderkuku.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.telrefen.burung.tekukurderkuku.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.telrefen.burung.tekukurderkuku.SetRingtoneService.RINGTONE_TYPE";
    public static final String RINGTONE_SET = "com.telrefen.burung.tekukurderkuku.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.telrefen.burung.tekukurderkuku.SetRingtoneService.ERROR";
    public static final String ERROR_MESSAGE = "com.telrefen.burung.tekukurderkuku.SetRingtoneService.ERROR_MESSAGE";

    public SetRingtoneService() { super("SetRingtoneService"); }

    /**
     * Any failure on the way (copy, media store, settings) ends in one ERROR broadcast whose
     * message names the sound type and the cause; nothing is set then.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing item leads to a NullPointerException inside the try below, so it is reported
        // as an ERROR broadcast like any other failure.
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // Without the extra, the ringtone type is used.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Looked up before the try so that the error message can name the sound type.
        String typeName = getString(getSoundTypeNameId(type));
        Intent result;
        try {
            File file = copySound(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            result = new Intent(ERROR);
            result.putExtra(ERROR_MESSAGE, getString(R.string.error_setting_ringtone, typeName, e.getMessage()));
        }
        // The screen's receiver filter carries the default category.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Local broadcasts reach only receivers in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * A bundled track is read from the assets at folder + "/" + url (the url alone without a
     * folder), any other from its address. The copy keeps the track's file name, in the public
     * folder of the sound type.
     */
    private File copySound(AudioItem item, String folder, int type) throws IOException {
        InputStream in;
        if (item.isAsset()) {
            // With folder "sounds" and url "coo.mp3" the asset path is "sounds/coo.mp3"; a null or
            // empty folder gives "coo.mp3".
            String path = folder == null || folder.length() == 0 ? item.url : folder + "/" + item.url;
            in = getAssets().open(path);
        } else {
            in = new URL(item.url).openStream();
        }
        File dir = Environment.getExternalStoragePublicDirectory(getDirectoryType(type));
        // The result is not checked; if the folder cannot be made, opening the output file throws
        // an IOException.
        dir.mkdirs();
        File file = new File(dir, Uri.parse(item.url).getLastPathSegment());
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // read may fill less than the buffer, so only count bytes are written each time; -1
            // marks the end of the input.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The input is closed even when the output file could not be opened.
            in.close();
            if (out != null) {
                out.close();
            }
        }
        return file;
    }

    /**
     * The row is flagged for its own sound type only. A null row address means the media store
     * refused it, which counts as a failure so the default sound is left as it was.
     */
    private Uri addToMediaStore(File file, String title, int type) throws IOException {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title != null ? title : file.getName());
        // The MIME type comes from the extension, "mp3" giving "audio/mpeg"; an unknown extension
        // gives null.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName())));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // getContentUriForPath picks the media store volume from the path; a file in the shared
        // external folder goes to the external audio table.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(path), values);
        if (uri == null) {
            throw new IOException("media store refused " + path);
        }
        return uri;
    }

    private static String getDirectoryType(int type) {
        // Only exact matches count: any other value, including the combined TYPE_ALL, falls to the
        // ringtone folder.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }

    private static int getSoundTypeNameId(int type) {
        // Uses the same fallback as getDirectoryType, so the label and the folder agree for every
        // type.
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.notification_sound;
            case RingtoneManager.TYPE_ALARM:
                return R.string.alarm_sound;
            default:
                return R.string.ringtone;
        }
    }
}
