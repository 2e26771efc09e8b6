/*
 * Fetches the body of a URL as text through HttpURLConnection, optionally as a conditional request
 * with an If-Modified-Since header. The one-argument form delegates with a null date, so no header
 * is sent. URL and I/O errors, and a 304 response, all reach the caller as HttpRetrieverException.
 * Once opened, the connection is disconnected in a finally block whether the call returns or
 * throws.
 */
package com.syrira.android.util.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class HttpRetriever {

    public String retrieve(String urlStr) throws HttpRetrieverException {
        return retrieve(urlStr, null);
    }

    /**
     * A null ifModifiedSince sends a plain request; otherwise the date is formatted in English and
     * in GMT.
     */
    public String retrieve(String urlStr, Date ifModifiedSince) throws HttpRetrieverException {
        HttpURLConnection urlConnection = null;

        try {
            try {
                URL url = new URL(urlStr);
                urlConnection = (HttpURLConnection)url.openConnection();
                if (ifModifiedSince != null) {
                    // HTTP dates are English and in GMT
                    SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String date = dateFormat.format(ifModifiedSince);
                    urlConnection.addRequestProperty("If-Modified-Since", date);
                }

                InputStream is = urlConnection.getInputStream();
                // InputStreamReader is given no charset, so the body is decoded with the platform
                // default charset.
                BufferedReader rd = new BufferedReader(new InputStreamReader(is));
                StringBuilder wholePage = new StringBuilder();
                String line = null;
                while ( (line = rd.readLine()) != null) {
                    // readLine strips line terminators, so each line gets "\n" back: CRLF breaks
                    // become "\n", and the result always ends with a newline unless the body is
                    // empty.
                    wholePage.append(line + "\n");
                }

                // The status is checked only after the body has been read, and a 304 throws "Not
                // modified" instead of returning text.
                if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                    throw new HttpRetrieverException("Not modified");
                }

                return wholePage.toString();
            } catch (MalformedURLException ex) {
                throw new HttpRetrieverException(ex);
            } catch (IOException ex) {
                throw new HttpRetrieverException(ex);
            }
        } finally {
            // Null when new URL or openConnection failed, so there is nothing to disconnect.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
