/*
 * Shows a settings row whose layout holds an image. The drawable from the android:src attribute is
 * read once when the row is built, and each bind puts it in the view with id logo or hides that
 * view when there is no drawable.
 */
package im.tny.segvault.clouttery;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class LogoPreference extends Preference {
    private Drawable icon = null;

    public LogoPreference(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LogoPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayoutResource(R.layout.logo_preference);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LogoPreference, defStyleAttr, 0);
        icon = a.getDrawable(R.styleable.LogoPreference_android_src);
        a.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        ImageView iconView = (ImageView) view.findViewById(R.id.logo);
        if (iconView != null) {
            if (icon != null) {
                iconView.setImageDrawable(icon);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void setIcon(Drawable icon) {
        // Replaces the drawable only when the new one is non-null and differs from the current
        // one, then calls notifyChanged so the row rebinds; passing null leaves the current
        // drawable in place.
        if ((this.icon == null && icon != null) || (icon != null && !icon.equals(this.icon))) {
            this.icon = icon;
            notifyChanged();
        }
    }
}
