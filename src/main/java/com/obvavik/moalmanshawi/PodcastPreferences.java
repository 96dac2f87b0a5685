package com.obvavik.moalmanshawi;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

/**
 * The preferences screen of the podcast screens (their Settings item opens it). It holds the
 * playback mode: an episode streams, or with "download first" ticked Play downloads it first.
 */
public class PodcastPreferences extends AppCompatActivity {

    private static final String DOWNLOAD_FIRST = "podcast_download_first";

    /** DOWNLOAD when "download first" is ticked, else STREAM. */
    public static PlaybackMode getPlaybackMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(DOWNLOAD_FIRST, false)
                ? PlaybackMode.DOWNLOAD : PlaybackMode.STREAM;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }

    /** The check boxes of res/xml/podcast_preferences.xml. */
    public static class PreferencesFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.podcast_preferences, rootKey);
        }
    }
}
