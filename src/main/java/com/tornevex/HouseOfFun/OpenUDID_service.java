/*
 * Bound service that returns a stored identifier over raw Binder transactions.
 */
package com.tornevex.HouseOfFun;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;

public class OpenUDID_service extends Service
{

    @Override
    public IBinder onBind(Intent intent)
    {
        return new Binder()
        {

            @Override
            public boolean onTransact(int code,
                                      Parcel data,
                                      Parcel reply,
                                      int flags)
            {

                // Every transaction code is answered the same way: the int at the start of data is
                // echoed, then the "openudid" string from the private "openudid_prefs" file is
                // written, or null if none is stored.
                SharedPreferences p = getSharedPreferences("openudid_prefs",
                        MODE_PRIVATE);
                reply.writeInt(data.readInt());
                reply.writeString(p.getString("openudid", null));

                return true;
            }

        };
    }

}
