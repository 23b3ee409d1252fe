package com.melrarix.muzikamo;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows an error toast.
 */
final class PlaylistErrorToastRunnable implements Runnable
{
    final Audio605513 owner;

    PlaylistErrorToastRunnable(final Audio605513 audio)
    {
        super();
        owner = audio;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.err_expanding_playlist, Toast.LENGTH_LONG).show();
    }

}
