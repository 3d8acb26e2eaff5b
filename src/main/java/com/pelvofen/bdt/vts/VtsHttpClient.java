/*
 * Builds a pooled Apache CloseableHttpClient from a VtsSslConfig. The server mode chooses the
 * trust material, the client mode can add a key store, and the hostname flag chooses the verifier.
 * The resulting SSL socket factory is registered for https alongside a plain factory for http.
 * Store passwords arrive as Base64 text of encrypted bytes and are decoded and decrypted before
 * use. The server and client sections must both be non-null, which VtsValidator checks before
 * building a client. closeConnection logs close failures instead of throwing them.
 */
package com.pelvofen.bdt.vts;

import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.ClientSslConfig;
import com.pelvofen.bdt.dto.config.SslMode;
import com.pelvofen.bdt.dto.config.VtsSslConfig;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Base64;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.NoopHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.conn.ssl.TrustSelfSignedStrategy;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Helper class to create VTS client object
 *
 */
public class VtsHttpClient {
	private static final Logger logger = LoggerFactory.getLogger(VtsHttpClient.class);
	
	/**
	 * Create vts client instance.
	 */
	public static CloseableHttpClient createHttpClient(VtsSslConfig sslConfig, int connectionCount) throws GeneralSecurityException, IOException {

        // Trust and key material are collected on this one builder, and build() below turns it
        // into the SSLContext.
        SSLContextBuilder sslContextBuilder = SSLContexts.custom();
        
        SslMode serverMode = sslConfig.getServerConfig().getSslMode();
        SslMode clientMode = sslConfig.getClientConfig().getSslMode();
        
        // Load the server SSL certificate
        if (serverMode == SslMode.ALLOW_ALL)
        {
        	// A null truststore keeps the JVM default trust, and TrustSelfSignedStrategy
        	// additionally accepts self-signed server chains. Server modes other than these two
        	// load no trust material here.
        	sslContextBuilder.loadTrustMaterial(null, new TrustSelfSignedStrategy() );
        }
        else if (serverMode == SslMode.SPECIFY_SSL_CERT)
        {
        	File trustStoreFile = new File(sslConfig.getServerConfig().getTruststore());
        	// This reads the truststore file with the decrypted password. A bad path, password or
        	// file throws out of the method before the try below, so it is not logged here.
        	sslContextBuilder = sslContextBuilder.loadTrustMaterial(trustStoreFile, 
        			new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(sslConfig.getServerConfig().getPassword()).getBytes()))).toCharArray());
        }
                
        // Load the client certificate.
        if (clientMode == SslMode.SPECIFY_SSL_CERT)
        {
        	File keystoreFile = new File(sslConfig.getClientConfig().getKeystore());
        	ClientSslConfig clientSslConfig = sslConfig.getClientConfig();
        	// The store password opens the keystore file and the key password unlocks the private
        	// key inside it; each is decoded and decrypted separately.
        	char [] keystorePassword = new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(clientSslConfig.getStorePassword()).getBytes()))).toCharArray();
        	char [] keyPassword = new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(clientSslConfig.getKeyPassword()).getBytes()))).toCharArray();
        	sslContextBuilder = sslContextBuilder.loadKeyMaterial(keystoreFile, keystorePassword, keyPassword);
        }
		
		try
		{
			SSLConnectionSocketFactory sf = null;
			
			// Validate the hostname only if set
			if (sslConfig.getServerConfig().isVerifyHostname() == true)
			{
				// This constructor keeps the library's default hostname verification.
				sf = new SSLConnectionSocketFactory(sslContextBuilder.build());
			}
			else
			{
				// NoopHostnameVerifier accepts any host name, so only the certificate trust
				// decided above applies.
				sf = new SSLConnectionSocketFactory(sslContextBuilder.build(), NoopHostnameVerifier.INSTANCE);	
			}
			
	        // Plain http is registered too, so a configured http URL works without TLS.
	        Registry<ConnectionSocketFactory> socketFactoryRegistry =
	                RegistryBuilder.<ConnectionSocketFactory> create()
	                        .register("http", PlainConnectionSocketFactory.getSocketFactory())
	                        .register("https", sf )
	                        .build();

	        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(
	        		socketFactoryRegistry);
	        // Both limits get the same count. With VtsValidator's count of 1, its two probes share
	        // a single connection one after the other.
	        cm.setMaxTotal(connectionCount);
	        cm.setDefaultMaxPerRoute(connectionCount);
	
	        // An unshared connection manager is shut down when the client is closed, which is what
	        // VtsClient.finalize and closeConnection depend on to release the pool.
	        return HttpClients.custom()
	        		.setConnectionManager(cm)
	        		.setConnectionManagerShared(false)
	        		.build();
		}
        catch (Exception e)
        {
            // Context build and socket factory errors are logged and rethrown; errors thrown
            // before the try propagate without this log line.
            logger.error("Failed to create Vts client instance", e);
            throw e;
        }
	}
	
    /**
     * Null-safe, and a close failure is only logged, so callers can use it during cleanup without
     * a try block.
     */
    public static void closeConnection(CloseableHttpClient httpClient) {
        if (httpClient != null) {
            try {
                logger.debug("Closing vts http client connection");
                httpClient.close();
            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
