/* Replacement for FFmpegAndroid's FFmpegLoadBinaryResponseHandler (with the onStart/onFinish of
 * its ResponseHandler parent): the callbacks of FFmpeg.loadBinary. */
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onStart();

    void onSuccess();

    void onFailure();

    void onFinish();
}
