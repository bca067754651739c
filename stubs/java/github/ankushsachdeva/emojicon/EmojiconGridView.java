/*
 * Small stand-in for github.ankushsachdeva.emojicon's EmojiconGridView (the emojicon library is served
 * by no registry): only its click listener, which EmojiconsPopup calls.
 */
package github.ankushsachdeva.emojicon;

import github.ankushsachdeva.emojicon.emoji.Emojicon;

public class EmojiconGridView {
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}
