/*
 * Lets Room store Instant values as epoch-millisecond Long columns and read them back, passing
 * null through both ways.
 */
package com.quavazo.mynews360.data

import androidx.room.TypeConverter
import org.threeten.bp.Instant

class Converters {

    @TypeConverter
    fun dateToTimestamp(date: Instant?): Long? = date?.toEpochMilli()

    @TypeConverter
    fun dateFromTimestamp(value: Long?): Instant? = value?.let { Instant.ofEpochMilli(value) }

}
