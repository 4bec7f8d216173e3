/*
 * Loads java.util.Properties from app asset files. The two overloads differ on failure: the
 * sdkConfig variant returns an empty or partly filled object, while the named-file variant returns
 * null.
 */
package com.selvovel.glass3.platform.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.selvovel.glxss.common.utils.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class PropertiesUtils {
    private static final String TAG = PropertiesUtils.class.getSimpleName();

    /**
     * Always opens the sdkConfig asset. On an open or parse error it returns whatever was loaded
     * so far, which is never null.
     */
    public static Properties getProperties(Context context,int propertyID){
        Properties props = new Properties();
        InputStream in = null;
        try {
            in =  context.getAssets().open(Constacts.SDK_CONFIG_NAME);
            props.load(in);
        }catch (Exception e){
            e.printStackTrace();
            LogUtil.e(TAG,e);
        }finally {
            try {
                if (in != null) {
                    in.close();
                }
            }catch (IOException ex){

            }
        }
        return props;
    }


    /**
     * 通过指定名字获取指定配置
     * @param configName 配置文件名字
     */
    public static Properties getProperties(@NonNull Context context, @NonNull String configName){
        Properties props = new Properties();
        InputStream in = null;
        try {
            in =  context.getAssets().open(configName);
            props.load(in);
        }catch (Exception e){
            // A failed open or load returns null, so callers must check for null before use,
            // unlike the sdkConfig overload.
            props = null;
            LogUtil.e(TAG,e);
        }

        // The close runs after the try block rather than in a finally; open and load errors are
        // already caught above, so this point is always reached.
        try {
            if (in != null) {
                in.close();
            }
        }catch (Exception ex){
            LogUtil.e(TAG,ex);
        }

        return props;
    }

}
