/*
 * The app's start in its host here: the README's start command runs it. It serves the playlist's
 * files from the stub audio host, points the playlist's service setting at it, opens
 * AudioplayerActivity under Robolectric, runs the services that the app starts, and prints the
 * track list that the screen shows.
 */
package com.lanvelin.helensparingga;

import android.app.Application;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public final class StartApp {
    /** Writes a file for each track of the playlist's string array into folder/audio/. */
    public static File audioFolder(Application application) throws Exception {
        File folder = Files.createTempDirectory("audio-host").toFile();
        File audio = new File(folder, application.getString(R.string.playlist_folder));
        audio.mkdirs();
        for (String name : application.getResources().getStringArray(R.array.playlist_files)) {
            Files.write(new File(audio, name).toPath(), ("audio of " + name).getBytes("UTF-8"));
        }
        return folder;
    }

    /** Opens the player screen with the setting pointed at the stub host, and runs the services. */
    public static AudioplayerActivity open(StubAudioHost audioHost, AndroidHost androidHost) {
        Application application = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit()
                .putString(AudioplayerActivity.SERVICE_SETTING, audioHost.url()).commit();
        AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
        // Robolectric only records the services the activity starts, so they run here, after setup
        // has returned.
        androidHost.run();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        try (StubAudioHost audioHost = new StubAudioHost(audioFolder(application))) {
            AudioplayerActivity activity = open(audioHost, new AndroidHost());
            RecyclerView tracks = activity.findViewById(R.id.track_list);
            System.out.println("AudioplayerActivity shows " + tracks.getChildCount() + " tracks:");
            for (int i = 0; i < tracks.getChildCount(); i++) {
                System.out.println("  " + ((TextView) tracks.getChildAt(i)).getText());
            }
        }
    }
}
