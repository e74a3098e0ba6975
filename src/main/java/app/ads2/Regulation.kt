package app.ads2

/**
 * Data privacy policies and compliance frameworks definitions.
 */
enum class Regulation {

    /**
     * General Data Protection Regulation (EU).
     */
    GDPR,

    /**
     * California Consumer Privacy Act.
     */
    CCPA,

    /**
     * Children's Online Privacy Protection Act (US).
     */
    COPPA,

    /**
     * Brazil's General Law for Data Protection.
     */
    LGPD,

    /**
     * Personal Information Protection Law (China).
     */
    PIPL
}
