package viewbinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.norvezo.tasknotes.R;

/**
 * layout/frame_text: one calendar day, its number in a container that takes the day's background,
 * and the dot shown when the day has notes.
 */
public final class FrameTextBinding {
    private final View rootView;
    public final FrameLayout container;
    public final TextView textView;
    public final View contentView;

    private FrameTextBinding(View rootView) {
        this.rootView = rootView;
        this.container = rootView.findViewById(R.id.container);
        this.textView = rootView.findViewById(R.id.textView);
        this.contentView = rootView.findViewById(R.id.contentView);
    }

    public View getRoot() {
        return rootView;
    }

    public static FrameTextBinding bind(View rootView) {
        return new FrameTextBinding(rootView);
    }
}
