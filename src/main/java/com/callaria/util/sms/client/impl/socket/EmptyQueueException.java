/*
 * Unchecked exception with no message or extra fields of its own.
 */
package com.callaria.util.sms.client.impl.socket;

public class EmptyQueueException extends RuntimeException {
}
