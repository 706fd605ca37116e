package com.garribex.licensing;

import com.garribex.types.Constant;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.util.HexFormat;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The local licence state (user email, install token, licence type, expiry date, grace period
 * and offline credit), kept AES-GCM encrypted in a file under the program's folder with a key
 * derived from this machine and user, and the calls that ask the licence server about it.
 *
 * The server is reached over HTTP at the address in the system property ariane.licence.url
 * (default http://127.0.0.1:8765); an answer that does not come within ariane.licence.timeout
 * milliseconds (default 10000) is a "Timed Out" answer.
 */
public class License {

    /** System property holding the licence server's base address. */
    public static final String URL_PROPERTY = "ariane.licence.url";
    /** System property holding the server timeout in milliseconds. */
    public static final String TIMEOUT_PROPERTY = "ariane.licence.timeout";
    /** Starts allowed while a registered licence is not activated yet. */
    public static final int GRACE_PERIOD = 3;
    /** Offline starts a confirmed permanent licence may use without the network. */
    public static final int OFFLINE_CREDIT = 10;

    private static final String FILE_NAME = "license.dat";
    private static final String CIPHER = "AES/GCM/NoPadding";
    /**
     * A 12-byte IV, stored as the first bytes of the file.
     */
    private static final int IV_LENGTH = 12;
    /**
     * GCM appends a 16-byte tag to the ciphertext.
     */
    private static final int TAG_BITS = 128;

    private String userEmail = "";
    private String installToken = "";
    private LicenseType licenseType = LicenseType.None;
    private LocalDate validUntil;
    /**
     * A new object starts with the full grace period, and clear() restores it.
     */
    private int gracePeriod = GRACE_PERIOD;
    private int offLineCredit;

    static Path licenseFile() {
        return Path.of(Constant.ARIANE_ROOT_DIR, FILE_NAME);
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail == null ? "" : userEmail;
    }

    public String getInstallToken() {
        return installToken;
    }

    /**
     * Sets the install token from a plain value describing the installation; only its SHA-256
     * digest is kept.
     */
    public void setInstallTokenCoded(String plain) {
        try {
            // The digest is 32 bytes, so the token is 64 lowercase hex characters.
            installToken = HexFormat.of().formatHex(
                    MessageDigest.getInstance("SHA-256").digest(plain.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException ex) {
            // every Java platform has SHA-256
            throw new IllegalStateException(ex);
        }
    }

    public LicenseType getLicenseType() {
        return licenseType;
    }

    public void setLicenseType(LicenseType licenseType) {
        this.licenseType = licenseType == null ? LicenseType.None : licenseType;
    }

    public LocalDate getValidUntil() {
        return validUntil;
    }

    public void setValidUntil(LocalDate validUntil) {
        this.validUntil = validUntil;
    }

    public int getGracePeriod() {
        return gracePeriod;
    }

    public void setGracePeriod(int gracePeriod) {
        this.gracePeriod = gracePeriod;
    }

    public int getOffLineCredit() {
        return offLineCredit;
    }

    public void setOffLineCredit(int offLineCredit) {
        this.offLineCredit = offLineCredit;
    }

    /** Refills the offline credit, after the server confirmed a permanent licence. */
    public void resetOfflineCredit() {
        offLineCredit = OFFLINE_CREDIT;
    }

    /**
     * Reads and decrypts the licence file into this object.
     *
     * @throws NoSuchFileException when there is no licence file
     * @throws BadPaddingException when the file was not written by this machine and user, or was
     * altered
     */
    public void load() throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException,
            InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        byte[] data = Files.readAllBytes(licenseFile());
        // Anything shorter than the IV plus the 16-byte tag (28 bytes) cannot be a sealed file. It
        // is reported like a failed tag check.
        if (data.length < IV_LENGTH + TAG_BITS / 8) {
            throw new BadPaddingException("licence file too short");
        }
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
        // Decrypts the ciphertext and tag after the IV. A wrong key or an altered byte fails the
        // tag check with AEADBadTagException, which is a BadPaddingException.
        byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        Properties p = new Properties();
        p.load(new StringReader(new String(plain, StandardCharsets.UTF_8)));
        // An unknown type name, a bad date or a bad number becomes IOException. A missing grace
        // period or credit reads as 0, not GRACE_PERIOD.
        try {
            userEmail = p.getProperty("userEmail", "");
            installToken = p.getProperty("installToken", "");
            licenseType = LicenseType.valueOf(p.getProperty("licenseType", "None"));
            String date = p.getProperty("validUntil", "");
            validUntil = date.isEmpty() ? null : LocalDate.parse(date);
            gracePeriod = Integer.parseInt(p.getProperty("gracePeriod", "0"));
            offLineCredit = Integer.parseInt(p.getProperty("offLineCredit", "0"));
        } catch (RuntimeException ex) {
            throw new IOException("malformed licence file", ex);
        }
    }

    /** Encrypts this state into the licence file; a failure is logged. */
    public void save() {
        Properties p = new Properties();
        p.setProperty("userEmail", userEmail);
        p.setProperty("installToken", installToken);
        p.setProperty("licenseType", licenseType.name());
        // A missing date is stored as an empty value, which load() turns back into null.
        p.setProperty("validUntil", validUntil == null ? "" : validUntil.toString());
        p.setProperty("gracePeriod", Integer.toString(gracePeriod));
        p.setProperty("offLineCredit", Integer.toString(offLineCredit));
        try {
            StringWriter text = new StringWriter();
            p.store(text, null);
            // Each save draws a fresh random IV, because GCM must not reuse an IV with the same
            // key.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
            byte[] sealed = cipher.doFinal(text.toString().getBytes(StandardCharsets.UTF_8));
            Files.createDirectories(licenseFile().getParent());
            // The file is the IV followed by the ciphertext and tag; load() splits them at
            // IV_LENGTH.
            Files.write(licenseFile(), ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array());
        } catch (IOException | GeneralSecurityException ex) {
            // The caller is not told that saving failed.
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, "cannot save the licence file", ex);
        }
    }

    /** Deletes the licence file and forgets this state. */
    public void clear() {
        try {
            Files.deleteIfExists(licenseFile());
        } catch (IOException ex) {
            Logger.getLogger(License.class.getName()).log(Level.SEVERE, "cannot delete the licence file", ex);
        }
        // The fields are reset even when the file could not be deleted.
        userEmail = "";
        installToken = "";
        licenseType = LicenseType.None;
        validUntil = null;
        gracePeriod = GRACE_PERIOD;
        offLineCredit = 0;
    }

    /**
     * Asks the server for a trial licence for the user email and install token.
     *
     * @return true when the server accepted the registration; false when it refused or did not
     * answer
     */
    public boolean registerEmailForTrialLicense() throws InterruptedException {
        try {
            // Any status other than 200 counts as a refusal.
            return post("register").statusCode() == 200;
        } catch (IOException ex) {
            Logger.getLogger(License.class.getName()).log(Level.INFO, "licence server not reached: {0}", ex.toString());
            return false;
        }
    }

    /**
     * Asks the server about the licence stored in the licence file (which is read first).
     *
     * @return the server's answer; type None and not validated when it refused, and the message
     * "Timed Out" when it could not be reached in time
     */
    public ResponseLicense licenseCheck() throws IOException, InterruptedException, NoSuchAlgorithmException,
            NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException,
            IllegalBlockSizeException, BadPaddingException {
        // Reads the file first so the request carries the stored email and token. A missing file
        // throws NoSuchFileException.
        load();
        ResponseLicense response = new ResponseLicense();
        HttpResponse<String> answer;
        try {
            answer = post("check");
        } catch (HttpTimeoutException | ConnectException ex) {
            response.setServerMessage(ResponseLicense.TIMED_OUT);
            return response;
        }
        if (answer.statusCode() != 200) {
            // On any status other than 200, the body becomes the message, and the type stays None
            // and not validated.
            response.setServerMessage(answer.body());
            return response;
        }
        Properties p = new Properties();
        // The answer is a properties text with the keys type, validUntil, validated, over and
        // message.
        p.load(new StringReader(answer.body()));
        try {
            response.setType(LicenseType.valueOf(p.getProperty("type", "None")));
            String date = p.getProperty("validUntil", "");
            response.setValidUntil(date.isEmpty() ? null : LocalDate.parse(date));
        } catch (RuntimeException ex) {
            throw new IOException("malformed licence server answer", ex);
        }
        // parseBoolean gives false when the key is missing or not "true".
        response.setValidated(Boolean.parseBoolean(p.getProperty("validated")));
        response.setOver(Boolean.parseBoolean(p.getProperty("over")));
        response.setServerMessage(p.getProperty("message", ""));
        return response;
    }

    /**
     * Asks the server for the latest published version of the program.
     *
     * @return the version as the server sends it (possibly quoted), or an empty string when the
     * server refused or could not be reached
     */
    public String getLatestVersion() {
        try {
            HttpResponse<String> answer = client().send(request("version").GET().build(),
                    HttpResponse.BodyHandlers.ofString());
            // Only whitespace is trimmed; quotes stay in place.
            return answer.statusCode() == 200 ? answer.body().trim() : "";
        } catch (IOException ex) {
            Logger.getLogger(License.class.getName()).log(Level.INFO, "licence server not reached: {0}", ex.toString());
            return "";
        } catch (InterruptedException ex) {
            // Restores the interrupt flag that catching the exception cleared.
            Thread.currentThread().interrupt();
            return "";
        }
    }

    /**
     * Describes the licence stored on this machine, for the about box.
     *
     * @throws IOException when the licence file exists but cannot be read
     */
    public static String getLicenseDescription() throws IOException {
        License stored = new License();
        try {
            stored.load();
        } catch (NoSuchFileException ex) {
            return "LICENSE : not registered";
        } catch (GeneralSecurityException ex) {
            return "LICENSE : unreadable licence file";
        }
        return "LICENSE : " + stored.licenseType + (stored.userEmail.isEmpty() ? "" : " - " + stored.userEmail)
                + (stored.validUntil == null ? "" : " - valid until " + stored.validUntil);
    }

    private HttpResponse<String> post(String path) throws IOException, InterruptedException {
        // Both values are URL-encoded into a form body.
        String form = "email=" + URLEncoder.encode(userEmail, StandardCharsets.UTF_8)
                + "&token=" + URLEncoder.encode(installToken, StandardCharsets.UTF_8);
        HttpRequest req = request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build();
        return client().send(req, HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder request(String path) {
        String base = System.getProperty(URL_PROPERTY, "http://127.0.0.1:8765");
        // A base address that ends with "/" does not get a second slash.
        return HttpRequest.newBuilder(URI.create(base.endsWith("/") ? base + path : base + "/" + path))
                .timeout(timeout());
    }

    private static HttpClient client() {
        // Forces HTTP/1.1, and uses the same timeout for connecting as for the whole request.
        return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).connectTimeout(timeout()).build();
    }

    private static Duration timeout() {
        // Long.getLong returns the default when the property is missing or not a number.
        return Duration.ofMillis(Long.getLong(TIMEOUT_PROPERTY, 10000L));
    }

    /** AES key from the SHA-256 of this machine's id (when the system has one) and user. */
    private static SecretKeySpec key() throws NoSuchAlgorithmException {
        String machine;
        try {
            // When the file cannot be read, COMPUTERNAME is used instead; String.valueOf makes an
            // unset variable the text "null".
            machine = Files.readString(Path.of("/etc/machine-id")).trim();
        } catch (IOException ex) {
            machine = String.valueOf(System.getenv("COMPUTERNAME"));
        }
        // A change of machine id, user name or OS name gives another key, so the existing file no
        // longer decrypts and load() throws BadPaddingException.
        String seed = machine + '|' + System.getProperty("user.name") + '|' + System.getProperty("os.name");
        // SHA-256 gives 32 bytes, which makes an AES-256 key.
        return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8)), "AES");
    }
}
