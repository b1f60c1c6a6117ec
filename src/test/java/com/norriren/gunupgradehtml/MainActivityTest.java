/*
 * Runs MainActivity under Robolectric and checks it through the interfaces its WebView registers,
 * the way the page would use them. setUp fakes media so that any data source prepares, and it
 * collects every MediaPlayer created, so audio tests can inspect player state. The key() helper
 * builds events from fake input devices whose hasKeys answers are chosen per test, and these drive
 * the controller layout checks. Other tests cover restrictions, lifecycle pause, pointer state,
 * and how key and motion events are routed between the gamepad and keyboard engines.
 */
package com.norriren.gunupgradehtml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.hardware.input.InputManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.UserManager;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.PointerIcon;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

// MainActivity as Robolectric runs it; each test plays the page through the registered interfaces
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ShadowWebView webView;
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the shadow's create
     * listener.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp()
    {
        // Every source reports a 100000 ms duration with no preparation delay, so any data source
        // that reaches a player prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Shadow of the game WebView, used to read its last loaded URL and its registered
        // interfaces.
        webView = shadowOf(activity.gameView);
    }

    private GameBridge bridge()
    {
        return (GameBridge) webView.getJavascriptInterface("JSInterface");
    }

    @Test
    public void startLoadsThePageAndRegistersTheInterfaces()
    {
        assertEquals("file:///android_asset/game.html", webView.getLastLoadedUrl());
        assertTrue(webView.getJavascriptInterface("JSInterface") instanceof GameBridge);
        assertTrue(webView.getJavascriptInterface("JSAudioEngine") instanceof AudioEngine);
        assertTrue(webView.getJavascriptInterface("JSGamepadEngine") instanceof GamepadEngine);
        assertTrue(webView.getJavascriptInterface("JSKeyboardEngine") instanceof KeyboardEngine);
    }

    @Test
    public void restrictedProfileAnswersWithTheBloodEntry()
    {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("blood", false);
        // Asks the app for its restriction entries with the standard query, passing a bundle that
        // already sets blood to false.
        Intent query = new Intent(Intent.ACTION_GET_RESTRICTION_ENTRIES).putExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE, restrictions);
        final Bundle[] answer = new Bundle[1];
        activity.sendOrderedBroadcast(query, null, new BroadcastReceiver()
        {
            public void onReceive(Context context, Intent intent)
            {
                // The final receiver reads the result extras left by the app's receiver.
                answer[0] = getResultExtras(false);
            }
        }, null, Activity.RESULT_CANCELED, null, null);
        // Ordered broadcasts are delivered on the main looper, so it has to be drained before the
        // answer is read.
        shadowOf(Looper.getMainLooper()).idle();
        ArrayList<RestrictionEntry> entries = answer[0].getParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST);
        assertEquals(1, entries.size());
        assertEquals("blood", entries.get(0).getKey());
        // The entry's selected state follows the passed bundle, which is false here.
        assertFalse(entries.get(0).getSelectedState());
    }

    @Test
    public void pauseIsReportedOnce()
    {
        assertEquals(0.0, bridge().get_paused(), 0);
        // Pausing the activity sets the flag; the next poll takes it, and later polls read 0.0.
        controller.pause();
        assertEquals(1.0, bridge().get_paused(), 0);
        assertEquals(0.0, bridge().get_paused(), 0);
    }

    @Test
    public void pointerSourceHoverAndCursor()
    {
        InputDevice mouse = ShadowInputDevice.makeInputDeviceNamed("Mouse");
        // Setting the device's sources to SOURCE_MOUSE makes the touch come from a mouse, which
        // the bridge reports as 2.0.
        ReflectionHelpers.setField(mouse, "mSources", InputDevice.SOURCE_MOUSE);
        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        shadowOf(touch).setDevice(mouse);
        activity.gameView.dispatchTouchEvent(touch);
        assertEquals(2.0, bridge().get_touch_source(), 0);

        // A hover exit clears pointerInside, which then reads as 0.0.
        activity.dispatchGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_EXIT, 1, 1, 0));
        assertEquals(0.0, bridge().get_pointer_inside(), 0);

        // Index -1 yields a TYPE_NULL icon, a hidden cursor; runOnUiThread runs the change at once
        // here because the test is already on the main thread.
        bridge().set_cursor(-1);
        assertEquals(PointerIcon.TYPE_NULL, activity.gameView.getPointerIcon().getType());
    }

    @Test
    public void bloodFollowsTheRestrictions()
    {
        // With no restrictions set, blood defaults to on.
        assertEquals(1.0, bridge().get_blood(), 0);
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("blood", false);
        shadowOf(activity.getSystemService(UserManager.class)).setApplicationRestrictions(activity.getPackageName(), restrictions);
        assertEquals(0.0, bridge().get_blood(), 0);
    }

    private AudioEngine audio()
    {
        return (AudioEngine) webView.getJavascriptInterface("JSAudioEngine");
    }

    @Test
    public void soundPausesResumesAndStopsWithTheActivity()
    {
        audio().play("sound.wav", 1);
        assertEquals(1, players.size());
        ShadowMediaPlayer track = shadowOf(players.get(0));
        assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
        assertTrue(players.get(0).isLooping());
        // Stopping the activity pauses the track, restarting it plays the track again, and
        // destroying it releases the track, which is the END state.
        controller.pause().stop();
        assertEquals(ShadowMediaPlayer.State.PAUSED, track.getState());
        controller.restart().resume();
        assertEquals(ShadowMediaPlayer.State.STARTED, track.getState());
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, track.getState());
    }

    @Test
    public void pageLoadStopsAllSounds()
    {
        audio().play("sound.wav", 0);
        // Finishing a page load stops and releases every track, even one that is not looping.
        webView.getWebViewClient().onPageFinished(activity.gameView, "file:///android_asset/game.html");
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void missingSoundPlaysNothing()
    {
        // openFd fails for an asset that does not exist, so no created player may end up started.
        audio().play("missing.wav", 0);
        for (MediaPlayer player : players)
        {
            assertFalse(shadowOf(player).getState() == ShadowMediaPlayer.State.STARTED);
        }
    }

    // A key event from a named device whose hasKeys answers yes for the given codes
    private KeyEvent key(String device, int source, int action, int keyCode, int... keys)
    {
        InputDevice d = ShadowInputDevice.makeInputDeviceNamed(device);
        InputManager inputManager = activity.getSystemService(InputManager.class);
        shadowOf(inputManager).addInputDevice(d);
        // addInputDeviceKeys makes hasKeys true for exactly these codes, which is how each test
        // picks the controller layout the activity detects.
        shadowOf(inputManager).addInputDeviceKeys(d.getId(), keys);
        KeyEvent k = new KeyEvent(0, 0, action, keyCode, 0, 0, d.getId(), 0, 0, source);
        shadowOf(k).setDevice(d);
        return k;
    }

    private GamepadEngine gamepad()
    {
        return (GamepadEngine) webView.getJavascriptInterface("JSGamepadEngine");
    }

    @Test
    public void sonyRemappedLayoutMovesTheButtons()
    {
        String sony = "Sony Interactive Entertainment Wireless Controller";
        // A device reporting Z, C and START is treated as the remapped layout: its A arrives as X,
        // A itself stays up, and the release clears X.
        int[] remapped = {KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_START};
        assertTrue(activity.dispatchKeyEvent(key(sony, InputDevice.SOURCE_GAMEPAD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, remapped)));
        assertEquals(1.0, gamepad().get_button(KeyEvent.KEYCODE_BUTTON_X), 0);
        assertEquals(0.0, gamepad().get_button(KeyEvent.KEYCODE_BUTTON_A), 0);
        activity.dispatchKeyEvent(key(sony, InputDevice.SOURCE_GAMEPAD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A, remapped));
        assertEquals(0.0, gamepad().get_button(KeyEvent.KEYCODE_BUTTON_X), 0);
    }

    @Test
    public void sonyStandardLayoutKeepsTheButtons()
    {
        // Z with MENU, instead of C and START, leaves the layout standard, so A stays A.
        activity.dispatchKeyEvent(key("Sony Interactive Entertainment Wireless Controller", InputDevice.SOURCE_GAMEPAD,
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_MENU));
        assertEquals(1.0, gamepad().get_button(KeyEvent.KEYCODE_BUTTON_A), 0);
    }

    @Test
    public void coreRemappedLayoutMakesAY()
    {
        // For this controller, Z with C is enough for the remapped layout, in which A becomes Y.
        activity.dispatchKeyEvent(key("Core (Plus) Wired Controller", InputDevice.SOURCE_GAMEPAD,
                KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C));
        assertEquals(1.0, gamepad().get_button(KeyEvent.KEYCODE_BUTTON_Y), 0);
    }

    @Test
    public void keyboardKeysAreRecordedAndSystemKeysLeftToAndroid()
    {
        KeyboardEngine keyboard = (KeyboardEngine) webView.getJavascriptInterface("JSKeyboardEngine");
        activity.dispatchKeyEvent(key("Keyboard", InputDevice.SOURCE_KEYBOARD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        assertEquals(1.0, keyboard.get_key(KeyEvent.KEYCODE_SPACE), 0);
        activity.dispatchKeyEvent(key("Keyboard", InputDevice.SOURCE_KEYBOARD, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE));
        assertEquals(0.0, keyboard.get_key(KeyEvent.KEYCODE_SPACE), 0);
        KeyEvent volume = key("Keyboard", InputDevice.SOURCE_KEYBOARD, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP);
        // Both engines refuse the volume key, so it is left to Android and nothing is recorded.
        assertFalse(gamepad().onKey(KeyEvent.KEYCODE_VOLUME_UP, volume) || keyboard.onKey(KeyEvent.KEYCODE_VOLUME_UP, volume));
        assertEquals(0.0, keyboard.get_key(KeyEvent.KEYCODE_VOLUME_UP), 0);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)); // The virtual keyboard has no device
        assertEquals(1.0, keyboard.get_key(KeyEvent.KEYCODE_A), 0);
    }

    @Test
    public void joystickAxesAreRecordedAndTouchesPassed()
    {
        MotionEvent.PointerProperties properties = new MotionEvent.PointerProperties();
        properties.toolType = MotionEvent.TOOL_TYPE_UNKNOWN;
        MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        // One pointer with X at 0.5 and source SOURCE_JOYSTICK gives an ACTION_MOVE that the
        // gamepad engine accepts.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {properties},
                new MotionEvent.PointerCoords[] {coords}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        assertTrue(activity.dispatchGenericMotionEvent(move));
        assertEquals(0.5, gamepad().get_axis(MotionEvent.AXIS_X), 0);

        MotionEvent touch = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, 1, 0);
        touch.setSource(InputDevice.SOURCE_TOUCHSCREEN);
        // A touchscreen move is refused, which leaves it to other handlers.
        assertFalse(gamepad().onMotion(touch));
    }
}
