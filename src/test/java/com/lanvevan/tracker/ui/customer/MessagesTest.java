package com.lanvevan.tracker.ui.customer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.tabs.TabLayout;
import com.lanvevan.tracker.R;
import com.lanvevan.tracker.ScreenTestSupport;
import com.lanvevan.tracker.model.MessageListEntry;
import com.lanvevan.tracker.ui.common.MainBaiduActivity;
import com.lanvevan.tracker.ui.common.WelcomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import in.srain.cube.views.ptr.PtrFrameLayout;
import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Me's messages, and a message's push that opens one, against the stand-in server. */
public class MessagesTest extends ScreenTestSupport {
    private static final String NEWEST = "Van 01 entered geofence Depot West at 07:42.";
    private MainBaiduActivity home;
    private MessageListActivity list;
    private ListView listView;

    /**
     * The pull-to-refresh header moves with a scroller that posts itself again at once until its
     * time is up, which never comes while the looper idles at a stopped clock. So once the list
     * is open the clock runs here, 10 ms a step, with frames only as it moves.
     */
    private static void run(long millis) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long t = 0; t < millis; t += 10) {
            for (int i = 0; i < 1000 && !looper.isIdle(); i++) {
                looper.runOneTask();
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
        }
    }

    /** Runs the clock until the condition holds (answers come from the server's thread). */
    private static void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
            }
            run(20);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void resumeFrames() {
        ShadowChoreographer.setPaused(false);
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
    }

    /**
     * Me tab, whose messages row shows the unread badge; the row opens the list (on a touch
     * screen, where lists select no row) with its first page.
     */
    private void openMessages() {
        ((TabLayout) home.findViewById(R.id.tablayout)).getTabAt(3).select();
        waitFor(() -> home.findViewById(R.id.v_message_staus).isShown());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        ShadowChoreographer.setPaused(true);
        click(home, R.id.rly_message);
        list = next(MessageListActivity.class);
        listView = list.findViewById(R.id.rotate_header_list_view);
        runUntil(() -> rows() == 30);
    }

    private int rows() {
        return listView.getCount() - listView.getFooterViewsCount();
    }

    private MessageListEntry.RecordBean row(int position) {
        return (MessageListEntry.RecordBean) listView.getItemAtPosition(position);
    }

    private TextView footer() {
        return (TextView) listView.getAdapter().getView(listView.getCount() - 1, null, listView);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void toTop() {
        listView.setSelection(0);
        run(100);
    }

    /** A finger drags the list down by 600 px and lets go. */
    private void pullDown() {
        PtrFrameLayout frame = list.findViewById(R.id.rotate_header_list_view_frame);
        long t = SystemClock.uptimeMillis();
        float x = frame.getWidth() / 2f;
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int i = 1; i <= 12; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, 20 + i * 50, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, x, 620, 0));
    }

    private boolean refreshing() {
        return ((PtrFrameLayout) list.findViewById(R.id.rotate_header_list_view_frame)).isRefreshing();
    }

    @Test
    public void meListsPagesReadsCopiesRefreshesAndDeletesMessages() {
        home = loginToHome("customer1", "tracker1");
        openMessages();
        runUntil(() -> text(list, R.id.tabs_title).equals("Messages (3 unread)"));
        assertEquals(NEWEST, row(0).getContent());
        assertEquals(list.getString(R.string.loadMore), footer().getText().toString());

        // At the end of the list, "load more": the five older ones follow, and that is all.
        listView.setSelection(listView.getCount() - 1);
        run(100);
        View more = listView.getChildAt(listView.getChildCount() - 1);
        assertTrue(more.isShown() && more == footer());
        more.performClick();
        runUntil(() -> rows() == 35);
        assertEquals("Van 01 left geofence Depot West at 07:55.", row(34).getContent());
        assertEquals(list.getString(R.string.allDataLoad), footer().getText().toString());

        // Tap the newest (unread): its text in a dialog whose button copies it; one unread less.
        toTop();
        listView.performItemClick(listView.getChildAt(0), 0, listView.getItemIdAtPosition(0));
        assertEquals(NEWEST, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        ClipboardManager clipboard = list.getSystemService(ClipboardManager.class);
        assertEquals(NEWEST, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        runUntil(() -> text(list, R.id.tabs_title).equals("Messages (2 unread)"));
        assertEquals(View.INVISIBLE, listView.getChildAt(0).findViewById(R.id.v_message_unread).getVisibility());

        // Pull down: the first page again, as the server now has it (the newest is read).
        run(1500);
        pullDown();
        runUntil(() -> rows() == 30);
        assertEquals(1, row(0).getReadstatus());
        assertEquals(list.getString(R.string.loadMore), footer().getText().toString());

        // Long-press: nothing goes without the confirmation; confirmed, the message is gone.
        run(1500);
        String second = row(1).getContent();
        listView.getChildAt(1).performLongClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_undone).performClick();
        run(500);
        assertEquals(second, row(1).getContent());
        listView.getChildAt(1).performLongClick();
        assertEquals(list.getString(R.string.deleteMessageTip),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_content)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_done).performClick();
        runUntil(() -> !second.equals(row(1).getContent()));
        assertEquals(30, rows());
        for (int i = 0; i < rows(); i++) {
            assertFalse(second.equals(row(i).getContent()));
        }
    }

    @Test
    public void aFailedRefreshEndsSoTheNextPullIsTaken() {
        home = loginToHome("customer1", "tracker1");
        openMessages();
        run(1500);
        int port = server.port();
        server.stop();
        pullDown();
        runUntil(() -> list.getString(R.string.netError).equals(ShadowToast.getTextOfLatestToast()));
        run(1500);
        assertFalse(refreshing());

        // The server is back but has lost the session: the answer is an error code.
        server = StubServer.start(port);
        pullDown();
        runUntil(() -> list.getString(R.string.code10002).equals(ShadowToast.getTextOfLatestToast()));
        run(1500);
        assertFalse(refreshing());
        assertEquals(30, rows());
    }

    @Test
    public void pushOfAMessageOpensItAndMarksItRead() {
        home = loginToHome("customer1", "tracker1");
        Intent push = new Intent(app, WelcomeActivity.class).putExtra("type", "2").putExtra("id", "5004");
        Robolectric.buildActivity(WelcomeActivity.class, push).setup();
        idleFor(1000);
        MessageDetialActivity detail = next(MessageDetialActivity.class);
        waitFor(() -> text(detail, R.id.tv_message_content).equals("Van 01 ignition off at 17:49 after 9 h 51 min of work."));
        assertTrue(text(detail, R.id.tv_message_time).length() > 0);

        openMessages();
        runUntil(() -> text(list, R.id.tabs_title).equals("Messages (2 unread)"));
    }
}
