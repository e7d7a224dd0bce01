package stubs;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for Google Play services (a host program this machine lacks) behind the real SMS Retriever
 * client: starting the retriever succeeds, and deliver sends the SMS_RETRIEVED_ACTION broadcast with a
 * Status and the message, as Play services does when the SMS arrives.
 */
@Implements(SmsRetriever.class)
public class PlayServices {

    @Implementation
    protected static SmsRetrieverClient getClient(Context context) {
        return new SmsRetrieverClient(context) {
            @Override
            public Task<Void> startSmsRetriever() {
                return Tasks.forResult(null);
            }

            @Override
            public Task<Void> startSmsUserConsent(String sender) {
                return Tasks.forResult(null);
            }
        };
    }

    public static void deliver(Context context, int statusCode, String message) {
        // Sent in this process, so the sender must hold the permission that Play services holds.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(SmsRetriever.SEND_PERMISSION);
        context.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(statusCode))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, message));
    }
}
