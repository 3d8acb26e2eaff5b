/*
 * Authenticates against a remote data-protection service and fetches protection-profile JSON from
 * it over HTTPS. The static factory stores the config, builds the HTTP client through
 * CentralHttpClient, then posts a token request and keeps the returned JWT. Later GET calls send
 * that JWT as a Bearer header. The target host comes from a properties file via getHost, unless an
 * SSL config with hostname verification supplies its own host name. The config, client and jwt
 * fields are set once, in that order, because the token request reads the first two.
 */
package com.pelvofen.bdt.centralconfig;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.DataProtectionConfig;
import com.pelvofen.bdt.dto.config.DataProtectionPasswordConfig;
import com.pelvofen.bdt.dto.config.DataProtectionSslConfig;
import com.pelvofen.bdt.dto.policy.PolicyInfo;
import com.pelvofen.bdt.dto.policy.data.AbstractDataInfo;
import com.pelvofen.bdt.jce.JceHelper;
import com.pelvofen.bdt.util.JsonUtil;
import com.pelvofen.bdt.util.VbtException;
import com.pelvofen.bdt.vts.BasicJsonResponseHandler;

import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MasterMindClient {

    /**
     * Shared by every request this instance makes; assigned only by the factory and never replaced
     * afterwards.
     */
    private CloseableHttpClient httpClient;
    /**
     * Obtained once during construction and reused for every GET; nothing in this class requests a
     * new one.
     */
    private String jwt;
    private String refresh_token;
    private String token_type;
    /**
     * Its runtime subtype picks the grant type and host rule in getToken, and the host rule in
     * getProtectionProfiles.
     */
    private DataProtectionConfig dataProtectionConfig;

    private static final Logger logger = LoggerFactory.getLogger(MasterMindClient.class);

    /**
     * The setters must run before getToken, since it reads dataProtectionConfig and
     * HttpPostRequest uses httpClient. Any failure from the token request, such as a VbtException
     * for rejected credentials, propagates to the caller and no instance is returned.
     */
    public static MasterMindClient getCentralConfigObj( DataProtectionConfig dataProtectionConfig, int connectionCount ) throws Exception{
        
        MasterMindClient centralConfig = new MasterMindClient ();
        centralConfig.setConfig(dataProtectionConfig);
        centralConfig.setHttpClient(createHttpClient(connectionCount, dataProtectionConfig));
        centralConfig.setJwt(centralConfig.getToken());
        return centralConfig;
    }

    public String getJwt() {
        return jwt;
    }

    private void setConfig( DataProtectionConfig dataProtectionConfig ) {
        this.dataProtectionConfig = dataProtectionConfig;
    }

    private void setHttpClient( CloseableHttpClient httpClient ) {
        this.httpClient = httpClient;
    }

    /**
     * GeneralSecurityException and IOException are logged and swallowed here, so callers receive
     * null instead of an exception when the client cannot be built.
     */
    public  static  CloseableHttpClient  createHttpClient(int connectionCount, DataProtectionConfig dataProtectionConfig )  {

        CloseableHttpClient httpClient = null;
        try {
        	    httpClient = CentralHttpClient.createHttpClient( dataProtectionConfig, connectionCount );
        }catch (GeneralSecurityException |  IOException e) {
            logger.error("Failed to create http instance", e);
        }
        return httpClient;

    }

    private void setJwt( String jwt ) {
        this.jwt = jwt;
    }

    public String getHost() throws IOException {

        // If BDT_HOME is unset, getenv returns null and the path begins with the text "null", so
        // the JceHelper fallback decides.
        String ingrianFile = System.getenv("BDT_HOME") + "/conf/bdt.properties";
        FileReader reader = null;

        boolean isFileExist = JceHelper.isFileExist(ingrianFile);

        if(!isFileExist){
            ingrianFile = JceHelper.getIngrianPropertyFilePath();
        }

        if ( ingrianFile != null ) {

            reader = new FileReader(ingrianFile);

            Properties hostProperty = new Properties();
            hostProperty.load(reader);
            String host = null;

            // use the first non-blank NAE_IP.<n> entry
            for ( int i = 1; i <= 3; i++ ) {
                host = hostProperty.getProperty("NAE_IP." + i);
                if ( StringUtils.isNotBlank(host) ) {
                    break;
                }
            }

            reader.close();

            return host;

        }
        // Reached only when the JceHelper fallback also yields no path.
        return  null;
    }

    /**
     * The body depends on the config subtype. For password configs, the stored password is Base64
     * text; it is decoded to bytes, passed to DecryptionService.decrypt, and the plaintext goes
     * into the JSON. For SSL configs, the body carries only the grant type and no credentials. If
     * the config is neither subtype, url and jsonData stay null.
     */
    private String getToken() throws Exception {

        String jsonData = null;
        String url = null;

        if ( dataProtectionConfig instanceof DataProtectionPasswordConfig ) {

            jsonData = JsonNodeFactory.instance.objectNode()
                    .put("grant_type", "password")
                    .put("username", ((DataProtectionPasswordConfig) dataProtectionConfig).getUsername())
                    .put("password", new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(((DataProtectionPasswordConfig) dataProtectionConfig).getPassword()).getBytes()))))
                    .toString();
            url = "https://" + getHost() + "/api/v1/auth/tokens/";

        } else if ( dataProtectionConfig instanceof DataProtectionSslConfig ) {

            jsonData = "{" + "\"grant_type\":" + "\"user_certificate\"" + "}";

            if ( ((DataProtectionSslConfig) dataProtectionConfig).getServerConfig().isVerifyHostname() ) {

                url = "https://" + ((DataProtectionSslConfig) dataProtectionConfig).getHostName() +
                        "/api/v1/auth/tokens/";

            } else {
                url = "https://" + getHost() + "/api/v1/auth/tokens/";
            }
        }

        DataProtectionResult result =
                HttpPostRequest(url, jsonData, DataProtectionResult.class);

        // Success needs both a jwt and no error message. Otherwise the message is logged and
        // appended directly after "VAL-1046" in the exception text.
        if ( result.getJwt() != null && result.getErrorMessage() == null ) {
            return result.getJwt();
        } else {
            logger.error(result.getErrorMessage());
            throw new VbtException("VAL-1046" + (result.getErrorMessage()));
        }
    }

    public JsonNode getProtectionProfiles( String protectionProfile ) throws Exception {

        // getHost runs first even when an SSL config later overrides the host, so the properties
        // file is always read. The profile name is concatenated without URL encoding.
        String url = "https://" + getHost() + "/api/v1/data-protection/bdt-policies/" + protectionProfile;

        if ( dataProtectionConfig instanceof DataProtectionSslConfig ) {
            if ( ((DataProtectionSslConfig) dataProtectionConfig).getServerConfig().isVerifyHostname() ) {
                url = "https://" + ((DataProtectionSslConfig) dataProtectionConfig).getHostName() +
                        "/api/v1/data-protection/bdt-policies/" + protectionProfile;
            }
        }

        String result = HttpGetRequest(url);

        if ( result != null ) {
            return JsonUtil.fromJson(result, JsonNode.class);
        }

        // Reached when the response handler yields a null body.
        throw new VbtException("Failed to get bdt policy from server");

    }

    /**
     * Any status other than 200 raises VbtException carrying only the reason phrase, before the
     * body is read. The finally block closes the response on both paths.
     */
    public String HttpGetRequest( String url ) throws Exception {

        HttpGet getRequest = new HttpGet(url);

        String authheader = "Bearer " + jwt;
        getRequest.setHeader("Authorization", authheader);
        getRequest.setHeader("Accept", "application/json");
        getRequest.setHeader("Content-type", "application/json");

        logger.debug("Executing request " + getRequest.getRequestLine());

        CloseableHttpResponse response = null;
        try {
            response = this.httpClient.execute(getRequest);

            if ( response.getStatusLine().getStatusCode() != 200 ) {
                throw new VbtException(
                        "Failed to Get policy from Data Protection Service.. Received response - " + response.getStatusLine().getReasonPhrase());
            }

            ResponseHandler<String> responseHandler = new BasicJsonResponseHandler();
            return responseHandler.handleResponse(response);
        } finally {
            if ( response != null ) {
                response.close();
            }
        }

    }

    /**
     * No Authorization header is set, because getToken calls this before a jwt exists.
     */
    public <T> T HttpPostRequest( String url, String jsonData, Class<T> c ) throws Exception {

        HttpPost postRequest = new HttpPost(url);

        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");
        postRequest.setEntity(new StringEntity(jsonData, ContentType.APPLICATION_JSON));
        CloseableHttpResponse httpResponse = null;

        try {
            httpResponse = this.httpClient.execute(postRequest);
            // The body is read before the status check so that an error body can be parsed as
            // DataProtectionResult and its errorMessage put into the exception.
            String responseBody = EntityUtils.toString(httpResponse.getEntity());

            if ( httpResponse.getStatusLine().getStatusCode() != 200 ) {

                throw new VbtException("Failed post request to Data Protection Service. Received response - " +
                        (JsonUtil.fromJson(responseBody,
                                DataProtectionResult.class)).getErrorMessage());
            }

            // On status 200, the same body is mapped to the caller's class c, for example
            // DataProtectionResult in getToken.
            return JsonUtil.fromJson(responseBody, c);

        } finally {
            if ( httpResponse != null ) {
                httpResponse.close();
            }
        }
    }

    public PolicyInfo<AbstractDataInfo> getPolicyInfoObj( JsonNode jsonNode ) {
        return ConvertObject.convertFunction.apply(jsonNode);
    }

}
