/*
 * Drives save export and import the way the page would. A bridge call makes MainActivity start
 * BackupActivity, which opens a document picker when one resolves and otherwise asks, in a dialog,
 * to use the clipboard. The helpers start that activity, feed a picked file back as its result and
 * drain the main looper. The tests then read the outcome through the bridge's take-once getters.
 * The picker tests also cover a recreation while the picker is open.
 */
package com.norriren.gunupgradehtml;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

// Save export and import, started by the page through the bridge that MainActivity registers
@RunWith(RobolectricTestRunner.class)
public class BackupActivityTest
{
    private MainActivity main;
    private GameBridge bridge;

    @Before
    public void setUp()
    {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // Read the picked file at once
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The bridge comes from the WebView's registered interfaces, so the tests call the same
        // object the page would.
        bridge = (GameBridge) shadowOf(main.gameView).getJavascriptInterface("JSInterface");
    }

    // Starts the BackupActivity that the bridge asked for
    private BackupActivity started()
    {
        // getNextStartedActivity consumes the intent, so each call builds the activity for the
        // most recent bridge request.
        return Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private void addPicker(String action)
    {
        ResolveInfo picker = new ResolveInfo();
        picker.activityInfo = new ActivityInfo();
        picker.activityInfo.packageName = "com.example.picker";
        picker.activityInfo.name = "Picker";
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(action).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), picker);
    }

    // Picks the file for the picker that the BackupActivity opened
    private Intent pick(BackupActivity backup, File file)
    {
        Intent picker = shadowOf(backup).getNextStartedActivityForResult().intent;
        // The result goes back to the same BackupActivity that launched the picker, with the
        // chosen file as the data URI.
        shadowOf(backup).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    // Picks the file after the BackupActivity is recreated, as on a rotation, with the picker open
    private void pickAfterRecreate(File file)
    {
        ActivityController<BackupActivity> backup = Robolectric.buildActivity(BackupActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        Intent picker = shadowOf(backup.get()).getNextStartedActivityForResult().intent;
        // The result reaches the recreated instance, so the pending export text or import request
        // must survive the recreation.
        shadowOf(backup.recreate().get()).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AlertDialog clickYes()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's work finish before the caller checks the clipboard or the
        // imported content.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void exportThroughThePicker() throws IOException
    {
        addPicker(Intent.ACTION_CREATE_DOCUMENT);
        bridge.export_save("some save text", "save.txt", 0);
        File file = File.createTempFile("save", ".txt");
        Intent picker = pick(started(), file);
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("save.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("some save text", new String(Files.readAllBytes(file.toPath()), UTF_8));
        // The flag reads 1.0 once after the export and then resets to 0.0.
        assertEquals(1.0, bridge.get_picker_active(), 0);
        assertEquals(0.0, bridge.get_picker_active(), 0);

        // A second export made after a recreation overwrites the same file.
        bridge.export_save("other save text", "save.txt", 0);
        pickAfterRecreate(file);
        assertEquals("other save text", new String(Files.readAllBytes(file.toPath()), UTF_8));
    }

    @Test
    public void exportWithoutPickerGoesToTheClipboard()
    {
        bridge.export_save("some save text", "save.txt", 0);
        started();
        assertEquals("Export save file to clipboard as text?", shadowOf(clickYes()).getMessage());
        ClipboardManager clipboard = main.getSystemService(ClipboardManager.class);
        assertEquals("some save text", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // A nonzero isSpanish switches the dialog to its Spanish text.
        bridge.export_save("some save text", "save.txt", 1.0);
        started();
        assertEquals("¿Exportar archivo de progreso a texto en el portapapeles?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void importThroughThePicker() throws IOException
    {
        addPicker(Intent.ACTION_OPEN_DOCUMENT);
        File file = File.createTempFile("save", ".txt");
        // The later check shows that import turns CRLF into LF and ends every line with a newline,
        // so "a\r\nb" comes back as "a\nb\n".
        Files.write(file.toPath(), "a\r\nb".getBytes(UTF_8));
        bridge.import_save("save.txt", 0);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick(started(), file).getAction());
        assertEquals("a\nb\n", bridge.get_imported_content());
        assertEquals("", bridge.get_imported_content());

        bridge.import_save("save.txt", 0);
        pickAfterRecreate(file);
        assertEquals("a\nb\n", bridge.get_imported_content());

        // With the file gone the read fails, and the bridge reports "error".
        file.delete();
        bridge.import_save("save.txt", 0);
        pick(started(), file);
        assertEquals("error", bridge.get_imported_content());
    }

    @Test
    public void importWithoutPickerTakesTheClipboard()
    {
        main.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("save", "clipboard save"));
        bridge.import_save("save.txt", 0);
        started();
        clickYes();
        assertEquals("clipboard save", bridge.get_imported_content());

        // An empty clipboard also yields "error".
        main.getSystemService(ClipboardManager.class).clearPrimaryClip();
        bridge.import_save("save.txt", 0);
        started();
        clickYes();
        assertEquals("error", bridge.get_imported_content());
    }
}
