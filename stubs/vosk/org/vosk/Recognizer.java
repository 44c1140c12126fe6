// Stand-in for the Vosk recognizer. It hears audio by one plain rule: 16 kHz 16-bit PCM carries
// text as one UTF-16 code unit per non-zero sample, and an utterance ends after 0.1 s (1600) of
// zero samples. Text outside the JSON grammar is heard as "[unk]". Results are {"text": "..."}.
package org.vosk;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private final Set<String> grammar = new HashSet<>();
    private final int silenceSamples;
    private final StringBuilder utterance = new StringBuilder();
    private int silence;
    private String result = "";

    public Recognizer(Model model, float sampleRate, String grammarJson) throws IOException {
        silenceSamples = Math.round(sampleRate / 10);
        try {
            JSONArray phrases = new JSONArray(grammarJson);
            for (int i = 0; i < phrases.length(); i++) grammar.add(phrases.getString(i));
        } catch (JSONException e) {
            throw new IOException("Invalid grammar", e);
        }
    }

    /** Returns true when an utterance ended in this chunk; its text is then in getResult(). */
    public boolean acceptWaveForm(short[] data, int length) {
        boolean ended = false;
        for (int i = 0; i < length; i++) {
            if (data[i] != 0) {
                utterance.append((char) data[i]);
                silence = 0;
            } else if (++silence >= silenceSamples && utterance.length() > 0) {
                result = heard();
                ended = true;
            }
        }
        return ended;
    }

    private String heard() {
        String text = utterance.toString().trim();
        utterance.setLength(0);
        if (text.isEmpty()) return "";
        return grammar.isEmpty() || grammar.contains(text) ? text : "[unk]";
    }

    private static String json(String text) {
        try {
            return new JSONObject().put("text", text).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getResult() {
        String text = result;
        result = "";
        return json(text);
    }

    public String getFinalResult() {
        return json(heard());
    }

    @Override
    public void close() {}
}
