/*
 * Small stand-in for github.ankushsachdeva.emojicon's EmojiconEditText (the emojicon library is served by
 * no registry): a plain EditText, as the platform draws emoji itself.
 */
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiconEditText extends EditText {
    public EmojiconEditText(Context context) {
        super(context);
    }

    public EmojiconEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
