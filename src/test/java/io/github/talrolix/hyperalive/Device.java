package io.github.talrolix.hyperalive;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The su stand-in's device folder (stubs/bin/su), as the build hands it to the tests. */
public final class Device {
    private Device() {
    }

    public static File dir() {
        return new File(System.getProperty("hyperalive.device", "target/device"));
    }

    /** Empties the device, so each test starts from a device with no state. */
    public static void reset() throws IOException {
        delete(dir());
        if (!dir().mkdirs() && !dir().isDirectory()) throw new IOException("mkdirs " + dir());
    }

    /** A device path such as /data/system/users/0/wallpaper_info.xml, inside the folder. */
    public static File file(String devicePath) {
        return new File(dir(), devicePath);
    }

    public static void write(String devicePath, String text) throws IOException {
        File f = file(devicePath);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    public static String read(String devicePath) throws IOException {
        File f = file(devicePath);
        return f.exists() ? new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8) : "";
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        // A link's target is left alone: only the link goes.
        if (children != null && !Files.isSymbolicLink(f.toPath())) {
            for (File c : children) delete(c);
        }
        f.delete();
    }
}
