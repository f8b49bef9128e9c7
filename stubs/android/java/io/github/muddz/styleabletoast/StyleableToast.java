// Stand-in for the StyleableToast library (io.github.muddz:styleabletoast): no package registry
// serves it here. Shows a plain android.widget.Toast whose view is a TextView coloured from the
// style's android:background and android:textColor.
package io.github.muddz.styleabletoast;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Arrays;

public class StyleableToast {

    private final Context context;
    private final String text;
    private final int style;

    private StyleableToast(Context context, String text, int style) {
        this.context = context;
        this.text = text;
        this.style = style;
    }

    public static StyleableToast makeText(Context context, String text, int style) {
        return new StyleableToast(context, text, style);
    }

    public void show() {
        TextView textView = new TextView(context);
        textView.setText(text);
        int padding = Math.round(12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        // obtainStyledAttributes wants the attribute ids in ascending order.
        int[] attrs = {android.R.attr.background, android.R.attr.textColor};
        Arrays.sort(attrs);
        int backgroundIndex = Arrays.binarySearch(attrs, android.R.attr.background);
        int textColorIndex = Arrays.binarySearch(attrs, android.R.attr.textColor);

        // Only these two attributes are read, so the library's own style attributes, such as
        // corner radius, stroke, icons or bold text, have no effect in this stub.
        TypedArray a = context.obtainStyledAttributes(style, attrs);
        try {
            Drawable background = a.getDrawable(backgroundIndex);
            if (background != null) {
                textView.setBackground(background);
            }
            ColorStateList textColor = a.getColorStateList(textColorIndex);
            if (textColor != null) {
                textView.setTextColor(textColor);
            }
        } finally {
            a.recycle();
        }

        Toast toast = new Toast(context.getApplicationContext());
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(textView);
        toast.show();
    }
}
