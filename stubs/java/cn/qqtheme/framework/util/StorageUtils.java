// Stand-in for AndroidPicker's StorageUtils (cn.qqtheme.framework.util).
package cn.qqtheme.framework.util;

import android.os.Environment;

public class StorageUtils {
    public static String getExternalRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
