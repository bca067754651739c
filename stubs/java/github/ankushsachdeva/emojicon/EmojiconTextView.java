/*
 * Small stand-in for github.ankushsachdeva.emojicon's EmojiconTextView (the emojicon library is served by
 * no registry): a plain TextView, as the platform draws emoji itself.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class EmojiconTextView extends TextView {
    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
