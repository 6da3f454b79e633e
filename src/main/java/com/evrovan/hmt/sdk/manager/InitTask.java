/*
 * Performs SDK setup on the manager's single-thread pool: the settings store first, then the local
 * database, spam filter and number repository, each given the caller's context.
 */
package com.evrovan.hmt.sdk.manager;

import android.content.Context;

import com.evrovan.hmt.sdk.local.LocalDatabase;
import com.evrovan.hmt.sdk.repository.NumberRepository;
import com.evrovan.hmt.sdk.charmap.SpamFilter;
import com.evrovan.hmt.sdk.util.SettingStore;

final class InitTask  implements Runnable
{
	final HmtSdkManager manager;
    private final Context context;

    InitTask(HmtSdkManager manager, Context context)
    {
        this.manager = manager;
        this.context = context;
    }

    @Override
    public final void run()
    {
        SettingStore.prepare();
        SettingStore.init(context);
        LocalDatabase.getInstance().init(context);
        SpamFilter.getInstance().init(context);
        NumberRepository.getInstance().init(context);
        // Set last, so isInit turns true only after every step above has finished; an exception in
        // any step leaves it null.
        manager.mContext = context;
    }
}
