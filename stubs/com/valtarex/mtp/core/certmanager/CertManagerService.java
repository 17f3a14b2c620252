/* Stand-in for the MTP platform's certificate manager: the files lie in the folder of the host setting below. */
package com.valtarex.mtp.core.certmanager;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.springframework.beans.factory.annotation.Value;

public class CertManagerService {

    @Value("${mtp.certificates.folder:certificates}")
    private String folder;

    /**
     * @return the bytes of the certificate file stored under the id of its trustcertificates document
     */
    public byte[] getFile(String id) {
        try {
            return Files.readAllBytes(Paths.get(folder, id));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
