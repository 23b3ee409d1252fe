package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import com.melrarix.muzikamo.R;

/**
 * The title of one of the app's screens, by its index in the parent class names; the app's name
 * for an index that names none.
 */
public final class ActivityTitles {

    private ActivityTitles() {
    }

    public static String getTitle(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classNames = context.getResources().getStringArray(R.array.parentClassNames605513);
        if (index >= 0 && index < classNames.length) {
            try {
                ComponentName component = new ComponentName(context, context.getPackageName() + "." + classNames[index]);
                return packageManager.getActivityInfo(component, 0).loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Not a screen of this app: the app's name follows.
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }
}
