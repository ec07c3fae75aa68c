/*
 * Static helpers for six jobs: probing fixed directories for a named file, checking and coercing
 * values against a LorrinoDObjType, saving a JPEG of an activity's window, logging missing network
 * permissions, detecting the main thread and reading the app's label. They share no state and can
 * be called in any order. convertToDOType and isValueMatchDObjType pair up: the first coerces a
 * server value toward a dynamic object's declared type, and the second tests whether a value
 * already has it.
 */
package com.lorrino.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;

import com.lorrino.model.LorrinoDObjType;
import com.lorrino.model.LorrinoDynamicObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Check if a binary is in one of the known binary directories.
     *
     * @param binaryName String - name of the binary you want to check for
     * @return true - if it finds the binary on the path / false - if it could't find the binary on the path
     */
    public static boolean findBinary(String binaryName) {
        boolean found = false;
        if (!found) {
            // Each entry ends with a slash and is joined directly to binaryName, so the name must
            // be a bare file name; e.g. "ls" is tried as "/sbin/ls", then "/system/bin/ls", and so
            // on.
            String[] places = {"/sbin/", "/system/bin/", "/system/xbin/",
                    "/data/local/xbin/", "/data/local/bin/",
                    "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};
            for (String where : places) {
                // Only existence is tested, not whether the file can be executed; the loop stops
                // at the first directory that has it.
                if (new File(where + binaryName).exists()) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * True only when value is non-null and its class is the boxed type listed for dObjType; array
     * types expect boxed arrays, so an int[] fails ARRAY_OF_INTEGER while an Integer[] passes.
     */
    public static boolean isValueMatchDObjType(Object value, LorrinoDObjType dObjType) {
        boolean isMatch = false;

        // A null value returns false without reading dObjType; a null dObjType with a non-null
        // value makes the switch throw NullPointerException.
        if (value != null) {
            switch (dObjType) {
                case BOOLEAN:
                    isMatch = (value instanceof Boolean);
                    break;
                case INTEGER:
                    isMatch = (value instanceof Integer);
                    break;
                case DOUBLE:
                    isMatch = (value instanceof Double);
                    break;
                case STRING:
                    isMatch = (value instanceof String);
                    break;
                case ARRAY_OF_BOOLEAN:
                    isMatch = (value instanceof Boolean[]);
                    break;
                case ARRAY_OF_INTEGER:
                    isMatch = (value instanceof Integer[]);
                    break;
                case ARRAY_OF_DOUBLE:
                    isMatch = (value instanceof Double[]);
                    break;
                case ARRAY_OF_STRING:
                    isMatch = (value instanceof String[]);
                    break;
                default:
                    break;
            }
        }

        return isMatch;
    }

    /**
     * Detects int, double and boolean primitive arrays, which isValueMatchDObjType never accepts.
     */
    public static boolean isValuePrimitiveType(Object value) {
        return value instanceof int[] || value instanceof double[] || value instanceof boolean[];
    }

    /**
     * Returns the converted value when a rule applies and serverValue itself otherwise. Numbers
     * are expected to arrive as Double, so INTEGER and ARRAY_OF_INTEGER convert from Double, while
     * the other scalar types pass through unchanged.
     */
    public static Object convertToDOType(LorrinoDynamicObject dObj, Object serverValue) {
        Object value = null;

        switch (dObj.getType()) {
            case INTEGER:
                if (serverValue instanceof Double) {
                    // intValue truncates toward zero, so 3.9 becomes 3 and -2.7 becomes -2.
                    value = ((Double) serverValue).intValue();
                }
                break;
            case ARRAY_OF_BOOLEAN:
                if (serverValue instanceof ArrayList) {
                    ArrayList array = (ArrayList) serverValue;
                    // Only the first element's type is checked; an empty list skips conversion and
                    // falls through to the unchanged input.
                    if (!array.isEmpty() && array.get(0) instanceof Boolean) {
                        try {
                            value = ((ArrayList<Boolean>) serverValue).toArray(new Boolean[array.size()]);
                        } catch (ClassCastException e) {
                            Log.e(TAG, "Cannot convert default value to Boolean[] for DO: " + dObj.getName());
                        }
                    }
                }
                break;
            case ARRAY_OF_INTEGER:
                if (serverValue instanceof ArrayList) {
                    ArrayList array = (ArrayList) serverValue;
                    if (!array.isEmpty() && array.get(0) instanceof Double) {
                        Integer[] values = new Integer[array.size()];
                        for (int i = 0; i < values.length; i++) {
                            // Every element is cast to Double, so the list must hold Doubles
                            // throughout; e.g. [1.0, 2.5] becomes Integer[] {1, 2}.
                            values[i] = ((Double) array.get(i)).intValue();
                        }
                        value = values;
                    }
                }
                break;
            case ARRAY_OF_DOUBLE:
                if (serverValue instanceof ArrayList) {
                    ArrayList array = (ArrayList) serverValue;
                    if (!array.isEmpty() && array.get(0) instanceof Double) {
                        try {
                            value = ((ArrayList<Double>) serverValue).toArray(new Double[array.size()]);
                        } catch (ClassCastException e) {
                            Log.e(TAG, "Cannot convert default value to Double[] for DO: " + dObj.getName());
                        }
                    }
                }
                break;
            case ARRAY_OF_STRING:
                if (serverValue instanceof ArrayList) {
                    ArrayList array = (ArrayList) serverValue;
                    if (!array.isEmpty() && array.get(0) instanceof String) {
                        try {
                            value = ((ArrayList<String>) serverValue).toArray(new String[array.size()]);
                        } catch (ClassCastException e) {
                            Log.e(TAG, "Cannot convert default value to String[] for DO: " + dObj.getName());
                        }
                    }
                }
                break;
            default:
                break;
        }

        // Null here means no case converted, so the input is returned as is; e.g. an INTEGER
        // object given Integer 5 gets 5 back, and a null serverValue gives null.
        if (value == null) {
            value = serverValue;
        }

        return value;
    }

    /**
     * Writes the window as image.jpg, overwriting it on each call, in the app's external pictures
     * directory, or in internal files when getExternalFilesDir returns null.
     */
    public static File takeScreenshot(@NonNull Activity activity) throws IOException {
        FileOutputStream fos = null;
        try {
            File filesDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            String fileDirPath = null;
            if (filesDir != null) {
                fileDirPath = filesDir.getPath();
            }

            // fall back to internal storage when external storage is not available
            if (fileDirPath == null) {
                fileDirPath = activity.getFilesDir().getPath();
            }

            String imagePath = fileDirPath + File.separatorChar + "image.jpg";
            fos = new FileOutputStream(imagePath);

            View decorView = activity.getWindow().getDecorView();
            // The copy is made before the cache is disabled, since disabling it destroys the
            // cached bitmap.
            decorView.setDrawingCacheEnabled(true);
            decorView.buildDrawingCache(true);
            Bitmap bitmap = decorView.getDrawingCache().copy(Bitmap.Config.RGB_565, false);
            decorView.setDrawingCacheEnabled(false);
            // JPEG at quality 60 of 100; the RGB_565 copy has no alpha channel, which JPEG cannot
            // store anyway.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 60, fos);

            return new File(imagePath);

        } finally {
            // The stream is closed even when capture or compression throws, and that exception
            // still reaches the caller.
            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Only logs an error for each of INTERNET and ACCESS_NETWORK_STATE that is not granted; it
     * neither requests permissions nor throws.
     */
    public static void checkPermissions(Activity activity) {
        int internetPermission = ContextCompat.checkSelfPermission(activity, Manifest.permission.INTERNET);
        if (internetPermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "INTERNET permission is not set. Please declare this permission"
                    + "in the application's AndroidManifest");
        }

        int accessNetworkStatePermission =
                ContextCompat.checkSelfPermission(activity, Manifest.permission.
                        ACCESS_NETWORK_STATE);
        if (accessNetworkStatePermission != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "ACCESS_NETWORK_STATE permission is not set. Please declare this permission"
                    + "in the application");
        }
    }

    /**
     * True when called on the thread that owns the main Looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * Reads the label of the app owning the activity; returns null, after logging, if the package
     * cannot be found.
     */
    public static String getAppName(Activity context) {
        PackageManager packageManager;
        ApplicationInfo applicationInfo;
        String result = null;
        try {
            packageManager = context.getApplicationContext().getPackageManager();
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
            result = packageManager.getApplicationLabel(applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Package name not found when trying to get app name");
        }
        return result;
    }
}
