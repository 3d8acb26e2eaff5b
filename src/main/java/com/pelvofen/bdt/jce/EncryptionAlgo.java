/*
 * Declares the operations each encryption algorithm in this package offers: encrypt and decrypt of
 * one value, and batch forms over lists. Each comes in one variant that takes a tweak next to the
 * IV and one that does not. Values, IVs and results are untyped Objects, and the config carries
 * the algorithm's settings.
 */
package com.pelvofen.bdt.jce;

import com.ingrian.security.nae.NAEKey;
import com.ingrian.security.nae.NAESession;
import com.pelvofen.bdt.dto.policy.AbstractActionConfig;

import java.util.List;

/**
 * Any algorithm which want to perform encryption or decryption should implement
 * this interface.
 */
public interface EncryptionAlgo {
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam, Object tweakparam) throws Exception;
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam, Object tweakparam) throws Exception;
    public List<Object> encryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource, List<Object> tweakSource) throws Exception;
    public List<Object> decryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource, List<Object> tweakSource) throws Exception;
    
    //without tweak as some algorithms don't have any tweak attribute.
    public Object encrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam) throws Exception;
    public Object decrypt(Object value, AbstractActionConfig config, NAESession session, NAEKey keyID, Object ivparam) throws Exception;
    /**
     * In the implementations shown, batch source lists are read by the index of the value they
     * belong to.
     */
    public List<Object> encryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource) throws Exception;
    public List<Object> decryptBatch(List<Object> value, AbstractActionConfig config, NAESession session, NAEKey keyID, List<Object> ivSource) throws Exception;
}
