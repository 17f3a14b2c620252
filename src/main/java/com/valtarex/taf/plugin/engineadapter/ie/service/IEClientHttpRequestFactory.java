/*
 * Extends Spring's simple request factory so that HTTPS connections use the trust manager from a
 * reloadable factory. For HTTPS it also accepts only the configured target host name. Plain HTTP
 * connections skip this setup and go straight to the default preparation.
 */
package com.valtarex.taf.plugin.engineadapter.ie.service;

import com.valtarex.mtp.core.model.exception.MtpBusinessLogicException;
import com.valtarex.mtp.core.trustmanager.service.ReloadableTrustManagerFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.springframework.http.client.SimpleClientHttpRequestFactory;

public class IEClientHttpRequestFactory extends SimpleClientHttpRequestFactory {

    private ReloadableTrustManagerFactory trustFactory;
    /**
     * Compared with String.equals against the connection's host name, so case and exact spelling
     * must match.
     */
    private String target;

    private static final String SSL_ALGORITHM = "SSL";

    public IEClientHttpRequestFactory(ReloadableTrustManagerFactory trustFactory, String target) {
        this.trustFactory = trustFactory;
        this.target = target;
    }

    @Override
    protected void prepareConnection(HttpURLConnection connection, String httpMethod) throws IOException {
        if (connection instanceof HttpsURLConnection) {
            SSLContext context = null;
            try {
                // A new context is built for every connection, so a reloaded trust manager takes
                // effect on the next request.
                context = SSLContext.getInstance(SSL_ALGORITHM);
                context.init(null, new TrustManager[] { trustFactory.get() }, null);
            } catch (NoSuchAlgorithmException | KeyManagementException e) {
                // Checked setup failures are rethrown as the unchecked business exception, because
                // prepareConnection may only throw IOException.
                throw new MtpBusinessLogicException(e, "Could not get SSL context.");
            }
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
            // only the configured target host is accepted, and only with a certificate issued for it
            ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> hostname.equals(target)
                    && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session));
        }
        // Runs after the SSL setup to apply the base factory's timeouts and request method
        // settings.
        super.prepareConnection(connection, httpMethod);
    }
}
