/*
 * Exception family of the reader API. Catching ReaderException also catches the login and parse
 * subclasses, while UnexpectedException extends RuntimeException and passes through such catch
 * blocks.
 */
package com.lorvivio.android.reader.api;

/**
 * Checked error of the reader API: a failed request, an unreadable answer or a rejected login.
 * UnexpectedException is the unchecked one, for set-up failures that no caller can recover from.
 */
public class ReaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReaderException(String msg) {
		super(msg);
	}

	/**
	 * Keeps the underlying exception as the cause, so its stack trace stays attached.
	 */
	public ReaderException(String msg, Throwable cause) {
		super(msg, cause);
	}

	/**
	 * The service refused the account (wrong or expired login).
	 */
	public static class ReaderLoginException extends ReaderException {

		private static final long serialVersionUID = 1L;

		public ReaderLoginException(String msg) {
			super(msg);
		}

		public ReaderLoginException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * The answer of the service could not be parsed.
	 */
	public static class ReaderParseException extends ReaderException {

		private static final long serialVersionUID = 1L;

		public ReaderParseException(String msg) {
			super(msg);
		}

		public ReaderParseException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}

	/**
	 * Unchecked: thrown where no ReaderException can be declared.
	 */
	public static class UnexpectedException extends RuntimeException {

		private static final long serialVersionUID = 1L;

		/**
		 * Without a message of its own, RuntimeException takes the cause's toString as the
		 * message.
		 */
		public UnexpectedException(Throwable cause) {
			super(cause);
		}

		public UnexpectedException(String msg, Throwable cause) {
			super(msg, cause);
		}
	}
}
