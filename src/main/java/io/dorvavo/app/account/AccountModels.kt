package io.dorvavo.app.account

/** Minimum length of a new password. */
const val MIN_PASSWORD = 10

/** Returns the reason a new password is rejected, or `null` if it is acceptable. */
fun newPasswordProblem(login: String, password: String, again: String): String? = when {
  // Checks run in order and only the first failing rule is reported, so a short password is
  // flagged before a mismatch.
  password.length < MIN_PASSWORD -> "Пароль: не короче $MIN_PASSWORD символов"
  password != again -> "Пароли не совпадают"
  // Compared against the trimmed login, ignoring case.
  password.equals(login.trim(), ignoreCase = true) -> "Пароль не должен совпадать с логином"
  else -> null
}
