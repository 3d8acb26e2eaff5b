/*
 * Wraps a pooled Apache HTTP client, a VtsConfig and a Basic auth header to call the VTS tokenize
 * and detokenize URLs with JSON bodies. Instances come only from getVtsClient. post sends whatever
 * header is stored, so setAuthHeader is called before any request, as VtsValidator does.
 * Single-value calls post one JSON object and throw VbtException unless the status is "Succeed".
 * Batch calls split the values into groups of up to 200 objects, post each group as a JSON array,
 * and map the response elements back by position to a value or null. The rekey methods chain
 * detokenize and then tokenize, each with its own token config.
 */
package com.pelvofen.bdt.vts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.pelvofen.bdt.dto.config.VtsConfig;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;
import com.pelvofen.bdt.dto.policy.Tokenization;
import com.pelvofen.bdt.dto.vts.v2.TokenizationResult;
import com.pelvofen.bdt.util.JsonUtil;
import com.pelvofen.bdt.util.StringUtil;
import com.pelvofen.bdt.util.VbtException;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VtsClient {

    private VtsConfig config;
    private CloseableHttpClient httpClient;
    private String authHeader;
    private static final Logger logger = LoggerFactory.getLogger(VtsClient.class);

    /**
     * Maximum number of JSON objects per batch post; for example, 450 values are sent as groups of
     * 200, 200 and 50.
     */
    private final static int vtsBatchSize = 200;
    
    private VtsClient() 
    {
    }

    /**
     * connectionCount becomes both the total and the per-route pool limit. If client creation
     * fails, the error is logged and httpClient stays null, so the failure surfaces as an
     * exception on the first post.
     */
    public static VtsClient getVtsClient(VtsConfig vtsConfig, int connectionCount)  {
        VtsClient vtsClient = new VtsClient();
        vtsClient.setVtsConfig(vtsConfig);
        vtsClient.setHttpClient(createHttpClient(vtsConfig, connectionCount));
        return vtsClient;
    }

    public void setAuthHeader(String authHeader) {
        this.authHeader = authHeader;
    }

    private void setVtsConfig(VtsConfig vtsConfig) {
        config = vtsConfig;
    }

    private void setHttpClient(CloseableHttpClient httpProvider) {
        httpClient = httpProvider;
    }

    private static CloseableHttpClient createHttpClient(VtsConfig vtsConfig, int connectionCount) 
    {
    	CloseableHttpClient httpClient = null;
    	try {
            httpClient =  VtsHttpClient.createHttpClient(vtsConfig.getSslConfig(), connectionCount);
        } catch (GeneralSecurityException | IOException e) {
            logger.error("Failed to create vts instance", e);
        }
    	return httpClient;
	}
    
	public VtsConfig getConfig() {
		return config;
	}

	/**
	 * actionConfig must be a Tokenization, or the cast throws ClassCastException. A null data
	 * value is written as JSON null, for example
	 * {"data":null,"tokentemplate":"T","tokengroup":"G"}.
	 */
	public String tokenize(String data, AbstractActionConfig actionConfig) throws Exception {
	        Tokenization tokenConfig = (Tokenization) actionConfig;
	        String url = config.getTokenUrl();
	        String successStatus = "Succeed";
	        String jsonData = "{\"data\":" + (data == null ? null : "\"" + StringUtil.escapeJava(data) + "\"") + "," +
	                                 "\"tokentemplate\":\"" + tokenConfig.getTokenTemplate() + "\"," +
	                                 "\"tokengroup\":\"" + tokenConfig.getTokenGroup() + "\"}";
	
	        TokenizationResult result = post(url, jsonData, TokenizationResult.class);
	        // The "Succeed" literal is the receiver, so a null status is simply a failure. Any
	        // non-success status throws VbtException carrying the service's reason.
	        if (successStatus.equalsIgnoreCase(result.getStatus())) {
	            return result.getToken();
	        } else {
	            throw new VbtException("Failed to process a few records, see bad record file for more details'. " + 
			                   "Error: " + result.getReason() + "");
	        }
	    }
	
	/**
	 * Mirrors tokenize but sends a "token" key to the detokenize URL and returns the response's
	 * data field instead of its token.
	 */
	public String detokenize(String token, AbstractActionConfig actionConfig) throws Exception {
	        Tokenization tokenConfig = (Tokenization) actionConfig;
	        String url = config.getDetokenUrl();
	        String successStatus = "Succeed";
	        String jsonData = "{\"token\":" + (token == null ? null : "\"" + StringUtil.escapeJava(token) + "\"") + "," +
	                                 "\"tokentemplate\":\"" + tokenConfig.getTokenTemplate() + "\"," +
	                                 "\"tokengroup\":\"" + tokenConfig.getTokenGroup() + "\"}";
	        TokenizationResult result = post(url, jsonData, TokenizationResult.class);
	        if (successStatus.equalsIgnoreCase(result.getStatus())) {
	        return result.getData();
	        } else {
	            throw new VbtException("Failed to process a few records, see bad record file for more details'. " + 
			                   "Error: " + result.getReason() + "");
	        }
	    }
    	

	/**
	 * All calls pass through here. The body is read by the handler before the status check, so a
	 * non-200 error message can include the response text. The finally block closes the response
	 * on success and on exception, which hands its connection back to the pool.
	 */
	public <T> T post(String resource, String jsonData, Class<T> responseType) throws Exception {
        HttpPost postRequest = new HttpPost(resource);
        postRequest.setHeader("Authorization", authHeader);
        postRequest.setHeader("Accept", "application/json");
        postRequest.setHeader("Content-type", "application/json");
        postRequest.setEntity(new StringEntity(jsonData, ContentType.APPLICATION_JSON));
        CloseableHttpResponse httpResponse = null;

        try {
            httpResponse = httpClient.execute(postRequest);
            ResponseHandler<String> responseHandler = new BasicJsonResponseHandler();
            String responseBody = responseHandler.handleResponse(httpResponse);

            if (httpResponse.getStatusLine().getStatusCode() != 200) {
                throw new VbtException("Failed post request. Received response - " + responseBody);
            }

            return JsonUtil.fromJson(responseBody, responseType);
        } finally {
            if (httpResponse != null) {
                httpResponse.close();
            }
        }
    }
    
    /**
     * Turns a token under one config into a token under another through the plain value. A
     * detokenize failure throws before any tokenize request is sent.
     */
    public String rekey (String data, AbstractActionConfig detokenizeConfig, AbstractActionConfig tokenizeConfig) throws Exception
	{
		String detoken = detokenize (data, detokenizeConfig); 
		return tokenize (detoken, tokenizeConfig);
	}	

	/**
	 * Returns one entry per input field across all groups, with null marking a value that failed.
	 * If any group's response is missing or has the wrong length, the whole call returns null and
	 * the results of earlier groups are dropped. Empty input creates no groups and returns an
	 * empty list.
	 */
	public List<Object> tokenizeBatch (List<Object> fields, Tokenization tokenConfig) throws Exception {
        String url = config.getTokenUrl();
        String successStatus = "Succeed";
        
        List<List<String> > jsonLists = createJsonDataList (fields, tokenConfig);
        List<Object> tokenizedFields = new ArrayList<Object>();

        for (List<String> jsonList : jsonLists) {
            ArrayNode results = null;
            try {
                // ArrayList.toString joins the already-formed JSON object strings inside brackets,
                // so two items are sent as "[{...}, {...}]", which is a valid JSON array.
                results = post (url, jsonList.toString(), ArrayNode.class);

            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                throw e;
            }
            // Results are matched to inputs by index, so a response of a different length cannot
            // be mapped.
            if ((results == null) || (results.size() != jsonList.size())) {
                logger.error ("VTS response size mismatch. Bulk tokenization failed. " +
                                    "Marking complete batch as failed.");
                return null;
            }

            for (int i = 0; i < results.size(); i++) {
                JsonNode json = results.get(i);
                if (json == null) {
                    tokenizedFields.add(null);
                    logger.error("Error: failed to tokenize value. reason: failed to parse result json");
                    continue;
                }
                
                // Each array element is serialised back to text and parsed on its own, so one
                // failed element affects only its own slot.
                TokenizationResult result = JsonUtil.fromJson(json.toString(), TokenizationResult.class);
                if (successStatus.equalsIgnoreCase(result.getStatus())) {
                    tokenizedFields.add(result.getToken());
                } else {
                    tokenizedFields.add(null);
                    logger.error("Error: failed to tokenize value. reason: {}", result.getReason());
                }
            }
        }

        return tokenizedFields;
    }
    
    /**
     * Same flow as tokenizeBatch, using "token" request objects, the detokenize URL and the data
     * field of each result. It has the same whole-call null on a length mismatch.
     */
    public List<Object> detokenizeBatch (List<Object> fields, Tokenization tokenConfig) 
            throws Exception {
      String url = config.getDetokenUrl();
      String successStatus = "Succeed";
      List<List<String> > jsonLists = createJsonTokenList (fields, tokenConfig);
      List<Object> detokenizedFields = new ArrayList<Object>();
      
      for (List<String> jsonList: jsonLists) {
          ArrayNode results = null;
          try {
              results = post(url, jsonList.toString(), ArrayNode.class);
          } catch (Exception e) {
              logger.error(e.getMessage(), e);
              throw e;
          }
    
          if ((results == null) || (results.size() != jsonList.size())) {
              logger.error("VTS response size mismatch. Bulk detokenization failed. " + 
                                  "Marking complete batch as failed.");
              return null;
          }
    
          for (int i = 0; i < results.size(); i++) {
              JsonNode json = results.get(i);
              if (json == null) {
                  detokenizedFields.add(null);
                  logger.error("Error: failed to detokenize value. reason: failed to parse result json");
                  continue;
              }

              TokenizationResult result = JsonUtil.fromJson(json.toString(), TokenizationResult.class);
              if (successStatus.equalsIgnoreCase(result.getStatus())) {
                  detokenizedFields.add(result.getData());
              } else {
                  detokenizedFields.add(null);
                  logger.error("Error: failed to detokenize value. reason: {}", result.getReason());
              }
          }
      }
    
      return detokenizedFields;
    }
    
    /**
     * Each field is cast to String, so a non-String field throws ClassCastException. A null field
     * is sent as "", so the service cannot tell null from empty. The suffix is built once and
     * shared by every object.
     */
    private List<List<String> > createJsonDataList (List<Object> fields, Tokenization actionConfig) {
    	List<List<String> > jsonLists = new ArrayList<List<String> > ();
    	List<String> tokenList = new ArrayList<String> ();
    	String jsonSuffix = "\"tokentemplate\":\"".concat(actionConfig.getTokenTemplate()).concat("\",")
		                            .concat("\"tokengroup\":\"").concat(actionConfig.getTokenGroup()).concat("\"}");
      
        for (Object field: fields) {
    	  String fieldStr = (String) field;
          if (fieldStr == null) fieldStr = "";
          
          String json = "{\"data\":\"" + StringUtil.escapeJava (fieldStr) + "\"," + jsonSuffix;
    	  tokenList.add(json);
          // A group is closed as soon as it reaches 200 items, and the remainder is added only if
          // it is non-empty, so no empty group is ever posted.
          if (tokenList.size() >= vtsBatchSize) {
      	      jsonLists.add (tokenList);
      	      tokenList = new ArrayList<String> ();
          }
        }
        if (tokenList.size() > 0) jsonLists.add (tokenList);
        return jsonLists;
    }
     
    /**
     * Same grouping as createJsonDataList, but each object carries its value under "token" for the
     * detokenize endpoint.
     */
    private List<List<String> > createJsonTokenList (List<Object> fields, Tokenization actionConfig) {
    	List<List<String> > jsonLists = new ArrayList<List<String> > ();
    	List<String> tokenList = new ArrayList<String> ();
    	String jsonSuffix = "\"tokentemplate\":\"".concat(actionConfig.getTokenTemplate()).concat("\",")
		                            .concat("\"tokengroup\":\"").concat(actionConfig.getTokenGroup()).concat("\"}");

    	for (Object field: fields) {
          String fieldStr = (String) field;
          if (fieldStr == null) fieldStr = "";
          
          String json = "{\"token\":\"" + StringUtil.escapeJava (fieldStr) + "\"," + jsonSuffix;
    	  tokenList.add(json);

          if (tokenList.size() >= vtsBatchSize) {
        	  jsonLists.add (tokenList);
        	  tokenList = new ArrayList<String> ();
          }
        }
        if (tokenList.size() > 0) jsonLists.add (tokenList);
        return jsonLists;
    }
    
    public List<Object> rekeyBatch (List<Object> fields, AbstractActionConfig detokenizeConfig,
                                    AbstractActionConfig tokenizeConfig)
        throws Exception {
        // A null here means a whole detokenize group failed, so the tokenize step is skipped. When
        // tokenizeBatch succeeds it returns one entry per input, so the index loop below lines up
        // with detokenizedFields.
        List<Object> detokenizedFields = detokenizeBatch (fields, (Tokenization)detokenizeConfig);
        if (detokenizedFields == null) return null;
        List<Object> tokenizedFields = tokenizeBatch (detokenizedFields, (Tokenization)tokenizeConfig);
        // A value that failed to detokenize (null) was sent as "" and tokenized; it stays failed.
        for (int i = 0; tokenizedFields != null && i < tokenizedFields.size(); i++) {
            if (detokenizedFields.get(i) == null) tokenizedFields.set(i, null);
        }
        return tokenizedFields;
    }

    /**
     * No other method in this class closes httpClient, so the pool is released only when the
     * garbage collector finalizes the instance, or when a caller passes the client to
     * VtsHttpClient.closeConnection.
     */
    @Override
    protected void finalize() {
        if (httpClient != null) {
            try {
                httpClient.close();
                logger.debug("closed vts http connection");
            } catch (IOException e) {
                logger.warn("failed to close vts http connection", e);
            }
        }
    }
}
