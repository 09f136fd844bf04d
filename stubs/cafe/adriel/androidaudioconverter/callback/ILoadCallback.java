/* Stand-in for the callback type of AndroidAudioConverter (served only from JitPack): the two
 * methods the application implements when the converter's binary is loaded. */
package cafe.adriel.androidaudioconverter.callback;

public interface ILoadCallback {
    void onSuccess();

    void onFailure(Exception error);
}
