/*
 * Plays asset sounds for the page, each on its own MediaPlayer that play() prepares synchronously
 * and starts. Every live player sits in tracks until one of two things releases it: stop_all()
 * releases all of them, or its completion listener releases it alone. pause() and resume() move
 * the playing tracks through pausedTracks so they can be silenced and restored together. Every
 * list access, including the completion callback, takes the tracks lock, because the page's calls
 * and the pause and resume calls come from different threads.
 */
package com.norriren.gunupgradehtml;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Plays the game's sound files from the app's assets, one MediaPlayer a track. Registered as
 * "JSAudioEngine"; the page calls it off the UI thread, so the lists are guarded by tracks.
 */
public class AudioEngine
{
    private final Context context;
    private final ArrayList<MediaPlayer> tracks = new ArrayList<>(); // Tracks not yet released
    private final ArrayList<MediaPlayer> pausedTracks = new ArrayList<>(); // Tracks paused by pause()

    AudioEngine(Context context)
    {
        this.context = context;
    }

    // Play an asset, looping when loop is above 0.5
    @JavascriptInterface
    public void play(String file, double loop)
    {
        MediaPlayer player = new MediaPlayer();
        try
        {
            AssetFileDescriptor afd = context.getAssets().openFd(file);
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // The page passes numbers as doubles, so 1 loops and 0 plays once; a looping track
            // never completes and stays listed until stop_all().
            player.setLooping(loop > 0.5);
            player.prepare();
        }
        catch (IOException | RuntimeException e)
        {
            player.release(); // Nothing to play
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            public void onCompletion(MediaPlayer finished)
            {
                synchronized (tracks)
                {
                    tracks.remove(finished);
                }
                finished.release(); // Release a track that ended by itself
            }
        });
        // Adding before start, both under the lock, means the completion listener, which takes the
        // same lock, always finds the player to remove, and pause() never sees it listed but not
        // yet started.
        synchronized (tracks)
        {
            tracks.add(player);
            player.start();
        }
    }

    @JavascriptInterface
    public void stop_all()
    {
        synchronized (tracks)
        {
            for (MediaPlayer player : tracks)
            {
                player.stop();
                player.release();
            }
            tracks.clear();
            // The paused players were just released, so they are dropped too; otherwise a later
            // resume() would start released players.
            pausedTracks.clear();
        }
    }

    // Pause the playing tracks and remember them
    void pause()
    {
        synchronized (tracks)
        {
            for (MediaPlayer player : tracks)
            {
                // Only tracks playing right now are remembered, so a second pause() adds no
                // duplicates and resume() leaves already stopped tracks alone.
                if (player.isPlaying())
                {
                    player.pause();
                    pausedTracks.add(player);
                }
            }
        }
    }

    // Play the tracks that pause() stopped again
    void resume()
    {
        synchronized (tracks)
        {
            for (MediaPlayer player : pausedTracks)
            {
                player.start();
            }
            // Cleared so that a repeated resume() restarts nothing.
            pausedTracks.clear();
        }
    }
}
