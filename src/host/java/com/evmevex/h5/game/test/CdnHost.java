package com.evmevex.h5.game.test;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Part of the run that hosts the app (the start command and the tests): maps the CDN host that
 * LaunchActivity names, https://static.launcher-cdn.example/PATH, to http://127.0.0.1:PORT/PATH
 * on this machine. Other https URLs keep the JDK's own handler.
 */
public class CdnHost {

    static final String CDN_HOST = "static.launcher-cdn.example";
    private static final String PORT_PROPERTY = "launcher.cdn.port";

    /*Sends CDN requests to the given local port from now on.*/
    public static synchronized void mapTo(int port) throws MalformedURLException {
        System.setProperty(PORT_PROPERTY, String.valueOf(port));
        final URL jdkHttps = new URL("https://localhost/");
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    if (CDN_HOST.equals(u.getHost())) {
                        return new URL("http", "127.0.0.1", Integer.getInteger(PORT_PROPERTY), u.getFile()).openConnection();
                    }
                    return new URL(jdkHttps, u.toString()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // one factory per JVM: the one set earlier reads the port property too
        }
    }
}
