package com.garribex.licensing;

import com.garribex.licenceserver.LicenceServer;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.security.GeneralSecurityException;
import java.time.LocalDate;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The encrypted licence file, and the answers of the refusing licence server stand-in or of a
 * server that never answers.
 */
class LicenseTest {

    @AfterEach
    void cleanUp() {
        System.clearProperty(License.URL_PROPERTY);
        System.clearProperty(License.TIMEOUT_PROPERTY);
        new License().clear();
    }

    private static License registered() {
        License license = new License();
        license.setUserEmail("caver@example.org");
        license.setInstallTokenCoded("Linux/home/caver");
        license.setLicenseType(LicenseType.Permanent);
        license.setValidUntil(LocalDate.of(2030, 5, 1));
        license.setGracePeriod(1);
        license.resetOfflineCredit();
        license.save();
        return license;
    }

    @Test
    void stateSurvivesSaveAndLoadAndClearRemovesIt() throws Exception {
        License saved = registered();
        assertFalse(Files.readString(License.licenseFile(), java.nio.charset.StandardCharsets.ISO_8859_1)
                .contains("caver@example.org"), "the file is encrypted");
        License loaded = new License();
        loaded.load();
        assertEquals("caver@example.org", loaded.getUserEmail());
        assertEquals(saved.getInstallToken(), loaded.getInstallToken());
        assertEquals(64, loaded.getInstallToken().length());
        assertEquals(LicenseType.Permanent, loaded.getLicenseType());
        assertEquals(LocalDate.of(2030, 5, 1), loaded.getValidUntil());
        assertEquals(1, loaded.getGracePeriod());
        assertEquals(License.OFFLINE_CREDIT, loaded.getOffLineCredit());
        assertTrue(License.getLicenseDescription().contains("Permanent"));

        loaded.clear();
        assertFalse(Files.exists(License.licenseFile()));
        assertThrows(NoSuchFileException.class, () -> new License().load());
    }

    @Test
    void undecryptableFileMakesLoadThrow() throws Exception {
        Files.createDirectories(License.licenseFile().getParent());
        Files.write(License.licenseFile(), new byte[64]);
        assertThrows(GeneralSecurityException.class, () -> new License().load());
        assertEquals("LICENSE : unreadable licence file", License.getLicenseDescription());
    }

    @Test
    void standInRefusesEverything() throws Exception {
        try (LicenceServer server = LicenceServer.start(0)) {
            System.setProperty(License.URL_PROPERTY, "http://127.0.0.1:" + server.getPort());
            License license = registered();
            assertFalse(license.registerEmailForTrialLicense());
            ResponseLicense response = license.licenseCheck();
            assertEquals(LicenseType.None, response.getType());
            assertFalse(response.isValidated());
            assertNull(response.getValidUntil());
            assertFalse(response.getServerMessage().contains("Timed Out"));
            assertEquals("", license.getLatestVersion());
        }
    }

    @Test
    void silentOrClosedServerTimesOut() throws Exception {
        System.setProperty(License.TIMEOUT_PROPERTY, "300");
        License license = registered();
        int closedPort;
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            System.setProperty(License.URL_PROPERTY, "http://127.0.0.1:" + silent.getLocalPort());
            assertEquals("Timed Out", license.licenseCheck().getServerMessage());
            assertFalse(license.registerEmailForTrialLicense());
            closedPort = silent.getLocalPort();
        }
        System.setProperty(License.URL_PROPERTY, "http://127.0.0.1:" + closedPort);
        ResponseLicense response = license.licenseCheck();
        assertEquals("Timed Out", response.getServerMessage());
        assertEquals(LicenseType.None, response.getType());
    }
}
