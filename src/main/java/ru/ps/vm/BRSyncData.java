/*
 * Receives broadcasts but ignores each intent, so delivery has no effect.
 */
package ru.ps.vm;

import ru.ps.voidmoon.*;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BRSyncData extends BroadcastReceiver
{
    /**
     * The public no-argument constructor lets Android instantiate the receiver.
     */
    public BRSyncData()
    {
        super();
    }

    @Override
    public void onReceive(Context aContext, Intent aIntent)
    {
    }
}
