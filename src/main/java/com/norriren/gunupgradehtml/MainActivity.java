package com.norriren.gunupgradehtml;

import android.app.Activity;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Arrays;

/**
 * Hosts the game page in a CustomWebview and routes audio, gamepad, keyboard and save actions
 * through JavaScript interfaces.
 */
public class MainActivity extends Activity
{
    CustomWebview gameView; // Game web view element
    private GameBridge gameBridge; // Link JavaScript to Android
    private AudioEngine audioEngine; // Audio engine
    double touchSource = 0; // Touch source: 0 == unknown, 1 == touchscreen, 2 == mouse
    boolean pointerInside = true; // Checks whether the cursor is within the game view
    private GamepadEngine gamepadEngine; // Gamepad engine
    private KeyboardEngine keyboardEngine; // Keyboard engine
    /**
     * The -1 state makes the hasKeys probe run once per controller type. After that the result is
     * reused for the life of the activity.
     */
    private int sonyControllerMode = -1; // Sony Computer Entertainment controller mode: -1 == not checked yet, 0 == standard, 1 == remapped
    private int sonyInteractiveMode = -1; // Sony Interactive Entertainment controller mode: -1 == not checked yet, 0 == standard, 1 == remapped
    private int coreControllerMode = -1; // Core (Plus) Wired Controller mode: -1 == not checked yet, 0 == standard, 1 == remapped

    // Hide system UI
    void hideSystemUi()
    {
        // Immersive sticky mode lets swiped-in bars hide again. The system can clear these flags,
        // so they are reapplied on resume and when focus returns.
        int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
        getWindow().getDecorView().setSystemUiVisibility(uiOptions);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent m)
    {
        // Hover events keep pointerInside current for mouse pointers; touches set it in the touch
        // listener.
        switch(m.getActionMasked())
        {
            case MotionEvent.ACTION_HOVER_ENTER:
            case MotionEvent.ACTION_HOVER_MOVE:
                pointerInside = true;
                break;
            case MotionEvent.ACTION_HOVER_EXIT:
                pointerInside = false;
                break;
            default:
                break;
        }
        // The gamepad engine gets the event first; only events it does not handle reach the
        // default dispatch.
        return gamepadEngine.onMotion(m) || super.dispatchGenericMotionEvent(m);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent k)
    {
        int keyCode = k.getKeyCode();
        String deviceName = k.getDevice() != null ? k.getDevice().getName() : ""; // The virtual keyboard has no device
        // Down and up events both have repeat count 0, so both get remapped. Repeated down events
        // skip this block and reach the engines with their raw key code.
        if(k.getRepeatCount() == 0) // Don't account repeat events
        {
            // Once a controller type is probed as standard (mode 0), its branch is skipped. This
            // controller name is checked only below Android P.
            if(sonyControllerMode != 0 && Build.VERSION.SDK_INT < Build.VERSION_CODES.P &&
                    deviceName.equals("Sony Computer Entertainment Wireless Controller"))
            {
                if(sonyControllerMode == -1) // Check if the `Sony Computer Entertainment Wireless Controller` needs remapping
                {
                    int keyCodes[] =
                            {
                                    KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_DOWN
                            };
                    // hasKeys answers in argument order. The remapped layout is recognised when Z
                    // and C are reported and THUMBR and DPAD_DOWN are not.
                    boolean exists[] = k.getDevice().hasKeys(keyCodes);
                    boolean validKeys[] = {true, true, false, false};
                    if (Arrays.equals(exists, validKeys))
                    {
                        sonyControllerMode = 1; // Setup the remapped mode
                    }
                    else
                    {
                        sonyControllerMode = 0; // Setup standard mode
                    }
                }
                if(sonyControllerMode == 1) // Remapped mode
                {
                    // Each button moves up one position in this list; for example B becomes A and
                    // C becomes B.
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            keyCode = KeyEvent.KEYCODE_BUTTON_X;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            keyCode = KeyEvent.KEYCODE_BUTTON_A;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_C:
                            keyCode = KeyEvent.KEYCODE_BUTTON_B;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_START;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_START:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                            break;
                        default:
                            break;
                    }
                }
            }
            else if(sonyInteractiveMode != 0 && deviceName.equals("Sony Interactive Entertainment Wireless Controller"))
            {
                if(sonyInteractiveMode == -1) // Check if the `Sony Interactive Entertainment Wireless Controller` needs remapping
                {
                    int keyCodes[] =
                            {
                                    KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_START, KeyEvent.KEYCODE_MENU, KeyEvent.KEYCODE_DPAD_DOWN
                            };
                    // Here the remapped layout reports Z, C and START but not MENU or DPAD_DOWN.
                    boolean exists[] = k.getDevice().hasKeys(keyCodes);
                    boolean validKeys[] = {true, true, true, false, false};
                    if (Arrays.equals(exists, validKeys))
                    {
                        sonyInteractiveMode = 1; // Setup the remapped mode
                    }
                    else
                    {
                        sonyInteractiveMode = 0; // Setup standard mode
                    }
                }
                if(sonyInteractiveMode == 1) // Remapped mode
                {
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            keyCode = KeyEvent.KEYCODE_BUTTON_X;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            keyCode = KeyEvent.KEYCODE_BUTTON_A;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_C:
                            keyCode = KeyEvent.KEYCODE_BUTTON_B;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_START;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_START:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                            break;
                        default:
                            break;
                    }
                }
            }
            else if(coreControllerMode != 0 && deviceName.equals("Core (Plus) Wired Controller"))
            {
                if(coreControllerMode == -1) // Check if the `Core (Plus) Wired Controller` needs remapping
                {
                    int keyCodes[] =
                            {
                                    KeyEvent.KEYCODE_BUTTON_Z, KeyEvent.KEYCODE_BUTTON_C, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_DPAD_DOWN
                            };
                    boolean exists[] = k.getDevice().hasKeys(keyCodes);
                    boolean validKeys[] = {true, true, false, false};
                    if (Arrays.equals(exists, validKeys))
                    {
                        coreControllerMode = 1; // Setup the remapped mode
                    }
                    else
                    {
                        coreControllerMode = 0; // Setup standard mode
                    }
                }
                if(coreControllerMode == 1) // Remapped mode
                {
                    // This map differs from the Sony ones: A becomes Y, C becomes A, and B and X
                    // keep their codes.
                    switch(keyCode)
                    {
                        case KeyEvent.KEYCODE_BUTTON_A:
                            keyCode = KeyEvent.KEYCODE_BUTTON_Y;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_B:
                            keyCode = KeyEvent.KEYCODE_BUTTON_B;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_C:
                            keyCode = KeyEvent.KEYCODE_BUTTON_A;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_X:
                            keyCode = KeyEvent.KEYCODE_BUTTON_X;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Y:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_Z:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R1;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_L2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R1:
                            keyCode = KeyEvent.KEYCODE_BUTTON_R2;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_L2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_SELECT;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_R2:
                            keyCode = KeyEvent.KEYCODE_BUTTON_START;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_START:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBR;
                            break;
                        case KeyEvent.KEYCODE_BUTTON_SELECT:
                            keyCode = KeyEvent.KEYCODE_BUTTON_THUMBL;
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // The engines get the remapped code together with the original event, while the default
        // dispatch gets the event unchanged. The keyboard engine only sees what the gamepad engine
        // did not handle.
        return gamepadEngine.onKey(keyCode, k) || keyboardEngine.onKey(keyCode, k) || super.dispatchKeyEvent(k);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Volume keys then adjust the media stream the game audio plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC); // Set volume control stream
        super.onCreate(savedInstanceState); // Set layout
        setContentView(R.layout.activity_main);
        setTitle(getString(R.string.app_name)); // Set title

        // Get game view
        gameView = this.findViewById(R.id.webGame);
        // Opaque black, shown before the page draws.
        gameView.setBackgroundColor(Color.BLACK);

        // Change settings
        WebSettings gameViewSettings = gameView.getSettings();
        gameViewSettings.setJavaScriptEnabled(true); // Enable JavaScript, obviously needed
        gameViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE); // Disable caching
        gameViewSettings.setBlockNetworkImage(false); // Show all images
        // CookieManager is process-wide, so this affects every WebView in the app.
        CookieManager.getInstance().setAcceptCookie(false); // Disable cookies
        gameViewSettings.setLoadsImagesAutomatically(true); // Show all images
        gameViewSettings.setAllowFileAccess(true); // Allow file access
        gameViewSettings.setDatabaseEnabled(false); // Disable database
        gameViewSettings.setDomStorageEnabled(true); // Enable DOM storage, may be used
        gameViewSettings.setGeolocationEnabled(false); // Disable location
        gameViewSettings.setJavaScriptCanOpenWindowsAutomatically(true); // Allow scripts to automatically open windows
        gameViewSettings.setSaveFormData(false); // Don't save form data
        gameViewSettings.setSupportMultipleWindows(false); // Disable multiple windows
        gameViewSettings.setPluginState(WebSettings.PluginState.OFF); // Disable plugins
        gameViewSettings.setSavePassword(false); // Don't save passwords
        gameViewSettings.setTextZoom(100); // Don't change to smaller text
        gameViewSettings.setAllowContentAccess(true); // Allow users to read files or a directory
        gameViewSettings.setAllowUniversalAccessFromFileURLs(true); // Allow universal file access
        gameViewSettings.setAllowFileAccessFromFileURLs(true); // Allow file access from URLs
        gameViewSettings.setMediaPlaybackRequiresUserGesture(false); // Allow audio autoplay
        WebView.setWebContentsDebuggingEnabled(false); // Disable debugging
        gameViewSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // High rendering priority
        gameViewSettings.setEnableSmoothTransition(false); // Disable smooth transition
        gameViewSettings.setSupportZoom(false); // Disable zooming
        gameViewSettings.setBuiltInZoomControls(false); // Disable zoom controls
        gameViewSettings.setUserAgentString("none"); // Set user agent string to none
        // Tells the page that it has no network connection.
        gameView.setNetworkAvailable(false); // Set network availability to false
        gameView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null); // Enable hardware acceleration
        gameViewSettings.setUseWideViewPort(true); // Set wider size
        gameViewSettings.setLoadWithOverviewMode(true); // Load with overview mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) // On Lollipop (5.0) and later
        {
            gameViewSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); // Never allow mixed content
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // On Marshmallow (6.0) and later
            {
                gameViewSettings.setOffscreenPreRaster(true); // Enable offscreen pre-rastering
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) // On Oreo (8.0) and later
                {
                    gameViewSettings.setSafeBrowsingEnabled(false);
                }
            }
        }

        // Load the game
        gameView.loadUrl("file:///android_asset/game.html");

        // Add JavaScript interface
        gameBridge = new GameBridge(this); // Get GameBridge class
        // The second argument of each addJavascriptInterface call is the global name the page's
        // scripts use. Renaming one breaks those calls.
        gameView.addJavascriptInterface(gameBridge, "JSInterface"); // Add interface to view

        // Add audio engine
        audioEngine = new AudioEngine(this); // Get AudioEngine class
        gameView.addJavascriptInterface(audioEngine, "JSAudioEngine"); // Add interface to view

        // Add gamepad engine
        gamepadEngine = new GamepadEngine(); // Get GamepadEngine class
        gameView.addJavascriptInterface(gamepadEngine, "JSGamepadEngine"); // Add interface to view

        // Add keyboard engine
        keyboardEngine = new KeyboardEngine(); // Get KeyboardEngine class
        gameView.addJavascriptInterface(keyboardEngine, "JSKeyboardEngine"); // Add interface to view

        // Stop all sounds when the page finishes loading
        gameView.setWebViewClient(new WebViewClient()
        {
            public void onPageFinished(WebView view, String url)
            {
                // Runs after every page load, including reloads, so no sound carries over.
                audioEngine.stop_all();
            }
        });

        // Get source of touch events
        gameView.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent m)
            {
                pointerInside = true; // Pointer inside the game

                // Get source info
                InputDevice device = m.getDevice();
                if(device != null)
                {
                    int s = device.getSources();
                    // Touchscreen is tested first, so a device reporting both sources counts as a
                    // touchscreen. A null device or other source keeps the previous value.
                    if((s & InputDevice.SOURCE_TOUCHSCREEN) == InputDevice.SOURCE_TOUCHSCREEN) // Touchscreen input
                    {
                        touchSource = 1;
                    }
                    else if((s & InputDevice.SOURCE_MOUSE) == InputDevice.SOURCE_MOUSE) // Mouse input
                    {
                        touchSource = 2;
                    }
                }
                // Returning false lets the WebView still receive the touch.
                return false;
            }
        });
    }

    @Override
    protected void onDestroy()
    {
        // Sounds are stopped before the view they belong to is destroyed.
        audioEngine.stop_all(); // Stop all sounds
        gameView.destroy(); // Destroy game view
        super.onDestroy(); // Handle the rest
    }

    @Override
    public void onPause() // Focus is lost to another app / screen components are partially visible
    {
        // Only the game is paused here. Timers and audio keep running until onStop.
        gameBridge.pause(); // Call game pause
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume(); // Handle the rest
        // The WebView is resumed before audio so the page is running again when sound resumes.
        gameView.onResume(); // Call webview resume
        gameView.resumeTimers(); // Resume timers in the web view
        audioEngine.resume(); // Resume audio
        hideSystemUi();
        gameView.requestFocus(); // Refocus on the game view
    }

    @Override
    public void onStop() // Focus is lost and UI is completely hidden
    {
        // pauseTimers is global and pauses timers in all WebViews in the process.
        gameView.pauseTimers(); // Pause timers
        gameView.onPause(); // Call webview pause
        audioEngine.pause(); // Pause all tracks
        super.onStop(); // Handle the rest
    }

    @Override
    public void onWindowFocusChanged(boolean focus)
    {
        // Bars the system shows while focus is lost are hidden again once focus returns.
        if(focus)
        {
            hideSystemUi(); // Hide UI and set full screen if the window has focus
        }
    }
}
