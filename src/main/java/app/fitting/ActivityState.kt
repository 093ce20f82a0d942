/*
 * Three item activity states; the encoder writes ordinal plus one.
 */
package app.fitting

enum class ActivityState { OFF, ON, HEAT }
