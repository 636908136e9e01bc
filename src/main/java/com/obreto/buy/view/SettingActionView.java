/*
 * Settings row that inflates its own layout into itself and configures it from XML attributes: an
 * icon, a title, and extra parts chosen by an integer type. Callers read and change the extra
 * message text afterwards.
 */
package com.obreto.buy.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obreto.buy.R;

public class SettingActionView extends FrameLayout {

    private TextView mExtraMessageView;

    /**
     * Delegates with defStyleAttr 0, so no default style attribute applies.
     */
    public SettingActionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public SettingActionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.setting_action_view, this);
        ImageView icon = (ImageView) findViewById(R.id.icon);
        TextView title = (TextView) findViewById(R.id.title);
        mExtraMessageView = (TextView) findViewById(R.id.extra_message);
        // recycle runs in finally even if a setter throws.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.SettingActionView);
        try {
            // Without an actionIcon attribute the icon shows the transparent system color.
            icon.setImageResource(typedArray.getResourceId(R.styleable.SettingActionView_actionIcon, android.R.color.transparent));
            title.setText(typedArray.getString(R.styleable.SettingActionView_actionTitle));
            int extraType = typedArray.getInt(R.styleable.SettingActionView_actionExtraType, 0);
            // 0 (the default) and 3 change nothing; 1 shows the extra action, 2 the extra message,
            // and 4 both, then falls into case 3, which only breaks. Any other value leaves the
            // layout's visibility as inflated.
            switch (extraType) {
                case 1: {
                    findViewById(R.id.extra_action).setVisibility(VISIBLE);
                    break;
                }
                case 2: {
                    mExtraMessageView.setVisibility(VISIBLE);
                    break;
                }
                case 4: {
                    findViewById(R.id.extra_action).setVisibility(VISIBLE);
                    mExtraMessageView.setVisibility(VISIBLE);
                }
                case 3: {
                    break;
                }
            }
        } finally {
            typedArray.recycle();
        }
    }



    /**
     * Returns the shown text, whether set from code or left from the layout.
     */
    public String getExtraMessage() {
        return mExtraMessageView.getText().toString();
    }

    public void setExtraMessage(String text) {
        mExtraMessageView.setText(text);
    }
}
