/*
 * Sends one JSON POST and gives back the status code with the body text. post opens the
 * connection, writes the body, chooses the stream by status and disconnects in every case. An
 * error status is not thrown; it comes back in the Pair for the caller to judge, while transport
 * failures still surface as IOException.
 */
package app.spirit.messenger.calls;

import app.relay.crypto.PreKeyBundle$$ExternalSyntheticOutline0;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import kotlin.Pair;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.text.Charsets;
import kotlin.text.Regex;
import kotlin.text.StringsKt;

/**
 * Posts a JSON body to a route under the base URL and returns the response
 * code with at most 16000 characters of the response body.
 */
public final class TurnClient {
    /**
     * Anchored pattern for exactly three uppercase ASCII letters: "ABC" matches, but "abc" and
     * "ABCD" do not.
     */
    public static final Regex REGION = new Regex("^[A-Z]{3}$");
    public final String baseUrl;

    public TurnClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public final Pair post(String route, String jsonBody) throws IOException {
        // Trailing slashes are stripped from baseUrl before it is combined with route, so a base
        // ending in "//" loses both slashes.
        URLConnection openConnection = new URL(PreKeyBundle$$ExternalSyntheticOutline0.m(StringsKt.trimEnd(this.baseUrl, '/'), route)).openConnection();
        HttpURLConnection http = (HttpURLConnection) openConnection;
        try {
            http.setRequestMethod("POST");
            // The connection may take up to 10 s to open, and each read may wait up to 15 s.
            http.setConnectTimeout(10000);
            http.setReadTimeout(15000);
            http.setDoOutput(true);
            http.setUseCaches(false);
            http.setRequestProperty("content-type", "application/json");
            OutputStream outputStream = http.getOutputStream();
            try {
                byte[] bytes = jsonBody.getBytes(Charsets.UTF_8);
                outputStream.write(bytes);
            } catch (Throwable th) {
                // closeFinally closes the stream while keeping the write failure as the exception
                // that is thrown; on success the stream is closed at the next step.
                CloseableKt.closeFinally(outputStream, th);
                throw th;
            }
            outputStream.close();
            int responseCode = http.getResponseCode();
            InputStream inputStream;
            // Status codes from 400 up are read from the error stream, since the input stream
            // throws for those codes.
            if (responseCode < 400) {
                inputStream = http.getInputStream();
            } else {
                inputStream = http.getErrorStream();
            }
            String text;
            // The error stream can be null when there is no body, and that case becomes empty
            // text.
            if (inputStream == null) {
                text = "";
            } else {
                try {
                    // The whole body is read into memory before being cut, so a 20000-character
                    // body returns its first 16000 characters.
                    text = StringsKt.take(new String(ByteStreamsKt.readBytes(inputStream), Charsets.UTF_8), 16000);
                } catch (Throwable th) {
                    CloseableKt.closeFinally(inputStream, th);
                    throw th;
                }
                inputStream.close();
            }
            // The first element is the boxed status code and the second is the body text, which
            // may be "".
            return new Pair(Integer.valueOf(responseCode), text);
        } finally {
            // Runs after both normal and failed requests, releasing the connection.
            http.disconnect();
        }
    }
}
