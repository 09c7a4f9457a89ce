package v5;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zips every file under a folder into one zip file, with paths relative to that folder.
 * execute runs on the calling thread and reports through the callback before it returns.
 */
public class ZipTask {

    public interface Callback {
        void onFinish(boolean success, File target);
    }

    private File source;
    private File target;
    private Callback callback;

    public void setSource(File source) {
        this.source = source;
    }

    public void setTarget(File target) {
        this.target = target;
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    public void execute() {
        boolean success;
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(target))) {
            addFolder(zos, source, "");
            success = true;
        } catch (IOException e) {
            e.printStackTrace();
            success = false;
        }
        if (!success) {
            target.delete();
        }
        if (callback != null) {
            callback.onFinish(success, target);
        }
    }

    private void addFolder(ZipOutputStream zos, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        byte[] buffer = new byte[64 * 1024];
        for (File f : files) {
            // The zip being written may lie inside the folder; it is not added to itself.
            if (f.getAbsolutePath().equals(target.getAbsolutePath())) {
                continue;
            }
            if (f.isDirectory()) {
                addFolder(zos, f, prefix + f.getName() + "/");
                continue;
            }
            zos.putNextEntry(new ZipEntry(prefix + f.getName()));
            try (InputStream in = new FileInputStream(f)) {
                int n;
                while ((n = in.read(buffer)) != -1) {
                    zos.write(buffer, 0, n);
                }
            }
            zos.closeEntry();
        }
    }
}
