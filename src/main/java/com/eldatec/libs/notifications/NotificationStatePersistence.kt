package com.eldatec.libs.notifications

import android.content.Context
import com.google.gson.Gson
import com.eldatec.libs.core.Logger
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Utility class to persist notification state instances.
 *
 */
object NotificationStatePersistence
{
    /**
     * The file name for the state file.
     */
    private const val NOTIFICATION_STATE_FILE = "NotificationState.txt"

    /**
     * The notification state instance.
     *
     * This field will be populated when the [load] method is called, ensuring a unique instance of
     * the state when used.
     */
    internal var instance: NotificationState? = null

    /**
     * Loads the notification state from persistence.
     *
     * This method reads the notification state file synchronously and converts it to a
     * notification state object. You should typically call [load] which is an asynchronous
     * operation that will help you prevent disk access on the main thread.
     *
     * @param context the context used to access the persistence.
     *
     * @return the notification state from disk, or a new instance if loading from disk failed.
     */
    private fun loadFromPersistence(context: Context): NotificationState
    {
        try
        {
            // On first use the file does not exist and openFileInput throws FileNotFoundException.
            // That is caught and yields a new state.
            val inputStream = context.openFileInput(NOTIFICATION_STATE_FILE)
            if (inputStream != null)
            {
                val inputStreamReader =
                    InputStreamReader(inputStream)
                val reader = BufferedReader(inputStreamReader)
                val sb = StringBuilder()
                var line: String?
                while (reader.readLine().also { line = it } != null)
                {
                    // Each line is prefixed with a newline, so the text starts with one. JSON
                    // parsing ignores this whitespace.
                    sb.append("\n").append(line)
                }
                inputStream.close()
                // A null parse result, e.g. from empty content, falls back to a new state.
                return Gson().fromJson(sb.toString(), NotificationState::class.java)
                    ?: NotificationState()
            }
        }
        catch (ex: Exception)
        {
            Logger.warn(NotificationStatePersistence::class.java, ex)
        }
        return NotificationState()
    }

    /**
     * Loads the notification state.
     *
     * This method returns the notification state currently available in persistence. The state is
     * read on the IO dispatcher, and this method suspends until it is available.
     *
     *
     * Once the state is obtained, it is cached internally, thus marking this class as a singleton.
     *
     *
     * The instance won't be written to disk unless the [save] method is called.
     *
     * @param context the context used to perform several operations.
     *
     * @return the state available at persistence.
     */
    suspend fun load(context: Context): NotificationState
    {
        // After the first load, every caller gets the same cached object, and the file is not read
        // again.
        return withContext(CoroutineScope(Dispatchers.IO).coroutineContext)
        {
            synchronized(this@NotificationStatePersistence)
            {
                var state = instance
                if (state == null)
                {
                    state = loadFromPersistence(context)
                    instance = state
                }
                state
            }
        }
    }

    /**
     * Saves the state to disk.
     *
     * @param context the context used to perform several operations.
     * @param notificationState the state to be persisted.
     */
    fun save(context: Context, notificationState: NotificationState?)
    {
        // save returns before the write happens. Callers get no signal of completion or failure.
        CoroutineScope(Dispatchers.IO).launch {
            try
            {
                // The state is serialized when the job runs, so changes made to it after save was
                // called but before then are written too.
                val stateJson = Gson().toJson(notificationState)
                val outputStreamWriter = OutputStreamWriter(
                    context.openFileOutput(
                        NOTIFICATION_STATE_FILE,
                        Context.MODE_PRIVATE
                    )
                )
                outputStreamWriter.write(stateJson)
                outputStreamWriter.close()
            }
            catch (e: Exception)
            {
                Logger.warn(NotificationStatePersistence::class.java, e)
            }
        }
    }
}
