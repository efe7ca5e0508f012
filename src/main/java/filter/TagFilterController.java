/*
 * Drives the main screen's search bar and the filter sheet below it. show makes the bar visible
 * and, when given a text field, remembers it and focuses it. hide collapses the sheet first and
 * then removes the bar. toggle opens or shuts the sheet, and the public expanded flag changes as
 * soon as an animation starts, not when it ends. Each animation rewrites the sheet's layout height
 * on every frame for 200 ms.
 */
package filter;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

/**
 * The main screen's search bar and the filter sheet under it (tags, attachment types, order).
 * The search bar shows while a search is open; the sheet slides open and shut under it, to its
 * measured height.
 */
public class TagFilterController {
    /**
     * Flips at the start of expand or collapse, so a toggle during an animation sends the sheet
     * the other way.
     */
    public boolean expanded = false;
    private final Activity activity;
    private final View searchPanel;
    private final View filterPanel;
    /**
     * Given in dp; expand converts it to pixels using the display density.
     */
    private final int filterPanelHeightDp;
    /**
     * Set only by show(EditText); until then, setQuery does nothing.
     */
    private EditText searchField;

    public TagFilterController(Activity activity, View searchPanel, View filterPanel, int filterPanelHeightDp) {
        this.activity = activity;
        this.searchPanel = searchPanel;
        this.filterPanel = filterPanel;
        this.filterPanelHeightDp = filterPanelHeightDp;
    }

    public void show(EditText field) {
        searchField = field;
        show();
        field.requestFocus();
    }

    public void show() {
        searchPanel.setVisibility(View.VISIBLE);
    }

    public void hide() {
        // Collapses first so the sheet is not left open under a hidden bar; collapse returns at
        // once when the sheet is already shut.
        collapse();
        searchPanel.setVisibility(View.GONE);
    }

    public void dismiss() {
        hide();
    }

    public void toggle() {
        if (expanded) {
            collapse();
        } else {
            expand();
        }
    }

    // null clears the search text.
    public void setQuery(String query) {
        if (searchField != null) {
            searchField.setText(query == null ? "" : query);
        }
    }

    private void expand() {
        expanded = true;
        filterPanel.setVisibility(View.VISIBLE);
        // Opens from 0 to the fixed height in pixels. For example, 200 dp at density 2.5 gives
        // Math.round(500.0), which is 500 px.
        animateHeight(0, Math.round(filterPanelHeightDp * activity.getResources().getDisplayMetrics().density), false);
    }

    private void collapse() {
        if (!expanded) {
            return;
        }
        expanded = false;
        // Starts from the sheet's current laid-out height, so it shrinks from wherever it stands.
        animateHeight(filterPanel.getHeight(), 0, true);
    }

    private void animateHeight(int from, int to, final boolean hideAtEnd) {
        ValueAnimator animator = ValueAnimator.ofInt(from, to);
        animator.setDuration(200);
        animator.addUpdateListener(animation -> {
            ViewGroup.LayoutParams params = filterPanel.getLayoutParams();
            params.height = (Integer) animation.getAnimatedValue();
            filterPanel.setLayoutParams(params);
            // On the last frame the sheet is hidden and its height is reset to WRAP_CONTENT, so it
            // is not left with a fixed height of 0.
            if (hideAtEnd && animation.getAnimatedFraction() >= 1f) {
                filterPanel.setVisibility(View.GONE);
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                filterPanel.setLayoutParams(params);
            }
        });
        animator.start();
    }
}
