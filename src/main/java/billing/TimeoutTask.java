/*
 * Runnable that, when run, cancels a still-pending future with interruption, passes a message to
 * zzb.zzo, and then runs an optional fallback.
 */
package billing;

import com.google.android.gms.internal.play_billing.zzb;

import java.util.concurrent.Future;

public final class TimeoutTask implements Runnable {
    public final Future future;
    public final Runnable runnable;

    public TimeoutTask(Future future, Runnable runnable) {
        this.future = future;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        Future future = this.future;
        Runnable runnable = this.runnable;

        // A future that is already done or cancelled is left alone, and the fallback does not run.
        if(!future.isDone() && !future.isCancelled()) {
            future.cancel(true);
            zzb.zzo("BillingClient", "Async task is taking too long, cancel it!");
            // The fallback may be null, in which case only the cancel happens.
            if (runnable != null) {
                runnable.run();
            }

        }
    }
}
