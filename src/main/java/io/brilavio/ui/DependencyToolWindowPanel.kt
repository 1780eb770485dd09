package io.brilavio.ui

import java.time.format.DateTimeFormatter

/** Time format for log rows. */
private val LOG_TIME_FORMATTER = DateTimeFormatter.ofPattern("HH:mm:ss")
