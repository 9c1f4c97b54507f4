package dalveza.portfolio.admin.server;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.preferences.PreferencesManager;
import dalveza.esp.util.ISO8601;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.util.DamEspException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSL certificate of the server: a certificate request (a new RSA key and its PKCS #10 request,
 * made with the JDK's keytool) to send to a certificate authority, and the import of the certificate
 * it returns (PEM or DER files: the certificate, up to two intermediates and the root) or of a PKCS #12
 * file holding a key and its certificate.
 * <p>
 * The files are in {@code <data>/certificates}: the pending request ({@value #REQUEST_KEYSTORE}, the
 * new key; {@value #REQUEST_CSR}; {@value #REQUEST_DATA}, what it was made from) and the server
 * keystore {@value #SERVER_KEYSTORE} (PKCS #12, alias {@value #ALIAS}), which the HTTPS connector of
 * the Tomcat instances reads; an imported certificate is used once they restart. The keystores'
 * password is the preference {@value #KEYSTORE_PASSWORD_KEY}, default {@value #DEFAULT_KEYSTORE_PASSWORD}.
 */
public class CertificateManager {

    private static final Logger log = LoggerFactory.getLogger(CertificateManager.class);

    public static final String[] kPemCertificateExtensions = { "pem", "crt", "cer" };

    public static final String[] kPKCS12CertificateExtensions = { "p12", "pfx" };

    static final String KEYSTORE_PASSWORD_KEY = "ssl.keystore.password";
    static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    static final String CERTIFICATES_DIRECTORY = "certificates";
    static final String SERVER_KEYSTORE = "server.p12";
    static final String REQUEST_KEYSTORE = "request.p12";
    static final String REQUEST_CSR = "request.csr";
    static final String REQUEST_DATA = "request.json";
    static final String ALIAS = "portfolio";

    private static final String KEYSTORE_TYPE = "PKCS12";
    private static final String KEY_ALGORITHM = "RSA";
    private static final int KEY_SIZE = 2048;
    private static final String SIGNATURE_ALGORITHM = "SHA256withRSA";
    /** Validity of the stand-in certificate keytool makes with the key; the authority's sets the real one. */
    private static final int PLACEHOLDER_VALIDITY_DAYS = 90;

    private static final CertificateManager instance = new CertificateManager();

    private CertificateManager() {
    }

    public static CertificateManager instance() {
        return instance;
    }

    /**
     * What a certificate request is made from: the parts of the subject's distinguished name. The common
     * name (the server's host name) is required.
     */
    public static class CertificateRequestData {
        public String commonName;
        public String organizationalUnit;
        public String organization;
        public String locality;
        public String state;
        public String country;
        public String emailAddress;
    }

    /** An uploaded certificate file and the name it was uploaded with (its extension tells its kind). */
    public static class CertificateFileData {
        private final File file;
        private final String fileName;

        public CertificateFileData(File file, String fileName) {
            this.file = file;
            this.fileName = fileName;
        }
    }

    /** The installed certificate. */
    public static class CertificateInfo {
        private final X509Certificate certificate;

        CertificateInfo(X509Certificate certificate) {
            this.certificate = certificate;
        }

        public JSONObject toJson() throws JSONException {
            JSONObject json = new JSONObject();
            json.put("subject", certificate.getSubjectX500Principal().getName());
            json.put("issuer", certificate.getIssuerX500Principal().getName());
            json.put("serialNumber", certificate.getSerialNumber().toString(16));
            json.put("validFrom", ISO8601.dateToString(certificate.getNotBefore()));
            json.put("validTo", ISO8601.dateToString(certificate.getNotAfter()));
            json.put("selfSigned", certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()));
            return json;
        }
    }

    public static boolean isPem(String extension) {
        return null != extension && Arrays.asList(kPemCertificateExtensions).contains(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean isPKCS12(String extension) {
        return null != extension && Arrays.asList(kPKCS12CertificateExtensions).contains(extension.toLowerCase(Locale.ROOT));
    }

    public static boolean isCertificate(String extension) {
        return isPem(extension) || isPKCS12(extension);
    }

    public static CertificateRequestData jsonToCertificateRequestData(JSONObject json) {
        CertificateRequestData data = new CertificateRequestData();
        data.commonName = json.optString("commonName", null);
        data.organizationalUnit = json.optString("organizationalUnit", null);
        data.organization = json.optString("organization", null);
        data.locality = json.optString("locality", null);
        data.state = json.optString("state", null);
        data.country = json.optString("country", null);
        data.emailAddress = json.optString("emailAddress", null);
        return data;
    }

    public static JSONObject certificateRequestDataToJsonObject(CertificateRequestData data) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("commonName", data.commonName);
        json.putOpt("organizationalUnit", data.organizationalUnit);
        json.putOpt("organization", data.organization);
        json.putOpt("locality", data.locality);
        json.putOpt("state", data.state);
        json.putOpt("country", data.country);
        json.putOpt("emailAddress", data.emailAddress);
        return json;
    }

    /**
     * Makes a new key and its certificate request, replacing a pending request.
     *
     * @return the request, PEM encoded
     */
    public synchronized byte[] createCertificateRequest(CertificateRequestData data)
            throws DamEspException, IOException, InterruptedException, JSONException {
        if (null == data.commonName || data.commonName.trim().isEmpty()) {
            throw new DamEspException(FaultCode.InvalidParameters, "commonName is required");
        }
        deleteCertificateRequest(false);
        File directory = directory();
        Files.createDirectories(directory.toPath());
        File keystore = new File(directory, REQUEST_KEYSTORE);
        File csr = new File(directory, REQUEST_CSR);
        String san = subjectAlternativeName(data.commonName.trim());

        List<String> genkeypair = keytool("-genkeypair", "-keystore", keystore.getPath(), "-keyalg", KEY_ALGORITHM, "-keysize",
                Integer.toString(KEY_SIZE), "-sigalg", SIGNATURE_ALGORITHM, "-validity", Integer.toString(PLACEHOLDER_VALIDITY_DAYS),
                "-dname", distinguishedName(data));
        List<String> certreq = keytool("-certreq", "-keystore", keystore.getPath(), "-sigalg", SIGNATURE_ALGORITHM, "-file",
                csr.getPath());
        if (null != san) {
            certreq.addAll(Arrays.asList("-ext", "SAN=" + san));
        }
        try {
            run(genkeypair);
            run(certreq);
            Files.write(new File(directory, REQUEST_DATA).toPath(),
                    certificateRequestDataToJsonObject(data).toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException | InterruptedException e) {
            deleteCertificateRequest(false);
            throw e;
        }
        log.info("Created a certificate request for " + data.commonName);
        return Files.readAllBytes(csr.toPath());
    }

    /**
     * @return the pending certificate request, PEM encoded, or null if there is none
     */
    public synchronized byte[] getCertificateRequest() throws IOException {
        File csr = new File(directory(), REQUEST_CSR);
        return csr.isFile() ? Files.readAllBytes(csr.toPath()) : null;
    }

    /**
     * @return what the pending certificate request was made from, or null if there is none
     */
    public synchronized CertificateRequestData getCertificateRequestData() throws IOException, JSONException {
        File data = new File(directory(), REQUEST_DATA);
        if (!data.isFile()) {
            return null;
        }
        return jsonToCertificateRequestData(new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8)));
    }

    /**
     * Drops the pending certificate request.
     *
     * @param keepKey whether the request's key stays (for the certificate that answers the request)
     */
    public synchronized void deleteCertificateRequest(boolean keepKey) throws IOException {
        File directory = directory();
        Files.deleteIfExists(new File(directory, REQUEST_CSR).toPath());
        Files.deleteIfExists(new File(directory, REQUEST_DATA).toPath());
        if (!keepKey) {
            Files.deleteIfExists(new File(directory, REQUEST_KEYSTORE).toPath());
        }
    }

    /**
     * @return the installed certificate, or null if none is installed
     */
    public synchronized CertificateInfo getCertificateInfo() throws IOException, GeneralSecurityException {
        File file = new File(directory(), SERVER_KEYSTORE);
        if (!file.isFile()) {
            return null;
        }
        KeyStore keystore = load(file, password());
        Certificate certificate = keystore.getCertificate(ALIAS);
        return certificate instanceof X509Certificate ? new CertificateInfo((X509Certificate) certificate) : null;
    }

    /**
     * Installs a certificate in the server keystore. A PKCS #12 file brings its own key (opened with the
     * password); a PEM or DER certificate must answer the pending request, whose key it is installed
     * with, followed by the intermediates and the root, and the request is then done.
     */
    public synchronized void importCertificate(CertificateFileData certificate, CertificateFileData intermediate1,
            CertificateFileData intermediate2, CertificateFileData rootCertificate, String certificatePassword)
            throws DamEspException, IOException, GeneralSecurityException {
        PrivateKey key;
        Certificate[] chain;
        boolean answersRequest = !isPKCS12(extension(certificate.fileName));
        if (answersRequest) {
            File requestKeystore = new File(directory(), REQUEST_KEYSTORE);
            if (!requestKeystore.isFile()) {
                throw new DamEspException(FaultCode.ItemNotFound, "There is no certificate request for this certificate.");
            }
            KeyStore request = load(requestKeystore, password());
            key = (PrivateKey) request.getKey(ALIAS, password());
            List<Certificate> certificates = new ArrayList<>();
            for (CertificateFileData part : Arrays.asList(certificate, intermediate1, intermediate2, rootCertificate)) {
                if (null != part) {
                    certificates.addAll(readCertificates(part));
                }
            }
            chain = certificates.toArray(new Certificate[0]);
            checkChain(chain, request.getCertificate(ALIAS).getPublicKey());
        } else {
            KeyStore pkcs12 = loadUpload(certificate, certificatePassword);
            String alias = keyAlias(pkcs12);
            key = (PrivateKey) pkcs12.getKey(alias, null == certificatePassword ? null : certificatePassword.toCharArray());
            chain = pkcs12.getCertificateChain(alias);
        }

        KeyStore server = KeyStore.getInstance(KEYSTORE_TYPE);
        server.load(null, null);
        server.setKeyEntry(ALIAS, key, password(), chain);
        File directory = directory();
        Files.createDirectories(directory.toPath());
        File tmp = File.createTempFile(SERVER_KEYSTORE, ".tmp", directory);
        try (OutputStream out = Files.newOutputStream(tmp.toPath())) {
            server.store(out, password());
        }
        Files.move(tmp.toPath(), new File(directory, SERVER_KEYSTORE).toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (answersRequest) {
            deleteCertificateRequest(false);
        }
        log.info("Imported the certificate of " + ((X509Certificate) chain[0]).getSubjectX500Principal().getName());
    }

    private static List<Certificate> readCertificates(CertificateFileData part) throws DamEspException, IOException {
        try (InputStream in = Files.newInputStream(part.file.toPath())) {
            List<Certificate> certificates = new ArrayList<>(CertificateFactory.getInstance("X.509").generateCertificates(in));
            if (certificates.isEmpty()) {
                throw new DamEspException(FaultCode.InvalidParameters, part.fileName + " holds no certificate.");
            }
            return certificates;
        } catch (GeneralSecurityException e) {
            throw new DamEspException(FaultCode.InvalidParameters, part.fileName + " is not a certificate: " + e.getMessage(), e);
        }
    }

    /** The first certificate must be the one of the request's key, and each must be signed by the next. */
    private static void checkChain(Certificate[] chain, PublicKey requestKey) throws DamEspException {
        if (!requestKey.equals(chain[0].getPublicKey())) {
            throw new DamEspException(FaultCode.InvalidParameters, "The certificate does not answer the certificate request.");
        }
        for (int i = 0; i + 1 < chain.length; i++) {
            try {
                chain[i].verify(chain[i + 1].getPublicKey());
            } catch (GeneralSecurityException e) {
                throw new DamEspException(FaultCode.InvalidParameters,
                        "Certificate " + (i + 2) + " of the chain did not sign certificate " + (i + 1) + ".", e);
            }
        }
    }

    private static KeyStore loadUpload(CertificateFileData upload, String password) throws DamEspException {
        try {
            return load(upload.file, null == password ? null : password.toCharArray());
        } catch (GeneralSecurityException | IOException e) {
            // a wrong password shows as an IOException
            throw new DamEspException(FaultCode.InvalidParameters, upload.fileName + " cannot be opened: " + e.getMessage(), e);
        }
    }

    private static String keyAlias(KeyStore keystore) throws DamEspException, GeneralSecurityException {
        for (Enumeration<String> aliases = keystore.aliases(); aliases.hasMoreElements();) {
            String alias = aliases.nextElement();
            if (keystore.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new DamEspException(FaultCode.InvalidParameters, "The PKCS #12 file holds no key.");
    }

    private static KeyStore load(File file, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keystore = KeyStore.getInstance(KEYSTORE_TYPE);
        try (InputStream in = Files.newInputStream(file.toPath())) {
            keystore.load(in, password);
        }
        return keystore;
    }

    private static File directory() {
        return new File(Manifest.getDataDirectory(), CERTIFICATES_DIRECTORY);
    }

    private static char[] password() {
        return new PreferencesManager().getDefaultPreference(KEYSTORE_PASSWORD_KEY, DEFAULT_KEYSTORE_PASSWORD).toCharArray();
    }

    private static String extension(String fileName) {
        int dot = null == fileName ? -1 : fileName.lastIndexOf('.');
        return dot < 0 ? null : fileName.substring(dot + 1);
    }

    /** keytool with the request keystore's alias, type and password. */
    private static List<String> keytool(String command, String... arguments) {
        List<String> result = new ArrayList<>();
        result.add(new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath());
        result.add(command);
        result.addAll(Arrays.asList("-alias", ALIAS, "-storetype", KEYSTORE_TYPE, "-storepass", new String(password()), "-noprompt"));
        Collections.addAll(result, arguments);
        return result;
    }

    private static void run(List<String> command) throws IOException, InterruptedException {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            in.transferTo(output);
        }
        int exitCode = process.waitFor();
        if (0 != exitCode) {
            throw new IOException("keytool " + command.get(1) + " failed: " + output.toString(StandardCharsets.UTF_8.name()).trim());
        }
    }

    /** {@code CN=..., OU=..., O=..., L=..., ST=..., C=..., EMAILADDRESS=...} of the parts that are set. */
    static String distinguishedName(CertificateRequestData data) {
        StringBuilder dn = new StringBuilder();
        appendRdn(dn, "CN", data.commonName);
        appendRdn(dn, "OU", data.organizationalUnit);
        appendRdn(dn, "O", data.organization);
        appendRdn(dn, "L", data.locality);
        appendRdn(dn, "ST", data.state);
        appendRdn(dn, "C", data.country);
        appendRdn(dn, "EMAILADDRESS", data.emailAddress);
        return dn.toString();
    }

    private static void appendRdn(StringBuilder dn, String type, String value) {
        if (null == value || value.trim().isEmpty()) {
            return;
        }
        if (dn.length() > 0) {
            dn.append(", ");
        }
        dn.append(type).append('=');
        for (char c : value.trim().toCharArray()) {
            if (",+\"\\<>;=".indexOf(c) >= 0) {
                dn.append('\\');
            }
            dn.append(c);
        }
    }

    /** The host name or IP address of the common name as a subjectAltName, which browsers check; null if it is neither. */
    static String subjectAlternativeName(String commonName) {
        if (commonName.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
            return "ip:" + commonName;
        }
        if (commonName.matches("[A-Za-z0-9*]([A-Za-z0-9-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?)*")) {
            return "dns:" + commonName;
        }
        return null;
    }
}
