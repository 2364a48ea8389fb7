/*
 * Builds a JSON body holding the message and the sender's token under "data", posts it with the
 * API key to the configured server's "send" path, and hands back the reply body as one string. Any
 * I/O failure, including an error status (HttpURLConnection's getInputStream throws for codes of
 * 400 and up), gives null instead.
 */
package com.landetor.android;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a message through the cloud messaging service to one token.
 */
public class GcmSender {

    /**
     * Posts {"to": to, "data": {"message": message, "token": senderToken}} and answers the
     * service's JSON reply, or null when the service can't be reached.
     */
    public String send(String to, String message, String senderToken) throws JSONException {
        JSONObject data = new JSONObject();
        data.put("message", message);
        data.put("token", senderToken);
        JSONObject request = new JSONObject();
        request.put("to", to);
        request.put("data", data);
        // getBytes() with no argument encodes in the platform default charset, so non-ASCII text
        // depends on it.
        byte[] bytes = request.toString().getBytes();
        HttpURLConnection conn = null;
        try {
            // The path is appended directly, so YOUR_SERVER_URL must end with a slash for the
            // request to reach ".../send".
            conn = (HttpURLConnection) new URL(Configuration.YOUR_SERVER_URL + "send").openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "key=" + Configuration.API_KEY);
            conn.setRequestProperty("Content-Type", "application/json");
            OutputStream out = conn.getOutputStream();
            out.write(bytes);
            out.close();
            // Reading the input stream is what sends the request and waits for the status, so a
            // refused call surfaces here as an IOException.
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            StringBuilder response = new StringBuilder();
            String line;
            // readLine drops line breaks, so a reply spread over several lines comes back joined
            // with no separator.
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
            reader.close();
            return response.toString();
        } catch (IOException e) {
            return null;
        } finally {
            // conn stays null only when opening the connection itself threw.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
