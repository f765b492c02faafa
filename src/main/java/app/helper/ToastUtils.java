/*
 * A single static call builds the toast and shows it at once, always with the short length.
 */
package app.helper;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows short messages to the user as a toast.
 */
public class ToastUtils {

    public static void show(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }
}
