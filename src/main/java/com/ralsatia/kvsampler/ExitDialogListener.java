/*
 * Click handler for a dialog button that finishes the activity it was built with, whichever dialog
 * or button fired it.
 */
package com.ralsatia.kvsampler;

import android.content.DialogInterface;

final class ExitDialogListener implements DialogInterface.OnClickListener 
{
    final KVSamplerActivity activity;

    ExitDialogListener( KVSamplerActivity a )
    {
    	activity = a;
    }
    
    @Override public final void onClick( DialogInterface dialog, int which )
    { 
        activity.finish();
    }
}
