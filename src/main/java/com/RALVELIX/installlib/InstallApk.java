/*
 * Bridges a Unity player to Android for two jobs: sending string callbacks back into Unity and
 * launching the system package installer for an APK file. One shared instance is created lazily by
 * either GetInstanceByAndroid or GetInstance, and whichever runs first fixes the activity and
 * context that installApp later uses. UnityFunc stores the target object and method names that
 * CallUnity reads, so it must be called before CallUnity. Both Unity calls go through reflection,
 * so this class loads even where the Unity player class is absent.
 */
package com.RALVELIX.installlib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class InstallApk {
    /**
     * Lazily created singleton that is never reset, so later getter calls ignore their arguments.
     */
    private static InstallApk Instance = null;
    private static final String TAG = "InstallApk";
    String m_gameObjectName;
    private Activity unityActivity;
    private Context unityContext;
    String m_funcName;

    public void UnityFunc(String objName, String funcName) {
        this.m_gameObjectName = objName;
        this.m_funcName = funcName;
    }

    /**
     * Reads the static currentActivity field of the Unity player class by reflection; a missing
     * class, a missing field or an access failure yields null instead of an exception.
     */
    static Activity getActivity() {
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Field typeF = classtype.getDeclaredField("currentActivity");
            return (Activity) typeF.get(classtype);
        } catch (ClassNotFoundException e) {
            return null;
        } catch (IllegalAccessException e) {
            return null;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /**
     * The arguments are stored only on the first call; once Instance exists, the passed activity
     * and context are ignored.
     */
    public static InstallApk GetInstanceByAndroid(Activity activity, Context context) {
        if (Instance == null) {
            Instance = new InstallApk();
            Instance.unityActivity = activity;
            Instance.unityContext = context;
        }
        return Instance;
    }

    public static InstallApk GetInstance() {
        if (Instance == null) {
            Instance = new InstallApk();
            // When getActivity returns null, both activity and context stay null, and installApp
            // then cannot resolve the package name or start the intent.
            Instance.unityActivity = getActivity();
            Instance.unityContext = Instance.unityActivity;
        }
        return Instance;
    }

    public void CallUnity(String data) {
        callUnity(this.m_gameObjectName, this.m_funcName, data);
    }

    /**
     * The class object passed as receiver is ignored because UnitySendMessage is static; every
     * reflective failure, including an exception thrown inside the target, turns into false.
     */
    boolean callUnity(String gameObjectName, String funcName, String data) {
        try {
            Class<?> classtype = Class.forName("com.unity3d.player.UnityPlayer");
            Method method = classtype.getMethod("UnitySendMessage", String.class, String.class, String.class);
            method.invoke(classtype, gameObjectName, funcName, data);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        } catch (IllegalAccessException e) {
            return false;
        } catch (NoSuchMethodException e) {
            return false;
        } catch (InvocationTargetException e) {
            return false;
        }
    }

    public void installApp(String path) {
        File apkFile = new File(path);
        // A missing file returns silently, with no callback to Unity.
        if (!apkFile.exists()) {
            return;
        }
        Intent installIntent = new Intent();
        installIntent.setAction(Intent.ACTION_VIEW);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            // From API 24 on, a file URI can't be handed to another app, so a content URI is
            // built; the authority packageName + ".fileProvider" has to match a provider declared
            // in the manifest, or getUriForFile throws.
            uri = FileProvider.getUriForFile(this.unityContext, this.unityActivity.getPackageName() + ".fileProvider", apkFile);
        } else {
            uri = Uri.fromFile(apkFile);
            // startActivity requires FLAG_ACTIVITY_NEW_TASK when the context is not an activity.
            installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
        this.unityContext.startActivity(installIntent);
    }
}
