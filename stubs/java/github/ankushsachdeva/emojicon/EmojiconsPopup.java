/*
 * Small stand-in for github.ankushsachdeva.emojicon's EmojiconsPopup (the emojicon library is served by
 * no registry): a popup of common emoji and a backspace key, shown at the bottom of the root view and
 * sized to the soft keyboard, which it detects from the root view's visible frame.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconsPopup extends PopupWindow {
    private final View rootView;
    private boolean keyboardOpen, pendingOpen, detecting;
    private OnSoftKeyboardOpenCloseListener onSoftKeyboardOpenCloseListener;
    private EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener;
    private OnEmojiconBackspaceClickedListener onEmojiconBackspaceClickedListener;

    public interface OnSoftKeyboardOpenCloseListener {
        void onKeyboardOpen(int keyBoardHeight);

        void onKeyboardClose();
    }

    public interface OnEmojiconBackspaceClickedListener {
        void onEmojiconBackspaceClicked(View v);
    }

    public EmojiconsPopup(View rootView, Context context) {
        super(new LinearLayout(context), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.rootView = rootView;
        LinearLayout grid = (LinearLayout) getContentView(), row = null;
        grid.setOrientation(LinearLayout.VERTICAL);
        grid.setBackgroundColor(Color.WHITE);
        // 23 smileys (U+1F600..U+1F616) then the backspace key, 8 to a row
        for (int i = 0; i < 24; i++) {
            if (i % 8 == 0) {
                row = new LinearLayout(context);
                grid.addView(row);
            }
            final Emojicon emojicon = i < 23 ? new Emojicon(new String(Character.toChars(0x1F600 + i))) : null;
            TextView key = new TextView(context);
            key.setText(emojicon != null ? emojicon.getEmoji() : "\u232B");
            key.setTextSize(26);
            key.setGravity(Gravity.CENTER);
            key.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (emojicon == null) {
                        if (onEmojiconBackspaceClickedListener != null)
                            onEmojiconBackspaceClickedListener.onEmojiconBackspaceClicked(v);
                    } else if (onEmojiconClickedListener != null) {
                        onEmojiconClickedListener.onEmojiconClicked(emojicon);
                    }
                }
            });
            row.addView(key, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }

    // Watches the root view's layout: the screen height the visible frame lost at its bottom is the
    // soft keyboard, whose height the popup then takes.
    public void setSizeForSoftKeyboard() {
        detecting = true;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                rootView.getWindowVisibleDisplayFrame(r);
                int screenHeight = rootView.getRootView().getHeight();
                int keyBoardHeight = screenHeight - r.bottom;
                if (keyBoardHeight > screenHeight / 5) {
                    setHeight(keyBoardHeight);
                    if (!keyboardOpen && onSoftKeyboardOpenCloseListener != null)
                        onSoftKeyboardOpenCloseListener.onKeyboardOpen(keyBoardHeight);
                    keyboardOpen = true;
                    if (pendingOpen) {
                        pendingOpen = false;
                        showAtBottom();
                    }
                } else if (keyboardOpen) {
                    keyboardOpen = false;
                    if (onSoftKeyboardOpenCloseListener != null)
                        onSoftKeyboardOpenCloseListener.onKeyboardClose();
                }
            }
        });
    }

    public void setOnSoftKeyboardOpenCloseListener(OnSoftKeyboardOpenCloseListener listener) {
        onSoftKeyboardOpenCloseListener = listener;
    }

    public void setOnEmojiconClickedListener(EmojiconGridView.OnEmojiconClickedListener listener) {
        onEmojiconClickedListener = listener;
    }

    public void setOnEmojiconBackspaceClickedListener(OnEmojiconBackspaceClickedListener listener) {
        onEmojiconBackspaceClickedListener = listener;
    }

    public boolean isKeyBoardOpen() {
        return keyboardOpen;
    }

    public void showAtBottom() {
        showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
    }

    // Shows the popup once the keyboard is open (at once when the keyboard is not watched).
    public void showAtBottomPending() {
        if (keyboardOpen || !detecting)
            showAtBottom();
        else
            pendingOpen = true;
    }
}
