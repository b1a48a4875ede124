/*
 * Exception for failed logins that always carries code 500403 with the caller's message.
 */
package com.syrotro.station.main.common.exceptions;

import org.station.core.exception.CodedException;

public class LoginFailedException extends CodedException {
  public LoginFailedException(String message) {
    super("500403", message);
  }
}
