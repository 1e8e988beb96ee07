/*
 * Declares what a plugin supplies: a name, id and version strings, init and teardown with a
 * Context, activation and deactivation, and handling of forwarded activity results and new
 * intents.
 */
package com.caltanix.mosdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public interface MOPlugin {
    public String pluginName();
    public String pluginId();
    public String pluginVersion();
    public String pluginInVersion();

    public boolean pluginInit(Context context);
    public void pluginDestory();
    public void pluginOnDestroy(Context context);

    public boolean pluginActived(Context context);
    public boolean pluginInactived(Context context);

    public boolean pluginActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
    public boolean pluginNewIntent(Activity activity, final Intent intent);
}
