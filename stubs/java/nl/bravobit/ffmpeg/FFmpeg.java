/*
 * Stand-in for the android-ffmpeg library, which no registry here serves. Instead of unpacking a
 * binary of its own, isSupported links the machine's ffmpeg (found on PATH) to getFilesDir()/ffmpeg,
 * where the app's async tasks run it; execute runs it off the main thread.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

/**
 * Each instance fixes its binary path at construction; isSupported must run before execute so the
 * link exists, and execute merges stderr into stdout, sending each line as progress and the whole
 * text to onSuccess or onFailure.
 */
public class FFmpeg {

    final File binary;
    final String name;

    FFmpeg(Context context, String name) {
        this.name = name;
        binary = new File(context.getFilesDir(), name);
    }

    /**
     * A new object on each call, unlike the library, which hands back one shared instance.
     */
    public static FFmpeg getInstance(Context context) {
        return new FFmpeg(context, "ffmpeg");
    }

    public boolean isSupported() {
        if (!binary.canExecute()) {
            for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
                File found = new File(dir, name);
                if (found.canExecute()) {
                    try {
                        binary.getParentFile().mkdirs();
                        Files.deleteIfExists(binary.toPath());
                        Files.createSymbolicLink(binary.toPath(), found.toPath());
                    } catch (Exception e) {
                        return false;
                    }
                    break;
                }
            }
        }
        return binary.canExecute();
    }

    public void execute(final String[] args, final ExecuteBinaryResponseHandler handler) {
        new AsyncTask<Void, String, Boolean>() {
            final StringBuilder output = new StringBuilder();

            @Override
            protected Boolean doInBackground(Void... params) {
                String[] command = new String[args.length + 1];
                command[0] = binary.getAbsolutePath();
                System.arraycopy(args, 0, command, 1, args.length);
                try {
                    Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    for (String line; (line = reader.readLine()) != null; ) {
                        output.append(line).append('\n');
                        publishProgress(line);
                    }
                    return process.waitFor() == 0;
                } catch (Exception e) {
                    output.append(e);
                    return false;
                }
            }

            @Override
            protected void onProgressUpdate(String... lines) {
                handler.onProgress(lines[0]);
            }

            @Override
            protected void onPostExecute(Boolean success) {
                if (success) {
                    handler.onSuccess(output.toString());
                } else {
                    handler.onFailure(output.toString());
                }
            }
        }.execute();
    }
}
