/*
 * A draggable panel that lists the lines in Logger.list. It lets the user search them with
 * highlighting and a match count, clear them, and fold the panel down to a small icon. LogHandler
 * rebuilds the whole text from Logger.list on every message. The search box keeps Logger.keylist
 * and Logger.colorlist in step with matchedKeys, which holds the one current search term or
 * nothing. Every access to these shared lists in this class runs inside synchronized
 * (Logger.list).
 */
package app.floatingview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.DrawableRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.tordevel.sitesdk.R;
import com.tordevel.sitesdk.floatingview.MyScrollView;
import com.tordevel.sitesdk.util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * 用来显示醒目日志的浮动窗口View
 *
 */

public class LogFloatingView extends MagnetView {
    public final ImageView iconView;
    public RelativeLayout relRoot;
    public TextView logText;
    public EditText searchText;
    public TextView sizeText;
    public RelativeLayout root;
    public ImageView iconLeft;
    /**
     * Static and reassigned by each constructor call, so messages reach the panel built last.
     * Handler() binds to the constructing thread's Looper, so that thread must have one.
     */
    public static Handler logHandler;
    public ImageView delButton;
    public MyScrollView scrollView;
    /**
     * Holds the active search term, and afterTextChanged keeps it at zero or one entries. Each
     * constructor replaces it with a new empty list.
     */
    public static LinkedList<String> matchedKeys;

    @SuppressLint("WrongViewCast")
    public LogFloatingView(@NonNull Context context, @LayoutRes int layoutResId) {
        super(context, null);
        // The layout is inflated straight into this view, so the findViewById calls below search
        // its new children.
        inflate(context, layoutResId, this);
        logHandler = new LogHandler();
        matchedKeys = new LinkedList<>();
        iconView = findViewById(R.id.icon);
        logText = findViewById(R.id.log_text);
        relRoot = findViewById(R.id.rel_root);
        root = findViewById(R.id.root);
        iconLeft = findViewById(R.id.iconleft);
        scrollView = findViewById(R.id.scrollid);
        searchText = findViewById(R.id.search_text);
        sizeText = findViewById(R.id.sizetext);
        delButton = findViewById(R.id.del_bt);
        logText.setTextIsSelectable(true);
        //最小化按钮
        iconView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Minimising hides the log area and the minimise icon and shrinks root to 1×1
                // instead of hiding it, which leaves only iconLeft visible as the restore button.
                relRoot.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                RelativeLayout.LayoutParams fl_params = (RelativeLayout.LayoutParams) root.getLayoutParams();
                fl_params.width = 1;
                fl_params.height = 1;
                root.setLayoutParams(fl_params);
                iconLeft.setVisibility(View.VISIBLE);
                hideKeyboard(iconLeft);      //隐藏软键盘
            }
        });
        iconLeft.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                relRoot.setVisibility(View.VISIBLE);
                iconView.setVisibility(View.VISIBLE);
                iconLeft.setVisibility(View.GONE);
                RelativeLayout.LayoutParams fl_params = (RelativeLayout.LayoutParams) root.getLayoutParams();
                fl_params.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                // Restore always uses full width and a fixed height of 1100 px. It does not
                // remember the size from before minimising.
                fl_params.height = 1100;
                root.setLayoutParams(fl_params);
            }
        });
        //清屏操作
        delButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The log and both highlight lists are cleared together under the lock, then
                // LogHandler redraws an empty text. The "clear" payload is never read; any message
                // triggers a full redraw. The setText("") below fires afterTextChanged at once on
                // this thread. The monitor is reentrant, and with matchedKeys already empty that
                // pass only redraws.
                synchronized (Logger.list) {
                    Logger.list.clear();
                    Logger.colorlist.clear();
                    Logger.keylist.clear();
                    matchedKeys.clear();
                    Message message = logHandler.obtainMessage();
                    message.obj = "clear";
                    logHandler.sendMessage(message);
                    searchText.setText("");
                }
            }
        });
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s1) {
                // Each edit joins all of Logger.list with \r\n again and repeats the search from
                // the start. The lock keeps the list stable while it is walked.
                synchronized (Logger.list) {
                    String s = s1.toString();
                    if (s.length() > 0) {
                        int matchedCount = 0;
                        String finlResult = "";
                        // The term is tested against the growing joined text, not the single line.
                        // Once it shows up in any earlier line, it counts as found for every later
                        // line. Each found pass appends the term to matchedKeys, keylist and
                        // colorlist. When that makes two entries, the older one is removed again.
                        // A term left from the previous edit is dropped on the first pass.
                        for (int i = 0; i < Logger.list.size(); i++) {
                            String temp = Logger.list.get(i) + "\r\n";
                            finlResult += temp;
                            if (finlResult.contains(s)) {
                                matchedKeys.add(s);
                                Logger.keylist.add(s);
                                Logger.colorlist.add(Color.RED);
                                if (matchedKeys.size() == 2) {
                                    Logger.keylist.remove(matchedKeys.get(0));
                                    Logger.colorlist.remove(Logger.colorlist.size() - 1);
                                    matchedKeys.remove(0);
                                }
                            } else {
                                if (matchedKeys.size() == 1) {
                                    // With exactly one entry this loop runs once. It removes the
                                    // previous term from keylist, drops the last colour, and
                                    // empties matchedKeys.
                                    for (int j = 0; j < matchedKeys.size(); j++) {
                                        Logger.keylist.remove(matchedKeys.get(j));
                                        Logger.colorlist.remove(Logger.colorlist.size() - 1);
                                        matchedKeys.remove(j);
                                    }
                                }
                            }
                        }
                        SpannableString finlLogString = highlightKeys(finlResult, Logger.keylist, Logger.colorlist);
                        if (matchedKeys.size() == 1) {
                            // The count runs over the whole joined text, so it covers every line,
                            // and it stays 0 when no term is active.
                            matchedCount = countOccurrences(finlResult, matchedKeys.get(0), 0);
                        }
                        logText.setText(finlLogString);
                        sizeText.setText(matchedCount + "");
                        // The view scrolls to the line holding the first match. Index 0 (a match
                        // at the very start) and -1 (no match) both leave the scroll position
                        // alone.
                        int index = finlLogString.toString().indexOf(s);
                        if (index > 0) {
                            Rect lineCharBounds = getCharBounds(logText, index);
                            scrollView.scrollTo(lineCharBounds.left, lineCharBounds.top);
                        }
                    }
                    // Emptying the box drops the last keylist and colorlist entries if a term was
                    // active. The redraw is single-colour, so every remaining key is drawn in
                    // colors.get(0).
                    if (s.length() == 0) {
                        String finlResult = "";
                        for (int i = 0; i < Logger.list.size(); i++) {
                            String temp = Logger.list.get(i) + "\r\n";
                            finlResult += temp;
                        }
                        if (matchedKeys.size() > 0) {
                            Logger.keylist.remove(Logger.keylist.size() - 1);
                            Logger.colorlist.remove(Logger.colorlist.size() - 1);
                            matchedKeys.remove(0);
                        }
                        SpannableString finlLogString = highlightKeysSingleColor(finlResult, Logger.keylist, Logger.colorlist);
                        logText.setText(finlLogString);
                        sizeText.setText("0");
                    }
                }
            }
        });
    }

    public void setIconImage(@DrawableRes int resId) {
        iconView.setImageResource(resId);
    }

    /**
     * This returns the bounds of the whole line that contains the offset, in the TextView's layout
     * coordinates, and its left and top are used as the scroll target.
     */
    public final Rect getCharBounds(TextView textView, int offset) {
        Layout layout = textView.getLayout();
        Rect bound = new Rect();
        int line = layout.getLineForOffset(offset);
        layout.getLineBounds(line, bound);
        return bound;
    }

    /**
     * Each non-overlapping occurrence of each key gets a ClickableSpan with no underline and no
     * click action. The colour is read from colors.get(0) each time the span is drawn, not when it
     * is created. Example: content "a-b-a" with key "a" gives a span at [0,1), then, on the rest
     * "-b-a" with start 1, a span at [4,5).
     */
    public static SpannableString highlightKeysSingleColor(String content, final List<String> keyStrs, final List<Integer> colors) {
        SpannableString sps = new SpannableString(content);
        for (int i = 0; i < keyStrs.size(); i++) {
            final String keyStr = keyStrs.get(i);
            if (content.contains(keyStr)) {
                int start = 0, end = 0;
                // start records where temp begins inside content, so each index found in temp is
                // shifted back to a position in content.
                for (String temp = content; temp.contains(keyStr); ) {
                    sps.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            final int color = colors.get(0);
                            ds.setColor(color);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {
                        }
                    }, start + temp.indexOf(keyStr), start + temp.indexOf(keyStr) + keyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    end = temp.indexOf(keyStr) + keyStr.length();
                    temp = temp.substring(end);
                    start += end;
                }
            }
        }
        return sps;
    }

    /**
     * Same scan as highlightKeysSingleColor, but key i is drawn in colors.get(i). The list is read
     * at draw time, so colors must hold at least as many entries as keyStrs whenever the text is
     * drawn.
     */
    public static SpannableString highlightKeys(String content, final List<String> keyStrs, final List<Integer> colors) {
        SpannableString sps = new SpannableString(content);
        for (int i = 0; i < keyStrs.size(); i++) {
            final String keyStr = keyStrs.get(i);
            if (content.contains(keyStr)) {
                int start = 0, end = 0;
                for (String temp = content; temp.contains(keyStr); ) {
                    final int finalI = i;
                    sps.setSpan(new ClickableSpan() {
                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            final int color = colors.get(finalI);
                            ds.setColor(color);
                            ds.setUnderlineText(false);
                        }

                        @Override
                        public void onClick(View widget) {
                        }
                    }, start + temp.indexOf(keyStr), start + temp.indexOf(keyStr) + keyStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    end = temp.indexOf(keyStr) + keyStr.length();
                    temp = temp.substring(end);
                    start += end;
                }
            }
        }
        return sps;
    }

    /**
     * 强制隐藏输入法键盘
     *
     * @param view view
     */
    public static void hideKeyboard(View view) {
        // Hides the soft input for the window the given view is attached to. If no input service
        // is returned, nothing happens.
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Redraws logText from all of Logger.list on each message, drawing keys single-colour and
     * resetting sizeText to 0 even while a search is active. The scroll to the bottom is posted so
     * it runs after the new text is laid out. Any exception is swallowed.
     */
    public class LogHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            try {
                synchronized (Logger.list) {
                    String finlResult = "";
                    if (Logger.list.size() > 0) {
                        for (int i = 0; i < Logger.list.size(); i++) {
                            String temp = Logger.list.get(i) + "\r\n";
                            finlResult += temp;
                        }
                        SpannableString finlLogString = highlightKeysSingleColor(finlResult, Logger.keylist, Logger.colorlist);
                        logText.setText(finlLogString);
                        sizeText.setText("0");
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    } else {
                        logText.setText("");
                        sizeText.setText("0");
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Counts non-overlapping occurrences by recursion, adding to the count passed in and cutting
     * the source after each match. Example: "abab" with "ab" gives count 1 with rest "ab", then 2
     * with rest "", and returns 2.
     */
    public static int countOccurrences(String sourcestr, String findstr, int count) {
        if (sourcestr.contains(findstr)) {
            count++;
            return countOccurrences(
                    sourcestr.substring(sourcestr.indexOf(findstr)
                            + findstr.length()), findstr, count);
        }
        return count;

    }
}
