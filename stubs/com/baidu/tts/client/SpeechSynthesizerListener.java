/* Stand-in for the Baidu TTS SDK (com.baidu.tts), which no registry serves: the synthesis and playback
   callbacks. They arrive on the synthesizer's worker thread. */
package com.baidu.tts.client;

public interface SpeechSynthesizerListener {
    void onSynthesizeStart(String utteranceId);

    /** data is 16 kHz mono 16-bit little-endian PCM; progress is the number of characters synthesised. */
    void onSynthesizeDataArrived(String utteranceId, byte[] data, int progress);

    void onSynthesizeFinish(String utteranceId);

    void onSpeechStart(String utteranceId);

    /** progress is the number of characters played so far. */
    void onSpeechProgressChanged(String utteranceId, int progress);

    void onSpeechFinish(String utteranceId);

    void onError(String utteranceId, SpeechError error);
}
