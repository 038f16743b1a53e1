/*
 * Reports whether the system allows this app to post notifications by asking AppOpsManager,
 * through reflection, for the OP_POST_NOTIFICATION operation.
 */
package com.weather.with.background.widget.utils;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;

public class NotificationPermission {

    private Context context;

    public NotificationPermission(Context context) {
        this.context = context;
    }

    /**
     * Below KITKAT it returns true without checking. From KITKAT on, the op field and
     * checkOpNoThrow are looked up by name through reflection. Any of the five caught reflection
     * failures is printed and gives false; other exceptions propagate to the caller.
     */
    public boolean canPostNotifications() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            ApplicationInfo appInfo = context.getApplicationInfo();
            String pkg = context.getApplicationContext().getPackageName();
            int uid = appInfo.uid;

            try {
                Class appOpsClass = Class.forName(AppOpsManager.class.getName());
                // The field is static, so the argument passed to get is ignored.
                int value = (Integer) appOpsClass.getDeclaredField("OP_POST_NOTIFICATION").get(Integer.class);
                int check = (Integer) appOpsClass.getMethod("checkOpNoThrow", int.class,
                        int.class, String.class).invoke(appOps, value, uid, pkg);
                // Any mode other than MODE_ALLOWED, such as MODE_IGNORED or MODE_DEFAULT, counts
                // as not allowed.
                return check == AppOpsManager.MODE_ALLOWED;
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            return false;
        } else return true;
    }

}
