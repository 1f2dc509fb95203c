/*
 * Drives the debug log window. A deep link carrying mzDebugModel=on adds a LogFloatingView to the
 * activity's content view. Each network line that Logger records is then shown in it, followed by
 * CRLF. The tests click its buttons, type a search term, drag it, and toggle logcat output with
 * setLogEnabled. Because UI work is queued on Robolectric's main looper, the tests idle that
 * looper before reading any view state.
 */
package com.tordevel.sitesdk.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import app.floatingview.FloatingViewManager;
import app.floatingview.LogFloatingView;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.tordevel.sitesdk.util.Logger;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class LogWindowTest extends SdkTestCase {

    /**
     * Set by openWindow; the other tests act on it.
     */
    public LogFloatingView window;

    /** Opens the log window with a debug deep link, then waits for the init event's lines. */
    public void openWindow(String site) throws Exception {
        startInActivity(site);
        sdk.trackDeeplink(new Intent(Intent.ACTION_VIEW, Uri.parse("demo://open?mzDebugModel=on")), activity);
        FrameLayout content = activity.findViewById(android.R.id.content);
        // The window is taken as the content view's last child, which relies on it being added
        // after every other child.
        window = (LogFloatingView) content.getChildAt(content.getChildCount() - 1);
        assertSame(content, window.getParent());
        // The init event's /track_ajax line shows that the window is receiving log lines.
        awaitLog("/track_ajax\ntid=dc-" + site + "&t=init");
    }

    /** Waits, running the main looper, until the log window shows part. */
    public void awaitLog(String part) throws Exception {
        // Up to 100 rounds of 100 ms, about 10 s in all. Queued text updates only run when the
        // main looper is idled.
        for (int i = 0; i < 100 && !window.logText.getText().toString().contains(part); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(window.logText.getText().toString().contains(part));
    }

    @Test
    public void debugLinkOpensTheWindowThatShowsEachNetworkLine() throws Exception {
        openWindow("windowsite");
        sdk.trackEvent("in-the-log", "act", null, null, null);
        awaitLog("&ec=in-the-log&");
        // A Logger line is a millisecond timestamp, "[network] [code] = 200" with two spaces after
        // it, then the URL, a newline and the body.
        String line = Logger.list.stream().filter(l -> l.contains("/collect\ntid=dc-windowsite&t=event&")).findFirst().get();
        assertTrue(line.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} \\[network\\] \\[code\\] = 200  "
                + "https://tracking.example/collect\ntid=dc-windowsite&t=event&.*&ec=in-the-log&.*"));
        assertTrue(window.logText.getText().toString().contains(line + "\r\n"));
    }

    @Test
    public void buttonsMinimiseRestoreAndClear() throws Exception {
        openWindow("buttonsite");
        // Clicking iconView minimises the window: relRoot and iconView are hidden and only
        // iconLeft shows. Clicking iconLeft reverses this, and root goes back to full width.
        window.iconView.performClick();
        assertEquals(View.GONE, window.relRoot.getVisibility());
        assertEquals(View.GONE, window.iconView.getVisibility());
        assertEquals(View.VISIBLE, window.iconLeft.getVisibility());

        window.iconLeft.performClick();
        assertEquals(View.VISIBLE, window.relRoot.getVisibility());
        assertEquals(View.VISIBLE, window.iconView.getVisibility());
        assertEquals(View.GONE, window.iconLeft.getVisibility());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, window.root.getLayoutParams().width);

        // Clearing empties both the shown text and Logger.list. The idle lets the queued text
        // update run first.
        window.delButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", window.logText.getText().toString());
        assertTrue(Logger.list.isEmpty());
    }

    @Test
    public void searchHighlightsTheTermAndCountsIt() throws Exception {
        openWindow("searchsite");
        window.searchText.setText("searchsite");
        String text = window.logText.getText().toString();
        // Splitting with limit -1 keeps the trailing empty piece, so "x searchsite y searchsite"
        // gives 3 pieces, that is 2 matches. At least two lines carry the tid.
        int count = text.split("searchsite", -1).length - 1;
        assertTrue(count >= 2);
        assertEquals(String.valueOf(count), window.sizeText.getText().toString());
        Spanned shown = (Spanned) window.logText.getText();
        int marked = 0;
        // Each match must carry a ClickableSpan that paints it red, and no more and no fewer
        // matches than sizeText reports.
        for (ClickableSpan span : shown.getSpans(0, shown.length(), ClickableSpan.class)) {
            if ("searchsite".equals(text.substring(shown.getSpanStart(span), shown.getSpanEnd(span)))) {
                TextPaint paint = new TextPaint();
                span.updateDrawState(paint);
                assertEquals(Color.RED, paint.getColor());
                marked++;
            }
        }
        assertEquals(count, marked);

        window.searchText.setText("");
        assertEquals("0", window.sizeText.getText().toString());
    }

    @Test
    public void windowFollowsADragAndSnapsToTheNearerSide() throws Exception {
        openWindow("dragsite");
        // A fixed 100 x 100 size, laid out by the idle, makes maxX (parent width minus window
        // width) predictable.
        FloatingViewManager.getInstance().setDefaultParams(new FrameLayout.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();
        int maxX = ((View) window.getParent()).getWidth() - window.getWidth();
        float startX = window.getX();
        float startY = window.getY();

        touch(MotionEvent.ACTION_DOWN, 10, 300);
        // The window follows the raw touch delta: (10,300) to (200,250) moves it by +190 in x and
        // -50 in y.
        touch(MotionEvent.ACTION_MOVE, 200, 250);
        assertEquals(startX + 190, window.getX(), 0.01);
        assertEquals(startY - 50, window.getY(), 0.01);
        touch(MotionEvent.ACTION_UP, 200, 250);
        // On release it animates to the nearer side and stops 13 px from the edge, with y
        // unchanged. The one-second idle lets the animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(maxX - 13, window.getX(), 0.01);
        assertEquals(startY - 50, window.getY(), 0.01);

        touch(MotionEvent.ACTION_DOWN, 200, 250);
        // Dropping near the left edge, at x=20, snaps the window to x=13 instead.
        touch(MotionEvent.ACTION_MOVE, 20, 250);
        touch(MotionEvent.ACTION_UP, 20, 250);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(13, window.getX(), 0.01);
    }

    @Test
    public void setLogEnabledTurnsLoggingOnAndOff() throws Exception {
        startInActivity("logsite");
        sdk.setLogEnabled(true);
        sdk.trackEvent("logged", "act", null, null, null);
        // Awaiting each /track_ajax post shows that the event was sent.
        awaitBody("/track_ajax", "ec=logged");
        sdk.setLogEnabled(false);
        sdk.trackEvent("not-logged", "act", null, null, null);
        awaitBody("/track_ajax", "ec=not-logged");
        // The pause leaves time for any late log line before its absence is checked.
        Thread.sleep(200);
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("[network]") && l.msg.contains("ec=logged")));
        assertFalse(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("ec=not-logged")));
    }

    public void touch(int action, float rawX, float rawY) {
        long now = SystemClock.uptimeMillis();
        // MotionEvent.obtain sets x and y, and with no offset its raw position is the same, which
        // is what the window reads.
        MotionEvent event = MotionEvent.obtain(now, now, action, rawX, rawY, 0);
        window.onTouchEvent(event);
        event.recycle();
    }
}
