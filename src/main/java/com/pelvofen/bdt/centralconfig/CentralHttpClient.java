/*
 * Builds pooled Apache HttpClient instances for the central config service and closes them. The
 * HTTPS socket factory depends on the config type: a password config uses an SSL context with no
 * material loaded, so the platform's default trust applies, while an SSL config decrypts its
 * stored passwords and loads a truststore and a keystore from files. Plain HTTP is registered as
 * well, and both schemes share one connection pool.
 */
package com.pelvofen.bdt.centralconfig;

import com.pelvofen.bdt.crypt.DecryptionService;
import com.pelvofen.bdt.dto.config.DataProtectionConfig;
import com.pelvofen.bdt.dto.config.DataProtectionPasswordConfig;
import com.pelvofen.bdt.dto.config.DataProtectionSslConfig;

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
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.ssl.SSLContexts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class creates HttpClient instances used to make requests to the central config service
 * 
 */
public class CentralHttpClient
{
  private static final Logger logger = LoggerFactory.getLogger(CentralHttpClient.class);

  /**
   * This method is used to create HttpClient.
   * 
   * @param dataProtectionConfig
   *          - DataProtectionConfig
   * @param connectionCount
   *          - Number of connections to maintain
   * @return CloseableHttpClient
   * @throws GeneralSecurityException
   * @throws IOException
   */
  public static CloseableHttpClient createHttpClient(DataProtectionConfig dataProtectionConfig, int connectionCount)
                  throws GeneralSecurityException, IOException
  {

    // The builder is extended below only for an SSL config.
    SSLContextBuilder sslContextBuilder = SSLContexts.custom();
    SSLConnectionSocketFactory sf = null;
    if (dataProtectionConfig instanceof DataProtectionPasswordConfig)
    {
      sf = new SSLConnectionSocketFactory(sslContextBuilder.build());
    } else if (dataProtectionConfig instanceof DataProtectionSslConfig)
    {
      // Each password is Base64-decoded, passed to DecryptionService.decrypt and turned into
      // chars; both String conversions use the platform's default charset.
      char[] trustStorePwd =
                      new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(
                                      ((DataProtectionSslConfig) dataProtectionConfig).getServerConfig().getPassword())
                                      .getBytes()))).toCharArray();

      char[] keyStorePwd =
                      new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(
                                      ((DataProtectionSslConfig) dataProtectionConfig).getClientConfig()
                                                      .getStorePassword()).getBytes()))).toCharArray();

      // The store password opens the keystore, and this key password unlocks the private key
      // inside it.
      char[] keyPwd =
                    new String(DecryptionService.decrypt(Base64.getDecoder().decode(new String(
                                    ((DataProtectionSslConfig) dataProtectionConfig).getClientConfig()
                                                    .getKeyPassword()).getBytes()))).toCharArray();

      // The truststore decides which server certificates are accepted; the keystore supplies the
      // client certificate presented to the server.
      File trustStoreFile =
                      new File(((DataProtectionSslConfig) dataProtectionConfig).getServerConfig().getTruststore());

      sslContextBuilder = sslContextBuilder.loadTrustMaterial(trustStoreFile, trustStorePwd);

      File keystoreFile = new File(((DataProtectionSslConfig) dataProtectionConfig).getClientConfig().getKeystore());

      sslContextBuilder = sslContextBuilder.loadKeyMaterial(keystoreFile, keyStorePwd, keyPwd);
      // When the config turns hostname checking off, NoopHostnameVerifier accepts any host name in
      // the server certificate.
      if (((DataProtectionSslConfig) dataProtectionConfig).getServerConfig().isVerifyHostname())
      {
        sf = new SSLConnectionSocketFactory(sslContextBuilder.build());
      } else
      {
        sf = new SSLConnectionSocketFactory(sslContextBuilder.build(), NoopHostnameVerifier.INSTANCE);
      }
    }
    // Only pool and client creation are logged here; failures while decrypting or loading key
    // material propagate without a log entry.
    try
    {
      Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory> create()
                      .register("http", PlainConnectionSocketFactory.getSocketFactory()).register("https", sf).build();
      PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
      // Both limits take the same value, so one route may use the whole pool: with connectionCount
      // 10, up to 10 connections can go to the same host.
      cm.setMaxTotal(connectionCount);
      cm.setDefaultMaxPerRoute(connectionCount);
      // The connection manager is not shared, so closing the client shuts it and its sockets down.
      return HttpClients.custom().setConnectionManager(cm).setConnectionManagerShared(false)
                      .build();
    } catch (Exception e)
    {
      logger.error("Failed to create master mind http client instance", e);
      throw e;
    }

  }

  /**
   * This method is used to close http client connection
   * 
   * @param httpClient
   *          - CloseableHttpClient
   */
  public static void closeConnection(CloseableHttpClient httpClient)
  {
    // A null client is ignored, and a failing close is logged rather than thrown, so this call
    // never raises IOException.
    if (httpClient != null)
    {
      try
      {
        logger.debug("Closing central config http client connection");
        httpClient.close();
      } catch (IOException e)
      {
        logger.error(e.getMessage(), e);
      }
    }
  }

}
