/*
 * Converts Date values to and from JSON strings in UTC with whole seconds, building a fresh
 * formatter for each call, since SimpleDateFormat is not safe to share between threads.
 */
package travel.opas.client.api.serializer

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Dates of the phone-subscription API: UTC text such as "2024-03-05T14:07:09Z".
 */
object DateSerializer : KSerializer<Date> {
    override val descriptor: SerialDescriptor = PrimitiveSerialDescriptor("Date", PrimitiveKind.STRING)

    /**
     * The quoted Z is a literal, so text without it fails to parse, and milliseconds are dropped:
     * epoch 0 plus 500 ms encodes as "1970-01-01T00:00:00Z".
     */
    private fun format() = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }

    override fun serialize(encoder: Encoder, value: Date) = encoder.encodeString(format().format(value))

    /**
     * Unparsable text throws ParseException from parse rather than giving null.
     */
    override fun deserialize(decoder: Decoder): Date = format().parse(decoder.decodeString())!!
}
