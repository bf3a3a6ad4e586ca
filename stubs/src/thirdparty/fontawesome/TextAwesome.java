// Stand-in for the TextAwesome widget (the library can't be had here): a TextView drawn in the Font
// Awesome font (assets/font/fontawesome-webfont.ttf), so the fa_* strings show as icons.
package thirdparty.fontawesome;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextAwesome extends TextView {

    private static final String FONT_ASSET = "font/fontawesome-webfont.ttf";
    private static Typeface typeface;

    public TextAwesome(Context context) {
        this(context, null);
    }

    public TextAwesome(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(fontAwesome(context));
    }

    private static synchronized Typeface fontAwesome(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), FONT_ASSET);
        }
        return typeface;
    }
}
