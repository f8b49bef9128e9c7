// Stand-in for PayCards' card recognizer (cards.pay:paycardsrecognizer): no package registry
// serves it, and it scans with the camera. The Builder makes an Intent for a scan screen that
// nothing on this machine answers; a result comes back as a Card under RESULT_PAYCARDS_CARD.
package cards.pay.paycardsrecognizer.sdk;

import android.content.Context;
import android.content.Intent;

public final class ScanCardIntent {

    /** Action of the scan screen; no activity here handles it. */
    public static final String ACTION_SCAN_CARD = "cards.pay.paycardsrecognizer.sdk.SCAN_CARD";

    /** Extra of the result Intent holding the scanned {@link Card}. */
    public static final String RESULT_PAYCARDS_CARD = "RESULT_PAYCARDS_CARD";

    private ScanCardIntent() {
    }

    public static final class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Intent build() {
            return new Intent(ACTION_SCAN_CARD).setPackage(context.getPackageName());
        }
    }
}
