/*
 * Stand-in for the android-ffmpeg library's response handler, which no registry here serves.
 * FFmpeg.execute calls these on the main thread.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler {

    /** One line of the binary's output, as it comes. */
    public void onProgress(String message) {
    }

    /** The whole output, once the binary exited with 0. */
    public void onSuccess(String message) {
    }

    /** The whole output, once the binary exited with another code or could not run. */
    public void onFailure(String message) {
    }
}
