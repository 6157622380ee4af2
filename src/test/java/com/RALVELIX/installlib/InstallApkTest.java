/*
 * Checks InstallApk under Robolectric. installApp on an existing APK starts an ACTION_VIEW intent
 * with a FileProvider content URI, the package-archive type and read permission, while a missing
 * path starts nothing. GetInstanceByAndroid starts it from the application context, and CallUnity
 * logs to the function that UnityFunc set. Before each test the static Instance field is cleared,
 * so GetInstance builds a new object bound to that test's activity.
 */
package com.RALVELIX.installlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.RALVELIX.video.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class InstallApkTest {
    Activity activity;

    @Before
    public void startUnity() throws Exception {
        // a new app process: the singleton is made again, with this test's activity
        Field instance = InstallApk.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        // Passing null as the receiver only works because Instance is a static field;
        // setAccessible lets reflection write it whatever its access.
        instance.set(null, null);
        // A null SSID leaves the phone on no Wi-Fi network, which installing does not need.
        activity = Phone.start(null, new File("target/storage"), 100000);
    }

    @Test
    public void installAppOpensTheSystemInstallerForAnExistingApk() throws Exception {
        // Phone.start pointed external storage at target/storage, and the expected URI's
        // external/Download/game.apk mirrors this file's path below that directory.
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/game.apk");
        apk.getParentFile().mkdirs();
        // Any bytes will do; the file existing is what separates this call from the .missing one
        // below.
        Files.write(apk.toPath(), new byte[] { 'P', 'K' });
        InstallApk.GetInstance().installApp(apk.getPath());
        // getNextStartedActivity takes the intent off the queue, so the later assertNull sees only
        // what the .missing call started.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("content://com.RALVELIX.Cabin.fileProvider/external/Download/game.apk", intent.getData().toString());
        assertEquals("application/vnd.android.package-archive", intent.getType());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        InstallApk.GetInstance().installApp(apk.getPath() + ".missing");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void installAppFromTheApplicationContext() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "game.apk");
        Files.write(apk.toPath(), new byte[] { 'P', 'K' });
        InstallApk.GetInstanceByAndroid(activity, activity.getApplicationContext()).installApp(apk.getPath());
        // An intent started from the application context is recorded on the application's shadow,
        // not the activity's.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("content://com.RALVELIX.Cabin.fileProvider/external/game.apk", intent.getData().toString());
    }

    @Test
    public void callUnityReachesTheNamedFunction() {
        InstallApk.GetInstance().UnityFunc("Installer", "OnInstall");
        InstallApk.GetInstance().CallUnity("started");
        List<String> sent = ShadowLog.getLogsForTag("UnityPlayer").stream().map(log -> log.msg).collect(Collectors.toList());
        // The logged text is the object name, the function and then the message:
        // "Installer.OnInstall: started".
        assertEquals(List.of("Installer.OnInstall: started"), sent);
    }
}
