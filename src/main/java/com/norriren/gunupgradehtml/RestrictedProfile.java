/*
 * Answers the system's request for restriction entries with one boolean, "blood", defaulting to
 * true, so a restricted profile can switch the blood effect on or off.
 */
package com.norriren.gunupgradehtml;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionEntry;
import android.os.Bundle;

import java.util.ArrayList;

// Restricted profile support
public class RestrictedProfile extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if(Intent.ACTION_GET_RESTRICTION_ENTRIES.equals(intent.getAction()))
        {
            // Blood effect boolean
            RestrictionEntry blood = new RestrictionEntry("blood", true);
            blood.setTitle("Blood Effect");

            blood.setDescription("Display a blood effect when characters are hit.");

            ArrayList<RestrictionEntry> entries = new ArrayList<>();
            // The list holds this same object, so the selected state set below still reaches the
            // result.
            entries.add(blood);

            // Use the same key as above here
            blood.setSelectedState(intent.getBundleExtra(Intent.EXTRA_RESTRICTIONS_BUNDLE).getBoolean("blood",
                    true));

            Bundle resultBundle = new Bundle();
            resultBundle.putParcelableArrayList(Intent.EXTRA_RESTRICTIONS_LIST, entries);
            // The entries go back in the result extras under EXTRA_RESTRICTIONS_LIST, with no
            // result data string.
            setResult(Activity.RESULT_OK, null, resultBundle);
        }
    }
}
