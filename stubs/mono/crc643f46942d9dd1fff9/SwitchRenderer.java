// Stand-in for Xamarin.Forms' SwitchRenderer (Xamarin.Forms is part of the host program, not of this
// repository): a renderer base, a ViewGroup.
package crc643f46942d9dd1fff9;

import android.content.Context;
import android.util.AttributeSet;

public class SwitchRenderer extends ViewRenderer {
    public SwitchRenderer(Context context) {
        super(context);
    }

    public SwitchRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SwitchRenderer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
