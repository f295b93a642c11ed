package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * One request to the content server. The reply is read whole; a page's reply is key=value lines.
 * The newest connection is the controllers' loader, so a cancel can stop it.
 */
public final class ServerConnection {
    private HttpConnection connection;
    private boolean stopped;
    private byte[] data;

    public ServerConnection() {
        // Each new connection replaces the previous loader.
        PageController.loader = this;
    }

    /** Sends a GET, or a POST of postData when it is not null. */
    public void send(final String url, final String postData) throws IOException, RequestCancelledException {
        try {
            connection = (HttpConnection) Connector.open(url);
            if (postData != null) {
                // The method must be set before the output stream opens.
                connection.setRequestMethod(HttpConnection.POST);
                final OutputStream out = connection.openOutputStream();
                out.write(postData.getBytes("UTF-8"));
                out.close();
            }
            // Any status other than 200 fails the request.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new IOException("Server error " + connection.getResponseCode());
            }
            final InputStream in = connection.openInputStream();
            data = Config.read(in);
            in.close();
        } catch (final IOException e) {
            // When stop() closes the connection, the blocked call fails with IOException. stopped
            // turns that into a cancel.
            if (stopped) {
                throw new RequestCancelledException();
            }
            throw e;
        } finally {
            if (connection != null) {
                // Closed on every path.
                connection.close();
            }
        }
        // A stop after the read has finished still cancels the request.
        if (stopped) {
            throw new RequestCancelledException();
        }
        // Reached only after a complete request that was not cancelled.
        MainCanvas.slideCounter = 1;
    }

    public byte[] getData() {
        return data;
    }

    /** The reply's values, or null when there is no reply. */
    public Hashtable getResponse() {
        if (data == null) {
            return null;
        }
        try {
            return Config.parse(new String(data, "UTF-8"), '\n', new Hashtable());
        } catch (final IOException e) {
            // Null when decoding fails.
            return null;
        }
    }

    public void stop() {
        // Set before the close, so send sees it when its read fails. It is meant to be called from
        // another thread.
        stopped = true;
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (final IOException e) {
        }
    }
}
