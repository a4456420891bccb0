package com.tornevex.HouseOfFun.host;

import android.app.backup.BackupDataInputStream;
import android.app.backup.BackupDataOutput;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Stand-in for the native half of the framework's file backup helpers (FileBackupHelperBase in libandroid_runtime),
 * which Robolectric leaves empty: a backup writes each file whole as one entity under its key (a full backup, as
 * when there is no old state), and a restore writes an entity's data back to its file. Tests that run a backup agent
 * register it with @Config(shadows = BackupFiles.class).
 */
@Implements(className = "android.app.backup.FileBackupHelperBase", isInAndroidSdk = false)
public class BackupFiles {
    @Implementation
    protected static void performBackup_checked(ParcelFileDescriptor oldState, BackupDataOutput data,
            ParcelFileDescriptor newState, String[] files, String[] keys) {
        try {
            for (int i = 0; i < files.length; i++) {
                File file = new File(files[i]);
                if (!file.exists()) continue;
                byte[] bytes = Files.readAllBytes(file.toPath());
                data.writeEntityHeader(keys[i], bytes.length);
                data.writeEntityData(bytes, bytes.length);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Implementation
    protected boolean writeFile(File file, BackupDataInputStream in) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            byte[] bytes = new byte[in.size()];
            int read = 0;
            while (read < bytes.length) read += in.read(bytes, read, bytes.length - read);
            out.write(bytes);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
