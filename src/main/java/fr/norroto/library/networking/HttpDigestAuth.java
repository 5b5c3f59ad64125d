package fr.norroto.library.networking;

import com.albroco.barebonesdigest.DigestAuthentication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens an HTTP connection, answering a digest challenge with fixed credentials when the server
 * asks for one.
 */
public class HttpDigestAuth {
    public static HttpURLConnection openConnection(URL url, String method) throws IOException {
        HttpURLConnection a_Connection = (HttpURLConnection)url.openConnection();

        a_Connection.setRequestMethod(method);
        // getResponseCode sends the first request without credentials; its 401 response carries
        // the digest challenge.
        if(a_Connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            DigestAuthentication auth = DigestAuthentication.fromResponse(a_Connection);
            auth.username("admin").password("PASSWORD_PLACEHOLDER");

            // Returns null when the challenge cannot be answered, so callers must check for null
            // as well as catching IOException.
            if (!auth.canRespond())
                return null;

            // A connection that has already received its response cannot send again, so the
            // authorized request needs a new connection.
            a_Connection =(HttpURLConnection) url.openConnection();
            a_Connection.setRequestMethod(method);
            // The digest is computed over the method and the path with its query; both must match the
            // request that is actually sent.
            a_Connection.setRequestProperty("Authorization", auth.getAuthorizationForRequest(method, a_Connection.getURL().getFile()));
        }

        return a_Connection;
    }
}
