package com.pelvofen.bdt.vae;

import com.pelvofen.bdt.dto.policy.AbstractActionConfig;

/**
 * basic interface for vee implementations. Implement it to add new algorithm support for vee. 
 *
 */
public  interface EncryptionAlgo {

	/**
	 * encrypt using the given config information 
	 * @param value_ the input that needs to be encrypted
	 * @param config_ the config of the encryption
	 * @param session_ the session that connects to the ksm
	 * @param key_id_  the id to the key in the ksm
	 * @return encrypted output or exception
	 * @throws Exception if the encryption fails
	 */
	public Object encrypt(Object value_, AbstractActionConfig config_, Vpkcs11Session session_, Long key_id_, Object keyOverride) throws Exception;

	/**
	 * decrypt using the given config information 
	 * @param value_ the input that needs to be decrypted
	 * @param config_ the config of the decryption
	 * @param session_ the session that connects to the ksm
	 * @param key_id_  the id to the key in the ksm
	 * @return decrypted output or exception
	 * @throws Exception if the decryption fails
	 */
	public Object decrypt(Object value_, AbstractActionConfig config_, Vpkcs11Session session_, Long key_id_, Object keyOverride) throws Exception;

	/**
	 * rekey support: decrypts with the old config and key, then encrypts with the new config and key.
	 * @param value_ old cipher text
	 * @param oldConfig_ old configuration
	 * @param newConfig_ new configuration
	 * @param session_ the key connection
	 * @param oldKeyId_ the id for the old key
	 * @param newKeyId_ the id for the new key
	 * @return rekey result or exception
	 * @throws Exception if the rekey fails
	 */
	public Object rekey(Object value_, AbstractActionConfig oldConfig_, AbstractActionConfig newConfig_, Vpkcs11Session session_, Long oldKeyId_, Long newKeyId_, Object oldKeyoverride, Object keyOverride) throws Exception;
}
