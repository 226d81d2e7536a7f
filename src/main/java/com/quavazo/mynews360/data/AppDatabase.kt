/*
 * Room database holding Link rows, with Converters for Instant columns, handed out as one lazily
 * built instance for the whole process through getInstance.
 */
package com.quavazo.mynews360.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.quavazo.mynews360.api.Link
import com.quavazo.mynews360.data.dao.LinkDao

@Database(entities = [Link::class], version = 1, exportSchema = false)
@TypeConverters(Converters::class)
abstract class AppDatabase: RoomDatabase() {

    abstract fun linkDao(): LinkDao

    companion object {
        @Volatile
        private var instance: AppDatabase? = null

        /**
         * The volatile read skips the lock once the database exists, and the second check inside
         * synchronized stops two racing threads from each building a database.
         */
        fun getInstance(context: Context): AppDatabase =
                instance ?: synchronized(this) {
                    instance
                            ?: buildDatabase(context).also { instance = it }
                }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, "app-db")
                    .fallbackToDestructiveMigration()
                    .build()
        }

    }

}
