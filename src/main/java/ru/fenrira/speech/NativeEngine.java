/*
 * Extracts voice data from the app's assets into a files-directory folder and wraps a native
 * speech library behind a long handle. The constructor reads a JSON manifest, copies each listed
 * asset whose extracted copy is missing or fails its SHA-256 check, verifies the fresh copy, and
 * only then creates the native handle from paths under that folder. speak sends UTF-8 text, a rate
 * and a PcmSink callback to native code. cancel and close share the volatile handle, and close
 * zeroes it so later cancel or close calls skip native code.
 */
package ru.fenrira.speech;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

final class NativeEngine implements AutoCloseable {

    static {
        // Runs when the class is first initialized, before any native method can be called; a
        // missing library fails there with an UnsatisfiedLinkError.
        System.loadLibrary("bookreader");
    }

    interface PcmSink {

        /**
         * Called from native code with a buffer of 16-bit samples; the boolean result is returned
         * to native code.
         */
        boolean onPcm(short[] pcm);
    }

    /**
     * Volatile so a thread calling cancel sees the zero written by close on another thread.
     */
    private volatile long handle;

    NativeEngine(Context context) throws Exception {
        File root = new File(context.getFilesDir(), "voice-v1");
        JSONObject files;
        try (InputStream in = context.getAssets().open("voice-manifest.json")) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int read; (read = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, read);
            }
            files = new JSONObject(buffer.toString("UTF-8")).getJSONObject("files");
        }
        // Copy every asset whose extracted copy is missing or fails its manifest SHA-256.
        for (Iterator<String> names = files.keys(); names.hasNext(); ) {
            String name = names.next();
            File target = new File(root, name);
            JSONObject meta = files.getJSONObject(name);
            // Canonical paths resolve "..", so a name like "../x" lands outside root and is
            // rejected; the appended separator also rejects the root itself and siblings like
            // "voice-v1x".
            if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new IllegalStateException("Неверный путь ресурса");
            }
            if (!target.isFile() || !digest(target).equals(meta.getString("sha256"))) {
                if (!target.getParentFile().isDirectory() && !target.getParentFile().mkdirs()) {
                    throw new IOException("Не удалось подготовить голос");
                }
                // The data goes to a .tmp file and is synced and verified before the move, so the
                // target name only ever holds a file that passed the hash.
                File partial = new File(target.getPath() + ".tmp");
                try (InputStream in = context.getAssets().open(name);
                     FileOutputStream out = new FileOutputStream(partial)) {
                    byte[] chunk = new byte[16384];
                    for (int read; (read = in.read(chunk)) != -1; ) {
                        out.write(chunk, 0, read);
                    }
                    out.getFD().sync();
                }
                if (!digest(partial).equals(meta.getString("sha256"))) {
                    throw new IOException("Повреждены данные голоса");
                }
                Files.move(partial.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        handle = nCreate(new File(root, "voice-irina/Irina.abs").getPath(),
                new File(root, "voice-irina").getPath(), new File(root, "StressBase").getPath());
    }

    private static String digest(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] chunk = new byte[16384];
            for (int read; (read = in.read(chunk)) != -1; ) digest.update(chunk, 0, read);
        }
        StringBuilder result = new StringBuilder();
        // Masking with 0xff prints a byte of -1 as "ff" rather than a sign-extended value; 32
        // bytes give 64 lowercase hex characters for the case-sensitive equals against the
        // manifest.
        for (byte b : digest.digest()) result.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        return result.toString();
    }

    int speak(String text, int rate, PcmSink sink) {
        return nSpeak(handle, text.getBytes(StandardCharsets.UTF_8), rate, sink);
    }

    void cancel() {
        // Reads the field once so the zero check and the native call use the same value.
        long current = handle;
        if (current != 0) nCancel(current);
    }

    @Override
    public void close() {
        long current = handle;
        // Zeroing before nClose means a second close sees 0 and never frees the same handle twice.
        handle = 0;
        if (current != 0) nClose(current);
    }

    private static native long nCreate(String voicePath, String voiceRoot, String stressDir);

    private static native int nSpeak(long handle, byte[] utf8, int rate, PcmSink sink);

    private static native void nCancel(long handle);

    private static native void nClose(long handle);
}
