package es.selvolin.flotas

/**
 * 24 h in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
 */
const val MESSAGE_LIFETIME = 24L * 60 * 60 * 1000
