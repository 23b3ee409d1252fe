/*
 * Keeps the owning screen and, when run, closes its dialog 3 before showing a long toast.
 */
package com.melrarix.muzikamo;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows an error toast.
 */
final class TrackInfoErrorRunnable implements Runnable
{
    final Audio605513 owner;

    TrackInfoErrorRunnable(final Audio605513 audio)
    {
        super();
        owner = audio;
    }
    
    @Override
    public final void run()
    {
        // This is the same dialog id that TrackInfoListener removes before it shows its result.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.err_expanding_playlist, Toast.LENGTH_LONG).show();
    }

}
