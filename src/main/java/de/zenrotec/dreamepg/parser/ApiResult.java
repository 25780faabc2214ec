/*
 * Holds a success flag and message; the flag is set only when the text equals "true", ignoring
 * case.
 */
package de.zenrotec.dreamepg.parser;

public final class ApiResult {

    public boolean success;
    public String message;

    public final void setSuccess(String success) {
        this.success = "true".equalsIgnoreCase(success);
    }
}
