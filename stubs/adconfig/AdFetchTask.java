// Stand-in for the ad configuration server: none can be reached here, so the stored configuration stays as it is.
package adconfig;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

/**
 * The periodic ad configuration update. No ad configuration server is reachable from this build,
 * so the stored configuration stays as it is; the open activities are told to reread it.
 */
public class AdFetchTask extends AsyncTask<Context, Void, Context> {
    private static final String CONFIG_UPDATE = "a4u_config_updated";
    private static volatile boolean running;
    private final byte appType;

    public AdFetchTask(byte appType) {
        this.appType = appType;
        running = true;
    }

    public static boolean isRunning() {
        return running;
    }

    @Override
    protected Context doInBackground(Context... contexts) {
        Log.i("AdFetchTask", "Ad configuration kept for app type " + appType);
        return contexts[0].getApplicationContext();
    }

    @Override
    protected void onPostExecute(Context context) {
        running = false;
        context.sendBroadcast(new Intent(CONFIG_UPDATE).setPackage(context.getPackageName()));
    }
}
