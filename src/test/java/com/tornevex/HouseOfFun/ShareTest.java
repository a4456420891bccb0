package com.tornevex.HouseOfFun;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.tornevex.HouseOfFun.host.AndroidHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** J20: sharing, mail and SMS start their intents through a chooser. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private HOFActivity activity;

    @Before
    public void launch() throws Exception {
        activity = AndroidHost.launch(AndroidHost.launcherIntent()).get();
    }

    /** The engine calls from its own thread; the activity starts what it posted. */
    private Intent chosen(Runnable call, String title) throws InterruptedException {
        Thread engine = new Thread(call);
        engine.start();
        engine.join(10000);
        ShadowLooper.idleMainLooper();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(title, chooser.getStringExtra(Intent.EXTRA_TITLE));
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void engineSharesAMessage() throws Exception {
        Intent send = chosen(() -> HOFActivity.ShareMessage("Join me at House of Fun!"), "Join me at House of Fun!");
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("Join me at House of Fun!", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mailAndSmsCarryTheirFields() throws Exception {
        Intent mail = chosen(() -> Utility.SendEmail("Here is a gift", "friend@example.com", "Gift"), "Send mail...");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertEquals("Here is a gift", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"friend@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Gift", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue((mail.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        Intent bare = chosen(() -> Utility.SendEmail("Hi", "", ""), "Send mail...");
        assertFalse(bare.hasExtra(Intent.EXTRA_EMAIL));
        assertFalse(bare.hasExtra(Intent.EXTRA_SUBJECT));

        Intent sms = chosen(() -> Utility.SendSms("Code 1234"), "Send sms...");
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Code 1234", sms.getStringExtra("sms_body"));
    }

    @Test
    public void withNothingToHandleThemMailAndSmsShowAToast() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Utility.SendEmail("Hi", "", "");
        ShadowLooper.idleMainLooper();
        assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
        Utility.SendSms("Hi");
        ShadowLooper.idleMainLooper();
        assertEquals("SMS faild, please try again later!", ShadowToast.getTextOfLatestToast());
    }
}
