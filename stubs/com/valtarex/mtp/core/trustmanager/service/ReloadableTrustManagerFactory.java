/* Stand-in for the MTP platform's trust manager: trusts the certificates in the certificate manager's folder. */
package com.valtarex.mtp.core.trustmanager.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.springframework.beans.factory.annotation.Value;

public class ReloadableTrustManagerFactory {

    @Value("${mtp.certificates.folder:certificates}")
    private String folder;

    /**
     * @return a trust manager for the certificates in the folder, read again at each call
     */
    public X509TrustManager get() {
        try {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            trusted.load(null, null);
            CertificateFactory certificates = CertificateFactory.getInstance("X.509");
            File[] files = new File(folder).listFiles();
            for (File file : files == null ? new File[0] : files) {
                try (InputStream in = new FileInputStream(file)) {
                    trusted.setCertificateEntry(file.getName(), certificates.generateCertificate(in));
                }
            }
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init(trusted);
            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException("Could not read the trusted certificates in " + folder, e);
        }
    }
}
