/*
 * Checks that username, current password and new password are each non-empty, putting a message
 * with true into the result for each one missing.
 */
package com.pelvofen.bdt.user;

import com.pelvofen.bdt.dto.UserInfo;
import com.pelvofen.bdt.validator.ValidatorResult;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class UserInfoValidator {

	public ValidatorResult validateUserInfo(UserInfo userInfo) {

		ValidatorResult result = new ValidatorResult();

		// isEmpty catches null and "", but accepts values made only of spaces.
		if (StringUtils.isEmpty(userInfo.getUsername())) {
			result.put("Username is empty.", true);
		}

		if (StringUtils.isEmpty(userInfo.getPassword())) {
			result.put("Password is empty.", true);
		}

		if (StringUtils.isEmpty(userInfo.getNewPassword())) {
			result.put("New password is empty.", true);
		}
		
		
		return result;
	}
}
