/*
 * Number helpers: byte sizes, checked unsigned conversions, bit tests and edits, bit-field
 * extraction, display formatting, epoch conversion, rounding down to multiples, factorials and
 * start-plus-count ranges. Byte and Short bit helpers widen to Int, shift there, then mask back to
 * the narrow width.
 */
package common.extensions

import common.FormatNumber
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import kotlin.experimental.and
import kotlin.experimental.inv
import kotlin.experimental.or
import kotlin.experimental.xor
import kotlin.math.ceil

/**
 * Uses the default locale, so the decimal separator may be a comma.
 */
fun Double.decimalDigits(digits: Int): String = "%.${digits}f".format(this)

fun Double.ceilToInt(): Int {
    // NaN is rejected; ceil rounds toward positive infinity, so -2.1 gives -2 and 2.1 gives 3.
    require(!isNaN())
    return ceil(this).toInt()
}

val Long.size
    get() = java.lang.Long.BYTES

val Int.size
    get() = Integer.BYTES

val Short.size
    get() = java.lang.Short.BYTES

val Byte.size
    get() = java.lang.Byte.BYTES

fun Long.toULongStrict(): ULong {
    require(this >= 0)
    return this.toULong()
}

fun Long.toUIntStrict(): UInt {
    // Accepts 0 up to one below UInt.MAX_VALUE; MAX_VALUE itself fails the check.
    require(this >= 0 && this < UInt.MAX_VALUE.toLong())
    return this.toUInt()
}

infix fun Short.shl(bitCount: Int): Short = ((toInt() shl bitCount) and 0xFFFF).toShort()

/**
 * The Int is sign-extended, so negative shorts shift in ones: -32768 shr 1 gives -16384.
 */
infix fun Short.shr(bitCount: Int): Short = ((toInt() shr bitCount) and 0xFFFF).toShort()

@Deprecated("Use unsigned types.")
fun Byte.ToUnsigned(): Int {
    return toInt() and 0xFF
}

@Deprecated("Use unsigned types.")
fun Byte.ToULong(): Long {
    return toLong() and 0xFFL
}

@Deprecated("Use unsigned types.")
fun Short.ToUnsigned(): Int {
    return toInt() and 0xFFFF
}

@Deprecated("Use unsigned types.")
fun Int.ToUnsigned(): Long {
    return toLong() and 0xFFFFFFFFL
}

fun Byte.CheckBit(bit: Int): Boolean {
    return (1 == ((this shr bit) and 1).toInt())
}

infix fun Byte.shl(bitCount: Int): Byte {
    return ((toInt() shl bitCount) and 0xFF).toByte()
}

/**
 * Sign extension applies here too: -128 shr 7 gives -1.
 */
infix fun Byte.shr(bitCount: Int): Byte {
    return ((toInt() shr bitCount) and 0xFF).toByte()
}

fun Byte.ClearBit(bit: Int): Byte {
    return (this and (1.toByte() shl bit).inv())
}

fun Byte.SetBit(bit: Int): Byte {
    return (this or (1.toByte() shl bit))
}

fun Byte.ToggleBit(bit: Int): Byte {
    return (this xor (1.toByte() shl bit))
}

@Suppress("DEPRECATION")
fun Byte.ToHexString(): String {

    // Negative bytes become eight hex digits, so only the last two are kept: -128 gives "0x80".
    // Values are not zero-padded, so 5 gives "0x5".
    val byteHexStr = Integer
        .toHexString(toInt())
        .let { if (it.length > 2) it.substring(it.length - 2).uppercase() else it.uppercase() }

    return "0x$byteHexStr"
}

fun Short.CheckBit(bit: Int): Boolean {
    return (this and (1.toShort() shl bit)).toInt() != 0
}

fun Int.CheckBit(bit: Int): Boolean {
    return (1 == ((this shr bit) and 1))
}

fun Int.ClearBit(bit: Int): Int {
    return (this and (1 shl bit).inv())
}

fun Int.SetBit(bit: Int): Int {
    return (this or (1 shl bit))
}

fun Int.ToggleBit(bit: Int): Int {
    return (this xor (1 shl bit))
}

/**
 * The most significant bit is bit 31, the sign bit.
 */
fun Int.CheckMsb() = CheckBit(Integer.SIZE - 1)

fun Int.ClearMsb() = ClearBit(Integer.SIZE - 1)

fun Int.SetMsb() = SetBit(Integer.SIZE - 1)

fun Int.ToggleMsb() = ToggleBit(Integer.SIZE - 1)

/**
 * Splits a count into chunk sizes: 10.chunked(4) gives [4, 4, 2]; zero or negative gives an empty
 * list.
 */
fun Int.chunked(chunkSize: Int): List<Int> = (0 until this).chunked(chunkSize).map { it.size }


fun Byte.TurnBit(state: Boolean, bit: Int) = when (state) {
    true -> SetBit(bit)
    false -> ClearBit(bit)
}


fun Number.Format(): String = FormatNumber(this)

/**
 * Groups thousands with commas and keeps at most three fraction digits: 1234567.891 formats as
 * "1,234,567.891".
 */
private val __UiStringDecimalFormat = DecimalFormat(
    "###,###,###,###,###,###,###.###",
    DecimalFormatSymbols().apply {
        groupingSeparator = ','
    }
)

fun Number.ToUIString(): String = __UiStringDecimalFormat.format(this)


/**
 * Treats the value as seconds since the epoch, in UTC.
 */
fun Long.UnixTimeToZonedDateTime(): ZonedDateTime =
    ZonedDateTime.ofInstant(Instant.ofEpochSecond(this), ZoneOffset.UTC)


/**
 * Integer division truncates toward zero: 17 with divisor 5 gives 15, but -7 with divisor 2 gives
 * -6.
 */
fun Long.ClosestLessDivisibleBy(divisor: Long) = (this / divisor) * divisor

fun Int.ClosestLessDivisibleBy(divisor: Int) = (this / divisor) * divisor

/**
 * Nothing checks for overflow, so results beyond 20! wrap silently.
 */
fun Long.factorial(): Long {
    require(this >= 0)
    return when {
        this == 0L || this == 1L -> 1L
        else -> ((1..this).reduce { a, b -> a * b })
    }
}

fun Int.factorial(): Int {
    require(this >= 0)
    return when {
        this == 0 || this == 1 -> 1
        else -> ((1..this).reduce { a, b -> a * b })
    }
}
/**
 * Half-open range from the receiver: 3 count 2 covers 3 and 4. Byte plus Byte is an Int, so the
 * Byte version yields an IntRange.
 */
infix fun Byte.count(count: Byte) = this until (this + count)
infix fun Int.count(count: Int) = this until (this + count)
infix fun Long.count(count: Long) = this until (this + count)

/**
 * Returns size so callers can chain into the mask step.
 */
private fun CheckStartAndCount(size : Int, start: Int, count: Int) : Int{
    require(start >= 0)
    require(start + count <= size)
    return size
}

// Binary string of `size` digits whose lowest `count` digits are ones.
private fun CreateMask(size: Int, count: Int) = "0".repeat(size - count) + "1".repeat(count)

/**
 * Shifts the field down to bit 0 and masks off count bits: 0b10110000u BitRange(4, 3) shifts to
 * 0b1011 and masks to 0b011, which is 3. A count of 0 gives 0.
 */
fun ULong.BitRange(start: Int, count: Int) = CheckStartAndCount(Long.SIZE_BITS, start, count).let { size ->
    val mask = CreateMask(size, count).toULong(2)
    (this shr start) and mask
}

fun UInt.BitRange(start: Int, count: Int) = CheckStartAndCount(Int.SIZE_BITS, start, count).let { size ->
    val mask = CreateMask(size, count).toUInt(2)
    (this shr start) and mask
}

/**
 * The shift is done on the widened UInt, then narrowed before masking.
 */
fun UShort.BitRange(start: Int, count: Int) = CheckStartAndCount(Short.SIZE_BITS, start, count).let { size ->
    val mask = CreateMask(size, count).toUShort(2)
    (toUInt() shr start).toUShort() and mask
}

fun UByte.BitRange(start: Int, count: Int) = CheckStartAndCount(Byte.SIZE_BITS, start, count).let { size ->
    val mask = CreateMask(size, count).toUByte(2)
    (toUInt() shr start).toUByte() and mask
}

/**
 * A null receiver becomes zero.
 */
fun Long?.orZero() = this ?: 0
