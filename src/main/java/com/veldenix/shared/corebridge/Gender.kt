/*
 * Gender values: male, female or unknown.
 */
package com.veldenix.shared.corebridge

public enum class Gender {
    MALE,
    FEMALE,
    UNKNOWN
}
