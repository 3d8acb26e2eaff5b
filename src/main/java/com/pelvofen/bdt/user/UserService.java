/*
 * Reports the current username, which is always the fixed text "anonymous".
 */
package com.pelvofen.bdt.user;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class UserService {

	private static final Logger logger = LoggerFactory.getLogger(UserService.class);

	public static String getCurrentUsername() {
		return "anonymous";
	}

}
