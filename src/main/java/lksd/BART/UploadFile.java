/*
 * Runs in the background: doInBackground finds the file, reads the upload address, streams a
 * multipart POST and returns null or an error text. onPostExecute then runs on the UI thread with
 * that text and shows either a short message or an alert. fileName is the only state the two
 * share: doInBackground sets it once the file is found, and onPostExecute uses it in the success
 * message.
 */
package lksd.BART;

import android.os.AsyncTask;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.logging.Level;

/**
 * Uploads a file made on the device, the verse timings, to the address in the "upload_url"
 * string. Parameters are (file path, file type). The file goes in a multipart/form-data POST as
 * the part "file", with the type in the part "type".
 */
public class UploadFile extends AsyncTask<String, Integer, String> {

    /**
     * Timeouts are in milliseconds, so connecting and each read may each wait 10 seconds before an
     * exception ends the upload.
     */
    int readTimeout = 10000;
    int connectionTimeout = 10000;
    int bufferSize = 2048;
    String fileName = "";

    /**
     * Returns null on success, otherwise the message to show.
     */
    @Override
    protected String doInBackground(String... params) {
        File file = new File(params[0]);
        String fileType = params[1];
        // Positions are saved in the root folder, which may not be the version's folder.
        if (!file.exists())
            file = new File(BART.root, file.getName());
        // Set before any check can fail, so each error text and the later success message name the
        // file that was actually tried.
        fileName = file.getName();
        if (!file.exists())
            return "Cannot find " + fileType + " file " + fileName;

        String urlName = Strings.getString("upload_url");
        if ("".equals(urlName))
            return "No address is set for uploading " + fileType + " files";

        // Each part opens with "--" plus this boundary, and the body ends with "--" boundary "--",
        // which must match the header below.
        String boundary = "----" + System.currentTimeMillis();
        HttpURLConnection ucon = null;
        try {
            BART.debug("uploading " + file.getAbsolutePath() + " to " + urlName);
            ucon = (HttpURLConnection) new URL(urlName).openConnection();
            ucon.setReadTimeout(readTimeout);
            ucon.setConnectTimeout(connectionTimeout);
            // Without setDoOutput(true), getOutputStream() would refuse to give a request body.
            ucon.setDoOutput(true);
            ucon.setRequestMethod("POST");
            ucon.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);

            DataOutputStream output = new DataOutputStream(ucon.getOutputStream());
            output.writeBytes("--" + boundary + "\r\n");
            output.writeBytes("Content-Disposition: form-data; name=\"type\"\r\n\r\n");
            output.writeBytes(fileType + "\r\n");
            output.writeBytes("--" + boundary + "\r\n");
            output.writeBytes("Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n");
            output.writeBytes("Content-Type: application/octet-stream\r\n\r\n");
            InputStream input = new FileInputStream(file);
            try {
                byte data[] = new byte[bufferSize];
                int count;
                while ((count = input.read(data)) != -1)
                    output.write(data, 0, count);
            } finally {
                input.close();
            }
            output.writeBytes("\r\n--" + boundary + "--\r\n");
            output.close();

            // Reading the response code completes the request; any code but 200, even another 2xx,
            // is reported as a failure.
            int responseCode = ucon.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK)
                return "Failed to upload " + fileType + " file " + fileName + ": server answered " + responseCode;
        } catch (Exception ex) {
            BART.debug("UploadFile", "Exception: uploading " + fileName + " " + ex, Level.WARNING);
            // A null exception message adds nothing, so the text ends after the file name.
            return "Failed to upload " + fileType + " file " + fileName + " " + (ex.getMessage() == null ? "" : ex.getMessage());
        } finally {
            if (ucon != null)
                ucon.disconnect();
        }
        return null;
    }

    @Override
    protected void onPostExecute(final String result) {
        // Null means doInBackground passed every step, including the 200 answer.
        if (result == null)
            BART.msg("Uploaded " + fileName);
        else
            BART.alert("UploadFile", result);
    }
}
