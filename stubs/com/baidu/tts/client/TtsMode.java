/* Stand-in for the Baidu TTS SDK (com.baidu.tts), which no registry serves: the engine mode passed to
   initTts. The stand-in synthesises locally with espeak-ng whatever the mode. */
package com.baidu.tts.client;

public enum TtsMode {
    ONLINE
}
