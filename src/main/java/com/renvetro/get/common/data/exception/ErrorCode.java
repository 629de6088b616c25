/*
 * Shared type for the error enums. Each one exposes its numeric code through getNumber.
 */
package com.renvetro.get.common.data.exception;

public interface ErrorCode {
	int getNumber();
}
