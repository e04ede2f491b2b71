/*
 * Wraps an unchecked exception as a checked one and reports the wrapped exception's messages and
 * stack trace as its own.
 */
package com.torterex.common.exception;

/**
 * Decorate exceptions
 */
public class CheckedExceptionDecorator extends Exception
    {
        /**
         * Kept here rather than passed to the Exception constructor, so getCause() returns null; a
         * null cause makes the overrides below throw NullPointerException.
         */
        private RuntimeException cause;

        public CheckedExceptionDecorator(RuntimeException cause) {
            this.cause = cause;
        }

        @Override
        public String getMessage() {
            return cause.getMessage();
        }

        @Override
        public String getLocalizedMessage() {
            return cause.getLocalizedMessage();
        }

        @Override
        public StackTraceElement[] getStackTrace(){
            return cause.getStackTrace();
        }
    }
