package ui.toast;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.priveria.radiosverige.R;

public class WarningToast {
    /**
     * Static field: each new instance replaces it, and show uses whichever context was set last.
     */
    public static Context context;

    public WarningToast(Context context) {
        WarningToast.context = context;
    }

    public void show(String msg, int gravedad, int tiempo) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.custom_toast_warning, null);

        TextView tv  = (TextView)view.findViewById(R.id.warningToast);
        tv.setText(msg);

        Toast toast = new Toast(context);
        toast.setView(view);
        toast.setGravity(gravedad, 0, 0);
        toast.setDuration(tiempo);
        toast.show();
    }
}
