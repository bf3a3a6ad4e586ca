// Stand-in for the Android design library's FloatingActionButton (the library can't be had here): a
// round image button declared in layouts.
package android.support.design.widget;

import android.content.Context;
import android.graphics.Outline;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.ImageButton;

public class FloatingActionButton extends ImageButton {

    /**
     * Unlike the library's, there is no constructor taking only a Context.
     */
    public FloatingActionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setOval(0, 0, view.getWidth(), view.getHeight());
            }
        });
        setClipToOutline(true);
    }
}
