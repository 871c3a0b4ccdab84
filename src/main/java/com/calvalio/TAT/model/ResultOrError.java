/*
 * Holds the outcome of an operation as either a value or an error message, and compares or hashes
 * by whichever side is present.
 */
package com.calvalio.TAT.model;

// Holds either a value or an error message
public class ResultOrError<T> {
    private T value;
    private String message;

    public String getMessage() {
        return message;
    }

    public T getValue() {
        return value;
    }

    public ResultOrError(String message) {
        this.message = message;
    }

    public ResultOrError(T value) {
        this.value = value;
    }

    /**
     * A null value counts as no value, so a result built from a null value reports as an error.
     */
    public boolean hasValue() {
        return value != null;
    }

    @Override
    public int hashCode() {
        return hasValue() ? value.hashCode() : message.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ResultOrError))
            return false;
        ResultOrError that = (ResultOrError)obj;

        // Equal only when both hold equal values or both hold equal messages; a value never equals
        // an error.
        if (this.hasValue() && that.hasValue())
            return that.value.equals(this.value);
        else if (!this.hasValue() && !that.hasValue())
            return that.message.equals(this.message);
        return false;
    }
}
