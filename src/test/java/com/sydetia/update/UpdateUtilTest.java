/*
 * Tests UpdateUtil's helpers. They cover filtering the server's update list by this device and its
 * build time, storing a download URL or falling back to a default, and formatting byte counts in
 * 1024-based units. They also check that a saved update path is remembered only while its file
 * stays unchanged.
 */
package com.sydetia.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class UpdateUtilTest extends AppTest {

    @Test
    public void keepsUpdatesForThisDeviceNewerThanThisBuild() {
        long time = Build.TIME;
        // Build.TIME is in milliseconds, hence the factor of 1000. The real value is put back
        // right after the fetch, so later tests see the true build time.
        ReflectionHelpers.setStaticField(Build.class, "TIME", 1770000000L * 1000);
        List<UpdateInfo> updates = UpdateUtil.getUpdateInfo(UpdateUtil.getServerUrl(app));
        ReflectionHelpers.setStaticField(Build.class, "TIME", time);
        assertEquals(1, updates.size());
        assertEquals("1.2", updates.get(0).getVersion());
        assertEquals("6d66501792f8966be0ef6e9b6ff064f5", updates.get(0).getFileMD5());
    }

    @Test
    public void serverUrlIsSavedOneWithoutTrailingSlashElseDefault() {
        // Surrounding spaces are trimmed and the trailing slash dropped before "/updates.xml" is
        // appended.
        UpdateUtil.saveDownloadUrl(app, " http://127.0.0.1:8080/ota/ ");
        assertEquals("http://127.0.0.1:8080/ota/updates.xml", UpdateUtil.getServerUrl(app));
        // An empty or blank URL is not stored; the default is returned instead.
        UpdateUtil.saveDownloadUrl(app, "");
        assertEquals("http://ota.acme.example", UpdateUtil.getDownloadUrl(app));
        UpdateUtil.saveDownloadUrl(app, "  ");
        assertEquals("http://ota.acme.example", UpdateUtil.getDownloadUrl(app));
    }

    @Test
    public void formatSizeUnits() {
        assertEquals("1023 bytes", UpdateUtil.formatSize(1023));
        // 1536 / 1024 = 1.5, shown with one decimal. Anything under 1024 stays in whole bytes.
        assertEquals("1.5 KB", UpdateUtil.formatSize(1536));
        assertEquals("2.0 MB", UpdateUtil.formatSize(2 * 1024 * 1024));
        // A float is needed because 3 × 1024³ = 3221225472 is larger than the int maximum of
        // 2147483647.
        assertEquals("3.0 GB", UpdateUtil.formatSize(3f * 1024 * 1024 * 1024));
    }

    @Test
    public void savedUpdateIsForgottenOnceItsFileChanges() throws Exception {
        File file = saved("update-1.1.zip");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(1);
        }
        UpdateUtil.saveUpdate(app, file.getPath());
        assertEquals(file.getPath(), UpdateUtil.getUpdate(app));
        // Appending a byte changes the saved file, so getUpdate must then return null.
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write(2);
        }
        assertNull(UpdateUtil.getUpdate(app));
    }
}
