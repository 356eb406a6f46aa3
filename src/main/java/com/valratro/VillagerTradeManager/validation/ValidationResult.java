package com.valratro.VillagerTradeManager.validation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Comprehensive result class for validation operations
 * Supports both success and failure cases with detailed error information
 */
public class ValidationResult<T> {
    private final boolean valid;
    private final T value;
    private final List<String> errors;
    
    private ValidationResult(boolean valid, T value, List<String> errors) {
        this.valid = valid;
        this.value = value;
        // Copied so that later changes to the caller's list do not reach this result. A null list
        // becomes empty.
        this.errors = errors != null ? new ArrayList<>(errors) : new ArrayList<>();
    }
    
    /**
     * Create a successful validation result
     */
    public static <T> ValidationResult<T> success(T value) {
        return new ValidationResult<>(true, value, null);
    }
    
    /**
     * Create a failed validation result with one or more error messages
     */
    public static <T> ValidationResult<T> failure(String... errors) {
        // List.of throws NullPointerException if the array or any message is null.
        return new ValidationResult<>(false, null, List.of(errors));
    }
    
    /**
     * Create a failed validation result with a list of errors
     */
    public static <T> ValidationResult<T> failure(List<String> errors) {
        // An empty list gives an invalid result with no messages. getErrorMessage then returns "".
        return new ValidationResult<>(false, null, errors);
    }
    
    /**
     * Check if the validation was successful
     */
    public boolean isValid() {
        return valid;
    }
    
    /**
     * Check if the validation failed
     */
    public boolean isInvalid() {
        return !valid;
    }
    
    /**
     * Get the validation value (only if valid)
     */
    public T getValue() {
        // success(null) is valid, so null can come back here from a valid result.
        if (!valid) {
            throw new IllegalStateException("Cannot get value from invalid validation result");
        }
        return value;
    }
    
    /**
     * Get the validation value safely
     */
    public Optional<T> getValueOptional() {
        // Does not check validity. A failure and a success holding null both give an empty
        // Optional.
        return Optional.ofNullable(value);
    }
    
    /**
     * Get all error messages
     */
    public List<String> getErrors() {
        // A read-only view of the stored list, not a copy.
        return Collections.unmodifiableList(errors);
    }
    
    /**
     * Get the first error message
     */
    public Optional<String> getFirstError() {
        return errors.isEmpty() ? Optional.empty() : Optional.of(errors.get(0));
    }
    
    /**
     * Get a combined error message for display
     */
    public String getErrorMessage() {
        if (valid) {
            return "";
        }
        return String.join(" ", errors);
    }
    
    /**
     * Get a combined error message with custom separator
     */
    public String getErrorMessage(String separator) {
        if (valid) {
            return "";
        }
        return String.join(separator, errors);
    }
    
    /**
     * Combine this result with another validation result using logical AND
     */
    public <U> ValidationResult<CombinedResult<T, U>> and(ValidationResult<U> other) {
        // Both sides are always evaluated. On failure, errors from both are kept, this result's
        // first.
        if (this.valid && other.isValid()) {
            return ValidationResult.success(new CombinedResult<>(this.value, other.getValue()));
        }
        
        List<String> combinedErrors = new ArrayList<>(this.errors);
        combinedErrors.addAll(other.getErrors());
        return ValidationResult.failure(combinedErrors);
    }
    
    /**
     * Combine this result with another validation result using logical OR
     */
    public ValidationResult<T> or(ValidationResult<T> other) {
        if (this.valid) {
            // Short-circuits: the other result's errors are dropped when this one is valid.
            return this;
        }
        
        if (other.isValid()) {
            return other;
        }
        
        List<String> combinedErrors = new ArrayList<>(this.errors);
        combinedErrors.addAll(other.getErrors());
        return ValidationResult.failure(combinedErrors);
    }
    
    /**
     * Transform this result to a new result with a different type
     */
    public <U> ValidationResult<U> map(Function<T, U> mapper) {
        if (valid) {
            // The mapper runs only on success. If it throws, the exception propagates. A null
            // return becomes a valid result holding null.
            return ValidationResult.success(mapper.apply(value));
        }
        return ValidationResult.failure(errors);
    }
    
    /**
     * Chain another validation after this one succeeds
     */
    public <U> ValidationResult<U> flatMap(Function<T, ValidationResult<U>> mapper) {
        if (valid) {
            return mapper.apply(value);
        }
        // The errors are carried over unchanged under the new type parameter.
        return ValidationResult.failure(errors);
    }
    
    /**
     * Execute a consumer if validation succeeds
     */
    public ValidationResult<T> ifValid(Consumer<T> consumer) {
        if (valid) {
            consumer.accept(value);
        }
        return this;
    }
    
    /**
     * Execute a consumer if validation fails
     */
    public ValidationResult<T> ifInvalid(Consumer<List<String>> consumer) {
        if (!valid) {
            consumer.accept(errors);
        }
        return this;
    }
    
    @Override
    public String toString() {
        if (valid) {
            return "ValidationResult{valid=true, value=" + value + "}";
        } else {
            return "ValidationResult{valid=false, errors=" + errors + "}";
        }
    }
    
    /**
     * Helper class for combined validation results
     */
    public static class CombinedResult<T, U> {
        private final T first;
        private final U second;
        
        public CombinedResult(T first, U second) {
            this.first = first;
            this.second = second;
        }
        
        public T getFirst() {
            return first;
        }
        
        public U getSecond() {
            return second;
        }
    }
}
