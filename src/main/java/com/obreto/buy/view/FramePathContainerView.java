package com.obreto.buy.view;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import flow.Flow;
import flow.path.PathContainerView;

import mortar.MortarScope;

/**
 * Shows the top Path of each traversal: the view named by the Path's @Layout, in a Mortar child
 * scope that lives as long as the view is shown.
 */
public class FramePathContainerView extends FrameLayout implements PathContainerView, HandlesBack {
    private Object shownPath;

    public FramePathContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void dispatch(Flow.Traversal traversal, Flow.TraversalCallback callback) {
        Object top = traversal.destination.top();
        // Tabs are matched by identity, like MainActivity does.
        if (top != shownPath || getChildCount() == 0) {
            if (getChildCount() > 0) {
                View old = getChildAt(0);
                removeView(old);
                destroyScope(old);
            }
            addView(inflatePath(top, this));
            shownPath = top;
        }
        callback.onTraversalCompleted();
    }

    @Override
    public boolean onBackPressed() {
        return getChildCount() > 0 && BackSupport.onBackPressed(getChildAt(0));
    }

    /**
     * Inflates path's @Layout under parent in a child scope of parent's scope. The view's context
     * wraps the scope's context once more, so it sits two wrappers above parent's context (MainTab1
     * unwraps exactly two to reach the activity).
     */
    public static View inflatePath(Object path, ViewGroup parent) {
        Context context = parent.getContext();
        MortarScope parentScope = MortarScope.getScope(context);
        String name = path.getClass().getName();
        MortarScope scope = parentScope.findChild(name);
        if (scope == null) {
            scope = parentScope.buildChild().build(name);
        }
        Context pathContext = new ContextWrapper(scope.createContext(context));
        int layout = path.getClass().getAnnotation(Layout.class).value();
        return LayoutInflater.from(pathContext).cloneInContext(pathContext).inflate(layout, parent, false);
    }

    /** Ends the scope of a view made by inflatePath, once the view is gone. */
    public static void destroyScope(View view) {
        MortarScope.getScope(view.getContext()).destroy();
    }
}
