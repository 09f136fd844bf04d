/* Replacement for FFmpegAndroid's FFmpegExecuteResponseHandler (with the onStart/onFinish of its
 * ResponseHandler parent): the callbacks of FFmpeg.execute. */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {
    void onStart();

    void onProgress(String message);

    void onSuccess(String message);

    void onFailure(String message);

    void onFinish();
}
