package app.fit.export

import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import kotlin.math.abs

// Shortest plain decimal text that converts back to [d].
fun format(d: Double): String = when {
    // Also catches -0.0, so "-0" is never produced.
    d == 0.0 -> "0"
    else -> { val text = shortestDecimal(abs(d)).toPlainString(); if (d < 0) "-$text" else text }
}

// Smallest significant-digit count in [1,16] for which rounding down or up still converts back to d;
// the candidate closer to d wins. Falls back to 17 digits.
fun shortestDecimal(d: Double): BigDecimal {
    // Exact binary value of d; NaN and infinities throw here.
    val bd = BigDecimal(d)
    for (digits in 1..16) {
        val floor = bd.round(MathContext(digits, RoundingMode.FLOOR))
        val ceil = bd.round(MathContext(digits, RoundingMode.CEILING))
        val candidates = listOf(floor, ceil).filter { it.toDouble() == d }
        if (candidates.isNotEmpty()) {
            return candidates.minBy { (it - bd).abs() }.stripTrailingZeros()
        }
    }
    return bd.round(MathContext(17, RoundingMode.HALF_EVEN)).stripTrailingZeros()
}

// Quotient truncated toward zero, capped at Long.MAX_VALUE.
fun divideToLong(n: Double, d: Double): Long {
    // Divides the short decimal forms, so 0.3 / 0.1 gives 3, not 2. A zero divisor throws
    // ArithmeticException.
    val q = shortestDecimal(n).divide(shortestDecimal(d), 0, RoundingMode.DOWN)
    return if (q > Long.MAX_VALUE.toBigDecimal()) Long.MAX_VALUE else q.toLong()
}
