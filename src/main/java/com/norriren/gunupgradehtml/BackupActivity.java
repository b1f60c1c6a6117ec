package com.norriren.gunupgradehtml;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

// Save file export and import activity
public class BackupActivity extends Activity
{
    private TextView statusText; // Importing / loading message
    /**
     * Static, so the flag outlives a recreated activity. onSaveInstanceState stores it so the
     * loading text can be shown again.
     */
    private static boolean isLoading = false; // The file is being loaded
    /**
     * Static and shared between the background read and the UI thread, so onCreate resets it for
     * each run.
     */
    private static int importStatus = 0; // Status of the loaded import, 0 == no import, 1 == good, -1 == error
    private String exportContent; // Content to export as a file via ACTION_CREATE_DOCUMENT
    /**
     * Static because the start methods set it before the activity exists; onCreate reads it to
     * pick every string.
     */
    private static boolean useSpanish = false; // Show text in Spanish
    private SharedPreferences settings; // Shared settings preferences
    private SharedPreferences.Editor settingsEditor; // Editor to change settings

    // Start import action
    public static void startImport(String name, Activity context, double isSpanish)
    {
        // Starts the activity on its import branch: onCreate checks "backup" before "import", so
        // "backup" must be false here. Any isSpanish above 0.5 selects Spanish; for example 1.0
        // gives Spanish and 0.5 gives English.
        Intent intent = new Intent(context, BackupActivity.class); // Set intent
        intent.putExtra("backup", false);
        intent.putExtra("import", true);
        intent.putExtra("name", name); // Set the name
        if (isSpanish > 0.5)
        {
            useSpanish = true;
        }
        else
        {
            useSpanish = false;
        }
        context.startActivity(intent); // Start intent
    }

    // Start export action
    public static void startExport(String data, String name, Activity context, double isSpanish)
    {
        // Starts the activity on its export branch. The save text travels as the "content" extra
        // and is copied into exportContent in onCreate.
        Intent intent = new Intent(context, BackupActivity.class); // Set intent
        intent.putExtra("content", data);
        intent.putExtra("name", name); // Set the name
        intent.putExtra("import", false);
        intent.putExtra("backup", true);
        if (isSpanish > 0.5)
        {
            useSpanish = true;
        }
        else
        {
            useSpanish = false;
        }
        context.startActivity(intent); // Start intent
    }

    /**
     * Request code 0 is the export picker and 1 is the import picker, matching the
     * startActivityForResult calls in onCreate. A cancelled picker, a missing result or any other
     * code just closes the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultData)
    {
        super.onActivityResult(requestCode, resultCode, resultData);
        // The result data contains a URI for the document or directory that
        // the user selected.
        if (requestCode == 0 && resultCode == Activity.RESULT_OK && resultData != null)
        {
            Uri uri = resultData.getData();
            try
            {
                // Opens the chosen document for writing.
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uri, "w");
                FileOutputStream fileOutputStream = new FileOutputStream(pfd.getFileDescriptor()); // Get file
                try
                {
                    // getBytes uses the platform default charset.
                    fileOutputStream.write(exportContent.getBytes()); // Write content to file
                }
                finally
                {
                    fileOutputStream.close(); // Close stream, also when the write fails
                    pfd.close();
                }
                GameBridge.pickerActive = 1.0; // Signal finish to the game engine
            }
            catch (IOException | NullPointerException e)
            {
                settingsEditor.putString("backupContent", "error").commit(); // Set error status
            }
            finish(); // Finish the activity no matter what the status was
        }
        else if (requestCode == 1 && resultCode == Activity.RESULT_OK && resultData != null)
        {
            if (statusText != null)
            {
                statusText.setVisibility(View.VISIBLE); // Show the status text
            }
            // The activity stays open with the loading text until the task finishes it.
            new FileReadTask().execute(resultData.getData()); // Read the file
        }
        else
        {
            finish(); // Finish the activity no matter what the status was
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState); // Create the activity
        importStatus = 0; // Reset status
        Bundle extras = null;
        if (getIntent() != null)
        {
            extras = getIntent().getExtras(); // Get extras
        }

        // Create layout for import status information
        statusText = new TextView(this); // Status text
        // The text stays hidden until a file is actually being read.
        statusText.setVisibility(View.GONE); // Hide status text initially

        String title;
        String statusString;
        String exportTitle;
        String exportMessage;
        String importTitle;
        String importMessage;
        if (useSpanish)
        {
            title = "Cargando";
            statusString = "Cargando el archivo…";
            exportTitle = "Exportar archivo";
            exportMessage = "¿Exportar archivo de progreso a texto en el portapapeles?";
            importTitle = "Importar archivo";
            importMessage = "¿Comprobar si el portapapeles contiene texto de archivo de progreso?";
        }
        else
        {
            title = "Loading";
            statusString = "Loading the file…";
            exportTitle = "Export Save";
            exportMessage = "Export save file to clipboard as text?";
            importTitle = "Import Save";
            importMessage = "Check if clipboard contains save file text?";
        }
        setTitle(title);

        statusText.setText(statusString);
        // The one-argument setTextAppearance exists only from API 23; older devices need the form
        // that takes a Context.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            statusText.setTextAppearance(this, android.R.style.TextAppearance_Large);
        }
        else
        {
            statusText.setTextAppearance(android.R.style.TextAppearance_Large);
        }
        RelativeLayout preloadLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        preloadLayout.addView(statusText, layoutParams);
        setContentView(preloadLayout);

        String yesText;
        if (useSpanish)
        {
            yesText = "Sí";
        }
        else
        {
            yesText = "Yes";
        }
        settings = getSharedPreferences("settings", MODE_PRIVATE); // Get settings shared preferences
        settingsEditor = settings.edit(); // Enable settings editing
        if (extras != null)
        {
            exportContent = extras.getString("content"); // Kept by the intent when the activity is recreated
        }
        // Pickers are launched only on first creation. After recreation, a picker already running
        // still delivers its result through onActivityResult, so launching again would open a
        // second one.
        if (savedInstanceState == null && extras != null)
        {
            if (extras.getBoolean("backup"))
            {
                Intent intent = null;
                // ACTION_CREATE_DOCUMENT exists only from KitKat. Older devices leave intent null
                // and fall through to the alternative action and then the clipboard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    // Any MIME type is accepted, and EXTRA_TITLE suggests the file name to the
                    // picker.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_TITLE, extras.getString("name"));
                }
                // Validate that the device can open a file
                if (intent != null && intent.resolveActivity(getPackageManager()) != null)
                {
                    GameBridge.pickerActive = 1.0; // Signal active picker to the game engine
                    startActivityForResult(intent, 0);
                }
                else
                {
                    Intent altIntent = new Intent("com.example.action.CREATE_DOCUMENT");
                    altIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    altIntent.setType("*/*"); // Any file type
                    altIntent.putExtra(Intent.EXTRA_TITLE, extras.getString("name"));
                    if (altIntent.resolveActivity(getPackageManager()) != null)
                    {
                        GameBridge.pickerActive = 1.0; // Signal active picker to the game engine
                        startActivityForResult(altIntent, 0);
                    }
                    else
                    {
                        // Show dialog asking if user wants to export the file to clipboard
                        setTitle(exportTitle);
                        // This is the last fallback, used when no app handles either document
                        // action. The loading text is cleared because nothing will be read.
                        statusText.setText("");
                        new AlertDialog.Builder(this).setMessage(exportMessage)
                                .setPositiveButton(yesText, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialoginterface, int which)
                                    {
                                        // android.text.ClipboardManager is the text-only clipboard
                                        // API, which still works on old API levels.
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        clipboard.setText(exportContent); // Set clipboard text
                                        finish(); // Finish activity
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialoginterface, int which)
                            {
                                finish(); // Finish activity
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialoginterface)
                            {
                                finish(); // Finish activity
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            // Dismiss also fires after either button, so finish can run twice.
                            // Every way out of the dialog ends the activity.
                            public void onDismiss(DialogInterface dialoginterface)
                            {
                                finish(); // Finish activity
                            }
                        }).show();
                    }
                }
            }
            else if (extras.getBoolean("import"))
            {
                Intent intent = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                {
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    // Filter to only show results that can be "opened", such as a
                    // file (as opposed to a list of contacts or timezones)
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                }
                // Validate that the device can open a file
                if (intent != null && intent.resolveActivity(getPackageManager()) != null)
                {
                    GameBridge.pickerActive = 1.0; // Signal active picker to the game engine
                    startActivityForResult(intent, 1);
                }
                else
                {
                    Intent altIntent = new Intent("com.example.action.OPEN_DOCUMENT");
                    altIntent.addCategory(Intent.CATEGORY_OPENABLE);
                    altIntent.setType("*/*"); // Any file type
                    if (altIntent.resolveActivity(getPackageManager()) != null) {
                        GameBridge.pickerActive = 1.0; // Signal active picker to the game engine
                        startActivityForResult(altIntent, 1);
                    }
                    else
                    {
                        // Show dialog asking if user wants to check the clipboard for save file text
                        setTitle(importTitle);
                        statusText.setText("");
                        new AlertDialog.Builder(this).setMessage(importMessage)
                                .setPositiveButton(yesText, new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface dialoginterface, int which)
                                    {
                                        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                                        CharSequence clipText = clipboard.getText(); // Null when the clipboard is empty
                                        String content = clipText != null ? clipText.toString() : "error";
                                        // The text, or "error" for an empty clipboard, is committed
                                        // first and then read back, so GameBridge gets exactly
                                        // what is stored.
                                        settingsEditor.putString("backupContent", content).commit(); // Store clipboard text
                                        GameBridge.importedContent = settings.getString("backupContent", "error"); // Set error, if it is set
                                        importStatus = 1; // Good status
                                        finish(); // Finish activity
                                    }
                                }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialoginterface, int which)
                            {
                                finish(); // Finish activity
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            public void onCancel(DialogInterface dialoginterface)
                            {
                                finish(); // Finish activity
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener()
                        {
                            public void onDismiss(DialogInterface dialoginterface)
                            {
                                finish(); // Finish activity
                            }
                        }).show();
                    }
                }
            }
        }
        else if (savedInstanceState != null && savedInstanceState.getBoolean("showImportText"))
        {
            statusText.setVisibility(View.VISIBLE); // Show the status text
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState); // Save instance state as usual
        // Saves the static isLoading so the new instance knows a read was in progress.
        savedInstanceState.putBoolean("showImportText", isLoading); // Save isLoading
    }

    /**
     * Reads the picked file off the UI thread and stores its text under "backupContent". On the UI
     * thread it then hands that text, or "error", to GameBridge and closes the activity.
     */
    private class FileReadTask extends AsyncTask<Uri, Void, Void>
    {
        // Load file in the background
        protected Void readFile(Uri... uri)
        {
            Uri uriParsed = uri[0];
            try
            {
                ParcelFileDescriptor pfd = getContentResolver().openFileDescriptor(uriParsed, "r");
                InputStream inputStream = getContentResolver().openInputStream(uriParsed);
                // Cleared before reading so an earlier result cannot count as this one.
                importStatus = 0; // Reset import status
                if (inputStream != null)
                {
                    // Read data
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    try
                    {
                        // Each line is rejoined with "\n" and a trailing newline, so "a\r\nb"
                        // becomes "a\nb\n".
                        String data = "";
                        String line;
                        while ((line = reader.readLine()) != null)
                        {
                            data = data + line + "\n";
                            // The check runs after the line is appended, so the kept text can run
                            // slightly past 200000 characters. The rest of the file is dropped,
                            // and the import still counts as a success.
                            if (data.length() > 200000)
                            {
                                // Stop reading overly large files
                                break;
                            }
                        }
                        // Committed synchronously so handleResult reads the new value back.
                        settingsEditor.putString("backupContent", data).commit(); // Data read successfully
                        importStatus = 1; // Successfully read the file
                        reader.close(); // Close the reader
                    }
                    catch (IOException e)
                    {
                        importStatus = -1; // An error has occurred
                    }
                    inputStream.close(); // Close the input stream
                }
                else
                {
                    importStatus = -1; // An error has occurred
                }
                if (pfd != null)
                {
                    pfd.close(); // Close file descriptor, if it exists
                }
            }
            catch (IOException e)
            {
                importStatus = -1; // An error has occurred
            }
            return null;
        }

        @Override
        protected Void doInBackground(Uri... params)
        {
            return readFile(params);
        }

        // Handle result
        protected void handleResult(Void result)
        {
            super.onPostExecute(result);
            isLoading = false; // Not loading anymore!
            if (importStatus == -1)
            {
                settingsEditor.putString("backupContent", "error").commit(); // An error has occurred
            }
            GameBridge.importedContent = settings.getString("backupContent", "error"); // Set error, if it is set
            finish(); // Finish the activity
        }

        @Override
        protected void onPostExecute(Void result)
        {
            handleResult(result);
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Runs on the UI thread before the read starts, so a state save during the read
            // records it.
            isLoading = true; // Loading
        }
    }
}
