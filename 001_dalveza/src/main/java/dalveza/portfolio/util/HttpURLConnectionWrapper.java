package dalveza.portfolio.util;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Runs one request over an HttpURLConnection that the caller has opened and set up.
 * {@link #sendHttpRequest()} calls, in order, {@link #preConnect()} (last changes to the
 * request headers), connects (if not yet connected), {@link #handleOutput()} (writes the
 * request body), {@link #handleInput()} (reads the response), and finally disconnects.
 */
public abstract class HttpURLConnectionWrapper
{
    protected HttpURLConnection conn;

    public HttpURLConnectionWrapper(HttpURLConnection conn)
    {
        this.conn = conn;
    }

    public void sendHttpRequest() throws Exception
    {
        try
        {
            preConnect();
            conn.connect();
            handleOutput();
            handleInput();
        }
        finally
        {
            conn.disconnect();
        }
    }

    /**
     * Called before connecting; the request headers can still be set here. Does nothing by default.
     */
    protected void preConnect() throws IOException
    {
    }

    /**
     * Writes the request body. Does nothing by default (a request without a body).
     */
    protected void handleOutput() throws IOException
    {
    }

    /**
     * Reads the response.
     */
    protected abstract void handleInput() throws Exception;
}
