/*
 * Stand-in for the phone maker's android.provider.oppo.Telephony (framework code that cannot be had).
 * Called members only: SIMInfo hands on to the platform's SubscriptionManager, Sms.Inbox.addMessage
 * inserts into the platform's SMS inbox.
 */
package android.provider.oppo;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.List;

public final class Telephony {

    private Telephony() {
    }

    public static final class SIMInfo {
        public long mSimId;
        public String mDisplayName;
        public int mSlot;

        private static SIMInfo from(SubscriptionInfo info) {
            if (info == null) {
                return null;
            }
            SIMInfo sim = new SIMInfo();
            sim.mSimId = info.getSubscriptionId();
            sim.mDisplayName = info.getDisplayName() == null ? null : info.getDisplayName().toString();
            sim.mSlot = info.getSimSlotIndex();
            return sim;
        }

        public static SIMInfo getSIMInfoBySlot(Context context, int slot) {
            return from(SubscriptionManager.from(context).getActiveSubscriptionInfoForSimSlotIndex(slot));
        }

        public static SIMInfo getSIMInfoById(Context context, long simId) {
            return from(SubscriptionManager.from(context).getActiveSubscriptionInfo((int) simId));
        }

        public static int getSlotById(Context context, long simId) {
            SIMInfo sim = getSIMInfoById(context, simId);
            return sim == null ? -1 : sim.mSlot;
        }

        public static List<SIMInfo> getInsertedSIMList(Context context) {
            List<SIMInfo> sims = new ArrayList<SIMInfo>();
            List<SubscriptionInfo> infos = SubscriptionManager.from(context).getActiveSubscriptionInfoList();
            if (infos != null) {
                for (SubscriptionInfo info : infos) {
                    sims.add(from(info));
                }
            }
            return sims;
        }
    }

    public static final class Sms {
        private Sms() {
        }

        public static final class Inbox {
            private Inbox() {
            }

            public static Uri addMessage(ContentResolver resolver, String address, String body,
                    String subject, Long date, boolean read, int simId) {
                ContentValues values = new ContentValues();
                values.put(android.provider.Telephony.Sms.ADDRESS, address);
                values.put(android.provider.Telephony.Sms.BODY, body);
                values.put(android.provider.Telephony.Sms.SUBJECT, subject);
                values.put(android.provider.Telephony.Sms.DATE, date);
                values.put(android.provider.Telephony.Sms.READ, read ? 1 : 0);
                values.put(android.provider.Telephony.Sms.SUBSCRIPTION_ID, simId);
                return resolver.insert(android.provider.Telephony.Sms.Inbox.CONTENT_URI, values);
            }
        }
    }
}
