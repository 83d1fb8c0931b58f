/*
 * Stand-in for the billing service (not rebuilt): every payment answers unpaid, so the balance
 * stays as it is.
 */
package qsbk.app.stubs;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import qsbk.app.live.R;

public class BillingStandIn {

    public static void pay(Activity activity, int requestCode) {
        Log.i("BillingStandIn", "payment " + requestCode + ": unpaid");
        Toast.makeText(activity, R.string.pay_unpaid, Toast.LENGTH_SHORT).show();
    }
}
