package io.dorvavo.desktop.model

/**
 * What comes back on the loopback redirect of a sign-in.
 */
sealed interface AuthAnswer {
    /** The sign-in succeeded and returned a [code]; kept out of toString. */
    data class Code(val code: String) : AuthAnswer {
        /**
         * The code is a one-time sign-in credential, so the generated toString would leak it into
         * logs.
         */
        override fun toString(): String = "Code(…)"
    }

    /**
     * The sign-in was rejected and the redirect carried an explicit [error].
     */
    data class Refused(val error: String) : AuthAnswer

    /**
     * Something unfamiliar answered the loopback redirect — neither a code nor
     * an explicit error.
     */
    data object Foreign : AuthAnswer
}
