/*
 * Shows a standard settings row whose title may wrap onto as many as three lines instead of being
 * cut off, by adjusting the title view after the default binding.
 */
package im.tny.segvault.clouttery;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

public class LongSummaryPreference extends Preference {
    public LongSummaryPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LongSummaryPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setMaxLines(3);
        // With no ellipsize mode there is no trailing ellipsis, so text past three lines is
        // clipped.
        title.setEllipsize(null);
        title.setHorizontallyScrolling(false);
    }
}
