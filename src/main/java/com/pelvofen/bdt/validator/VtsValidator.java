/*
 * Checks whether a VTS configuration is usable. The SSL settings are checked locally first, and
 * only when that yields no errors does it build a one-connection client, set a Basic auth header
 * from the user name and decrypted password, and post empty JSON bodies to the tokenize and/or
 * detokenize URLs. Problems are collected as codes in a ValidatorResult rather than thrown. The
 * SSL check looks only at config objects and file paths; turning those settings into a live HTTP
 * client is left to VtsClient and VtsHttpClient.
 */
package com.pelvofen.bdt.validator;

import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.ClientSslConfig;
import com.pelvofen.bdt.dto.config.ServerSslConfig;
import com.pelvofen.bdt.dto.config.SslMode;
import com.pelvofen.bdt.dto.config.VtsConfig;
import com.pelvofen.bdt.dto.config.VtsSslConfig;
import com.pelvofen.bdt.dto.vts.v2.TokenizationResult;
import com.pelvofen.bdt.vts.VtsClient;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate the VTS connection
 */
public class VtsValidator {

    private static final Logger logger = LoggerFactory.getLogger(VtsValidator.class);

    /**
     * Reasons for rejected credentials or missing permission. A response reason that exactly
     * equals one of these (String.equals, so case counts) becomes VAL-1020, while any other
     * non-null reason is logged as a successful request.
     */
    private static final List<String> vtsErrors =
            Collections.unmodifiableList(Arrays.asList("User name not found.",
                            "User name and/or password mismatch.",
                            "This user does not have permission to tokenize.",
                            "This user does not have permission to detokenize."
                    ));

    /**
     * The flags choose which endpoints are probed. With both false, the client is still built but
     * nothing is sent, so only the SSL checks can add codes.
     */
    public static ValidatorResult validateConnection(VtsConfig vtsConfig,
            boolean testTokenize, boolean testDetokenize) {
        ValidatorResult result = validateSslConfig(vtsConfig.getSslConfig());
        // VtsHttpClient dereferences the server and client sections without null checks, so the
        // network test runs only when the SSL check found nothing.
        if (result.getErrors().size() == 0) {
            logger.info("Test VTS connection..");
            try {
                // One pooled connection is enough because at most two requests are sent, one after
                // the other.
                VtsClient vts = VtsClient.getVtsClient(vtsConfig, 1);
                String auth = "";
                try {
                    // The stored password is Base64 text of encrypted bytes, so it is decoded and
                    // then decrypted. If any step fails, the error is only traced and auth stays
                    // the empty string, so the header then carries no user or password.
                    auth = vtsConfig.getUserName() + ":" + new String(
                            DecryptionService.decrypt(Base64.decodeBase64(vtsConfig.getPassword().getBytes())));
                } catch (Exception e) {
                    logger.trace(e.getMessage(), e);
                }
                // Example: user "u" with password "p" gives "u:p", which is sent as "Basic dTpw".
                byte[] encodedAuth = Base64.encodeBase64(auth.getBytes(StandardCharsets.UTF_8));
                String authHeader = "Basic " + new String(encodedAuth);

                vts.setAuthHeader(authHeader);
                if (testTokenize) {
                    TokenizationResult tResult = vts.post(vtsConfig.getTokenUrl(), "{}", TokenizationResult.class);
                    // A null reason adds no code and logs nothing; only a non-null reason outside
                    // vtsErrors is logged as success.
                    if (tResult.getReason() != null) {
                        if (vtsErrors.contains(tResult.getReason())) {
                            result.put("VAL-1020", new Object[]{tResult.getReason()});
                            logger.warn("VAL-1020 - " + tResult.getReason());
                        } else {
                            logger.info("VTS tokenize request successful.");
                        }
                    }
                }
                if (testDetokenize) {
                    TokenizationResult dtResult = vts.post(vtsConfig.getDetokenUrl(), "{}",
                            TokenizationResult.class);
                    if (dtResult.getReason() != null) {
                        if (vtsErrors.contains(dtResult.getReason())) {
                            result.put("VAL-1020", new Object[]{dtResult.getReason()});
                            logger.warn("VAL-1020- " + dtResult.getReason());
                        } else {
                            logger.info("VTS detokenize request successful.");
                        }
                    }
                }
            } catch (Exception e) {
                // This catches post failures, including non-200 responses, and a null HTTP client
                // left by a failed client build. The message goes only to the log; the result gets
                // just the bare code.
                logger.error(e.getMessage(), e);
                result.put("VAL-1019");
                return result;
            }
        }
        return result;
    }

    /**
     * VAL-1029 for a missing SSL config ends the check. Otherwise the server and client sections
     * are checked independently, so both can add codes. Only SPECIFY_SSL_CERT requires a file
     * path, and other modes pass without any file check.
     */
    private static ValidatorResult validateSslConfig(VtsSslConfig sslConfig) {
        ValidatorResult result = new ValidatorResult();
        if (sslConfig == null) {
            result.put("VAL-1029");
        } else {
            ServerSslConfig serverConfig = sslConfig.getServerConfig();
            if (serverConfig == null) {
                result.put("VAL-1023");
            } else {
                if (serverConfig.getSslMode() == SslMode.SPECIFY_SSL_CERT) {
                    if (StringUtils.isNotEmpty(serverConfig.getTruststore())) {
                        Path file = Paths.get(serverConfig.getTruststore());
                        // Only the path is checked, for existence and read access. The store's
                        // password and format are first used when VtsHttpClient loads it.
                        if (!Files.exists(file) || !Files.isReadable(file)) {
                            result.put("VAL-1026", new Object[]{serverConfig.getTruststore()});
                        }
                    } else {
                        result.put("VAL-1025");
                    }
                }
            }

            ClientSslConfig clientConfig = sslConfig.getClientConfig();
            if (clientConfig == null) {
                result.put("VAL-1024");
            } else {
                if (clientConfig.getSslMode() == SslMode.SPECIFY_SSL_CERT) {
                    if (StringUtils.isNotEmpty(clientConfig.getKeystore())) {
                        Path file = Paths.get(clientConfig.getKeystore());
                        // The keystore gets the same path check as the truststore, but with its
                        // own codes: VAL-1027 for an empty path and VAL-1028 for an unreadable
                        // one.
                        if (!Files.exists(file) || !Files.isReadable(file)) {
                            result.put("VAL-1028", new Object[]{clientConfig.getKeystore()});
                        }
                    } else {
                        result.put("VAL-1027");
                    }
                }
            }
        }
        return result;
    }
}
