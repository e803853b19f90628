/*
 * Robolectric tests for the rules behind the phone book: matching logged calls to contacts and
 * capping the log at 50, grouping contacts under first-letter headers, filtering them by search
 * text, logging calls from phone-state changes, and classifying mobile numbers. The tests borrow
 * their seeding and input helpers from PhoneBookJobsTest and use start, text and app from
 * AppHarness. Each test writes its contacts or calls to the database before it starts the
 * activity, so the screen reads that data when it is built.
 */
package com.evvatec.MojPlus;

import static com.evvatec.MojPlus.PhoneBookJobsTest.appContact;
import static com.evvatec.MojPlus.PhoneBookJobsTest.click;
import static com.evvatec.MojPlus.PhoneBookJobsTest.db;
import static com.evvatec.MojPlus.PhoneBookJobsTest.phoneState;
import static com.evvatec.MojPlus.PhoneBookJobsTest.row;
import static com.evvatec.MojPlus.PhoneBookJobsTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.evvatec.MojPlus.activity.PhoneBookMainActivity;
import com.evvatec.MojPlus.helper.Common;
import com.evvatec.MojPlus.model.PhoneCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Comparator;
import java.util.List;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** The rules under the phone book: call matching and cap, headers, search, call types, mobile numbers. */
@RunWith(RobolectricTestRunner.class)
public class PhoneBookRulesTest extends AppHarness {

    /**
     * Short names for the phone-state extras. phoneState feeds them in the order a real call would
     * produce them.
     */
    static final String RINGING = TelephonyManager.EXTRA_STATE_RINGING;
    static final String OFFHOOK = TelephonyManager.EXTRA_STATE_OFFHOOK;
    static final String IDLE = TelephonyManager.EXTRA_STATE_IDLE;

    @Test
    public void recentCallsAreMatchedToContactsAndCappedAt50() {
        // The number is padded with spaces, yet calls to 041111111 still show as Ana. So matching
        // ignores the padding.
        appContact("Ana", " 041111111 ", "", 0, false);
        // The first number is the literal text "null", so Bor's calls can only match through the
        // second number.
        appContact("Bor", "null", "014444444", 0, false);
        for (int t = 1; t <= 55; t++) {
            PhoneCall pc = new PhoneCall();
            // With t%3, t=54 gives Ana with type 2, t=55 gives Bor with type 3, and t=53 gives the
            // unknown number 0310000 followed by 53, with type 3.
            pc.setNumber(t % 3 == 0 ? "041111111" : t % 3 == 1 ? "014444444" : "0310000" + t);
            pc.setCallType(t % 3 == 0 ? 2 : 3);
            pc.setTimestamp(t);
            db().addPhoneCall(pc);
        }
        PhoneBookMainActivity a = start(PhoneBookMainActivity.class, new Intent());
        click(a, R.id.btnRecentCalls);
        ListView list = a.findViewById(R.id.listviewPhoneBookRecent);
        assertEquals(50, list.getAdapter().getCount());
        List<PhoneCall> kept = db().getPhoneCalls();
        assertEquals(50, kept.size());
        // Of the 55 calls stored, the five oldest (timestamps 1 to 5) are dropped. The last kept
        // entry, the oldest remaining, therefore has timestamp 6.
        assertEquals(6, kept.get(49).getTimestamp());
        // Rows run newest first: t=55 is Bor, t=54 is Ana, and t=53 has no contact, so it shows
        // its raw number.
        assertEquals("Bor", text(row(list, 0), R.id.tvContact));
        assertEquals("Ana", text(row(list, 1), R.id.tvContact));
        // Ana's call has type 2, which is the type drawn with the red_ts timestamp colour.
        assertEquals(app.getColor(R.color.red_ts), ((TextView) row(list, 1).findViewById(R.id.tvTimestamp)).getCurrentTextColor());
        assertEquals("031000053", text(row(list, 2), R.id.tvContact));
    }

    @Test
    public void headersGroupByFirstLetterAndSearchFiltersByNamePart() {
        appContact("čebela", "041000001", "", 0, false);
        appContact("ana", "041000002", "", 0, false);
        appContact("Bor", "041000003", "", 0, false);
        appContact("bojan", "041000004", "", 0, false);
        PhoneBookMainActivity a = start(PhoneBookMainActivity.class, new Intent());
        StickyListHeadersListView list = a.findViewById(R.id.listviewPhoneBookApp);
        StickyListHeadersAdapter adapter = (StickyListHeadersAdapter) list.getAdapter();
        // The header id is the upper-case first letter as a char, so "ana" sorts first and its id
        // is 'A'.
        assertEquals('A', adapter.getHeaderId(0));
        // "Bor" and "bojan" share one header even though their cases differ.
        assertEquals(adapter.getHeaderId(1), adapter.getHeaderId(2));
        assertEquals("B", text(adapter.getHeaderView(2, null, list), R.id.text));
        // Č gets its own header after B, so "čebela" sorts after the B names rather than at the
        // end of the alphabet.
        assertEquals("Č", text(adapter.getHeaderView(3, null, list), R.id.text));

        // "BO" matches both "Bor" and "bojan", so search ignores case.
        type(a, R.id.etContactSearch, "BO");
        assertEquals(2, list.getAdapter().getCount());
        // "ela" sits inside "čebela", so any part of the name matches, not only its start.
        type(a, R.id.etContactSearch, "ela");
        assertEquals("čebela", list.getAdapter().getItem(0));
        type(a, R.id.etContactSearch, "x");
        assertEquals(0, list.getAdapter().getCount());
        type(a, R.id.etContactSearch, "");
        assertEquals(4, list.getAdapter().getCount());
    }

    @Test
    public void callReceiverLogsMissedAndAnsweredCallsOnly() throws Exception {
        // A call that rings and then goes idle with no off-hook state is logged as missed, type 2.
        phoneState(RINGING, "041111111");
        phoneState(IDLE, null);
        // Ringing, then off-hook, then idle is logged as answered, type 3.
        phoneState(RINGING, "031222333");
        phoneState(OFFHOOK, null);
        phoneState(IDLE, null);
        // Going off-hook without ringing first is logged as nothing.
        phoneState(OFFHOOK, null);
        phoneState(IDLE, null);
        // A ringing call with an empty number is not logged, and neither is the null state below.
        phoneState(RINGING, "");
        phoneState(IDLE, null);
        phoneState(RINGING, "070123456");
        phoneState(IDLE, null);
        phoneState(null, null);
        List<PhoneCall> calls = db().getPhoneCalls();
        assertEquals(3, calls.size());
        // Sorting by database id puts the calls back in the order they were logged.
        calls.sort(Comparator.comparingInt(PhoneCall::getId));
        StringBuilder log = new StringBuilder();
        for (PhoneCall c : calls) {
            log.append(c.getNumber()).append('=').append(c.getCallType()).append(' ');
        }
        assertEquals("041111111=2 031222333=3 070123456=2 ", log.toString());
        // Each logged call sends one "callRecived" broadcast, so three logged calls give three
        // broadcasts.
        long refreshes = shadowOf(app).getBroadcastIntents().stream().filter(i -> "callRecived".equals(i.getAction())).count();
        assertEquals(3, refreshes);
    }

    @Test
    public void mobileNumbersAreTheSlovenianMobilePrefixes() {
        // Null and empty input count as mobile, as do numbers starting 031, 040, 041, 051 and 070.
        for (String n : new String[]{null, "", "031987654", "040123456", "041123456", "051000000", "070123456"}) {
            assertTrue(n, Common.isNumberMobile(n));
        }
        // A landline (01), an 080 number, an international +386 form and a short number are all
        // rejected.
        for (String n : new String[]{"014444444", "080123456", "+38641123456", "112"}) {
            assertFalse(n, Common.isNumberMobile(n));
        }
    }
}
