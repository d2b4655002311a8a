/*
 * Shows a toast built from the custom_toast_warning layout. show inflates a fresh view on each
 * call, puts the message in its warningToast text view, and displays it with the caller's gravity
 * and duration.
 */
package ui.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priveria.radiosverige.R;

public class WarningToast {
    /**
     * Held per instance, so a screen's context is not kept after its toast.
     */
    public Context context;

    public WarningToast(Context context) {
        this.context = context;
    }

    public void show(String msg, int gravedad, int tiempo) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_toast_warning, null);

        TextView tv  = (TextView)view.findViewById(R.id.warningToast);
        tv.setText(msg);

        Toast toast = new Toast(context);
        toast.setView(view);
        // Offsets are zero, so gravity alone sets the position; Gravity.CENTER puts it mid-screen.
        toast.setGravity(gravedad, 0, 0);
        // The duration is expected to be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
        toast.setDuration(tiempo);
        toast.show();
    }
}
