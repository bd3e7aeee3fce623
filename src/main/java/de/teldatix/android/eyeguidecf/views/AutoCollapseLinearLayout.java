/*
 * Wraps an inflated LinearLayout of children plus a toggle button, hiding children past a shared
 * limit and letting the user switch between the shortened and the full list. Non-pinned children
 * are counted against maxVisibleChildren. From that count, updateToggleButton decides whether the
 * button is needed and applies the matching visibility to every child. When collapsed is true
 * every child is shown and the button offers show_less; when false the extras are hidden and the
 * button offers show_more with the hidden count.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.os.Build;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vdrk.rokatech.R;

import de.teldatix.android.eyeguidecf.AppSettings;

import java.util.ArrayList;

public class AutoCollapseLinearLayout extends FrameLayout {
    private boolean collapsed = false;

    private LinearLayout contentLayout;
    private ArrayList<View> pinnedViews;
    private ToggleListener toggleListener;
    private TextView toggleButton;
    /**
     * Static, so all instances share it and each new instance reloads it from AppSettings; -1
     * turns collapsing off.
     */
    public static int maxVisibleChildren = -1;

    public AutoCollapseLinearLayout(Context context) {
        super(context);
        init(context);
    }

    public AutoCollapseLinearLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AutoCollapseLinearLayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public AutoCollapseLinearLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        maxVisibleChildren = AppSettings.getCategoryListMaxCount();

        String infalService = Context.LAYOUT_INFLATER_SERVICE;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(infalService);
        // Inflated with attachToRoot true, so the returned root is this layout and the ids are
        // found among its inflated children.
        View root = inflater.inflate(R.layout.view_auto_collapse_linear_layout, this, true);
        contentLayout = (LinearLayout) root.findViewById(R.id.content);
        toggleButton = (TextView) root.findViewById(R.id.toggle_btn);

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleCollapsed();
            }
        });
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Applies the initial state after XML inflation; children added later through addToContent
        // or addPinnedView do not refresh it, so callers use setState for that.
        updateToggleButton();
    }

    /**
     * Hides a child once the non-pinned count reaches the limit, so max - 1 non-pinned children
     * stay visible. For example, five non-pinned children with a limit of 3 show two and hide
     * three. A pinned child stays visible only if it comes before that point.
     */
    private void collapseChildren() {
        int count = 0;
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            if (pinnedViews == null || !pinnedViews.contains(contentLayout.getChildAt(i))) {
                count++;
            }

            if (count >= maxVisibleChildren) {
                contentLayout.getChildAt(i).setVisibility(View.GONE);
            } else {
                contentLayout.getChildAt(i).setVisibility(View.VISIBLE);
            }

            contentLayout.getChildAt(i).requestLayout();
        }
    }

    private void showAllChildren() {
        for (int i = 0; i < contentLayout.getChildCount(); i++) {
            contentLayout.getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Assumes each pinned view is also a child of contentLayout, which addPinnedView ensures by
     * adding it there.
     */
    private int getRelevantChildCount() {
        if (pinnedViews != null) {
            return contentLayout.getChildCount() - pinnedViews.size();
        } else {
            return contentLayout.getChildCount();
        }
    }

    private void toggleCollapsed() {
        collapsed = !collapsed;

        // The listener is called without a null check, so setToggleListener must run before the
        // button can be clicked.
        toggleListener.onToggled(collapsed);

        if (!collapsed) {
            collapseChildren();
        } else {
            showAllChildren();
        }
        updateToggleButton();
    }

    private void updateToggleButton() {
        boolean needCollapse = maxVisibleChildren != -1 && getRelevantChildCount() > maxVisibleChildren;
        if (needCollapse) {
            if (collapsed) {
                showAllChildren();
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navbarup, 0);
                toggleButton.setText(R.string.show_less);
            } else {
                collapseChildren();
                toggleButton.setVisibility(View.VISIBLE);
                toggleButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.navbardown, 0);
                // The number equals the children collapseChildren hides; with five relevant
                // children and a limit of 3 it is 3.
                toggleButton.setText(getContext().getString(R.string.show_more, getRelevantChildCount() - maxVisibleChildren + 1));
            }
        } else {
            toggleButton.setVisibility(View.GONE);
            showAllChildren();
        }
    }

    public void addPinnedView(View view) {
        if (pinnedViews == null) {
            pinnedViews = new ArrayList<>();
        }
        pinnedViews.add(view);

        addToContent(view);
    }

    public void addToContent(View view) {
        contentLayout.addView(view);
    }

    public void setToggleListener(ToggleListener listener) {
        toggleListener = listener;
    }

    /**
     * Sets the flag and reapplies child visibility and the button; this is also how the layout is
     * refreshed after children are added.
     */
    public void setState(boolean newState) {
        collapsed = newState;
        updateToggleButton();
    }

    public interface ToggleListener {
        void onToggled(boolean isCollapsed);
    }

}
