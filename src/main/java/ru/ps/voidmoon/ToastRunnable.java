/*
 * Shows a long toast with the message given at construction each time run is called; it must run
 * on a thread with a Looper, such as the main thread.
 */
package ru.ps.voidmoon;

import android.content.Context;
import android.widget.Toast;

public class ToastRunnable implements Runnable 
{
    private String message = "";
    private Context context;

    public ToastRunnable(final Context context, final String message){
        this.message = message;
        this.context = context;
    }

    @Override
    public void run()
    {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
