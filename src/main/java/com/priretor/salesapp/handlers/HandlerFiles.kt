/*
 * Stores strings and Gson-serialized objects as files under the app's internal files directory and
 * reads them back. The public writeFile turns an object into JSON and passes it to the private
 * writeFile; readFile and readFileList get the raw text from the private readFile and parse it. A
 * name containing "/" is resolved under filesDir through plain file streams, and writing creates
 * its first folder. A plain name goes through the activity's openFileOutput and openFileInput.
 * Most failures are logged under the "Files" tag and reported as false or an empty string, not
 * thrown.
 */
package com.priretor.salesapp.handlers

import android.app.Activity
import android.content.Context
import android.content.Context.MODE_PRIVATE
import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * context supplies filesDir for every path, and activity opens the streams for names without a
 * folder.
 */
class HandlerFiles(var context: Context, var activity: Activity) {

    @Throws(IOException::class)
    private fun writeFile(fileName: String, dataStr: String): Boolean {
        // Empty names and empty data are rejected before anything touches the disk, so false here
        // means no file was created.
        if (fileName == "") {
            Log.e("Files", "Empty file name.")
            return false
        }
        if (dataStr == "") {
            Log.e("Files", "Empty data string.")
            return false
        }

        // Only the first path segment is created, and mkdir is not recursive. For "a/b/c.json"
        // only "a" is made, so "a/b" must already exist or createNewFile throws IOException, which
        // this method does not catch.
        if (fileName.contains("/")) {
            val folder = File(context.filesDir, fileName.split("/").first())
            if(!folder.exists()){
                folder.mkdir()
            }
        }

        // Create or get the file
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            file.createNewFile()
        }

        try {
            val fileOut: FileOutputStream
            // openFileOutput rejects names containing a separator, so nested names need a
            // FileOutputStream on the resolved File. Both truncate, so the data replaces the old
            // content.
            if (fileName.contains("/")) {
                fileOut = FileOutputStream(file)
            } else {
                fileOut = activity.openFileOutput(fileName, MODE_PRIVATE)
            }
            val outputWriter = OutputStreamWriter(fileOut)

            outputWriter.write(dataStr)
            // close flushes the writer's buffer to the file, so without it the write can be lost.
            outputWriter.close()
            Log.d("Files", fileName + " write successful. - " + dataStr)
            return true
        } catch (e: Exception) {
            Log.e("Files", "Empty file name.")
            return false
        }
    }

    @Throws(IOException::class)
    fun writeFile(fileName: String, obj: Any): Boolean{
        val gson = Gson()
        val objStr = gson.toJson(obj)
        return writeFile(fileName, objStr)
    }

    /**
     * The file is left at zero bytes and still exists, so checkFileExists stays true, unlike after
     * deleteFile.
     */
    fun clearFile(fileName: String): Boolean {
        if (fileName == "") {
            Log.e("Files", "Empty file name.")
            return false
        }
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", fileName + " does not exists.")
            return false
        }

        try {
            // Nested names go through a plain FileOutputStream, as in writeFile.
            val fileOut = if (fileName.contains("/")) FileOutputStream(file) else activity.openFileOutput(fileName, MODE_PRIVATE)
            val outputWriter = OutputStreamWriter(fileOut)
            outputWriter.write("")
            outputWriter.close()
            Log.d("Files", fileName + " clear successful.")
            return true
        } catch (e: Exception) {
            Log.e("Files", e.message.toString())
            return false
        }
    }

    fun deleteFile(fileName: String): Boolean {
        if (fileName == "") {
            Log.e("Files", "Empty file name.")
            return false
        }
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", fileName + " does not exists.")
            return false
        }

        try {
            // File.delete returns false instead of throwing for a non-empty directory, and the
            // method returns that false.
            val isDeleted = file.delete()
            if (isDeleted) {
                Log.d("Files", fileName + " delete successful.")
            } else {
                Log.e("Files", fileName + " delete failed.")
            }
            return isDeleted
        } catch (e: Exception) {
            Log.e("Files", e.message.toString())
            return false
        }
    }

    /**
     * Returns "" for a missing file, a read error and an empty file alike, so callers cannot tell
     * these cases apart.
     */
    private fun readFile(fileName: String): String {
        if (fileName == "") {
            Log.e("Files", "Empty data string.")
            return ""
        }
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", fileName + " does not exists.")
            return ""
        }

        try {
            val fileInputStream: FileInputStream
            if (fileName.contains("/")) {
                fileInputStream = FileInputStream(file)
            } else {
                fileInputStream = activity.openFileInput(fileName)
            }
            //Use InputStreamReader to convert the byte streams into character streams
            val inputStreamReader = InputStreamReader(fileInputStream)

            //read lines from a reader and store the contents into a string
            val bufferedReader = BufferedReader(inputStreamReader)
            val stringBuilder = StringBuilder()
            var text: String? = null
            // readLine drops line terminators, so multi-line content comes back joined with no
            // newlines. Single-line JSON from Gson is unaffected.
            // use closes the reader and its file once read, also when a read throws.
            bufferedReader.use {
                // The lambda assigns the line and then yields it, so the loop ends when readLine
                // returns null at end of stream.
                while ({ text = bufferedReader.readLine(); text }() != null) {
                    stringBuilder.append(text)
                }
            }
            val dataStr = stringBuilder.toString()
            Log.d("Files", fileName + " read successful. - " + dataStr)
            return dataStr
        } catch (e: Exception) {
            Log.e("Files", e.message.toString())
            return ""
        }
    }

    /**
     * A missing or empty file gives "", for which Gson returns null, so the result can be null
     * despite T. Malformed JSON makes fromJson throw.
     */
    fun <T> readFile(fileName: String, classType: Class<T>): T {
        val jsonString = readFile(fileName)
        val gson = Gson()
        return gson.fromJson(jsonString, classType)
    }

    fun <T> readFileList(fileName: String, classType: Class<T>): java.util.ArrayList<T> {
        // Builds the runtime type ArrayList<classType>, so elements come back as classType instead
        // of Gson's default maps.
        val type = TypeToken.getParameterized(java.util.ArrayList::class.java, classType).type
        val jsonString = readFile(fileName)
        val gson = Gson()
        // A null parse result from a missing or empty file becomes an empty list.
        return gson.fromJson(jsonString, type) ?: java.util.ArrayList()
    }

    fun renameFile(fileName: String, newFileName: String): Boolean {
        val file = File(context.filesDir, fileName)
        val newFile = File(context.filesDir, newFileName)
        if (file.exists()) {
            // Both names are relative to filesDir. renameTo reports failure as false instead of
            // throwing, for example when the target folder does not exist.
            if (!file.renameTo(newFile)) {
                Log.e("Files", fileName + " rename failed.")
                return false
            }
            Log.d("Files", fileName + " renamed successful to " + newFileName)
            return true
        }
        Log.e("Files", fileName + " does not exists.")
        return false
    }

    fun checkFileSize(fileName: String): String {
        val file = File(context.filesDir, fileName)
        if (!file.exists()) {
            Log.e("Files", fileName + " does not exists.")
            return ""
        }

        // Integer division truncates: 1500 bytes gives 1 and returns "1KB", and any file under
        // 1024 bytes reports "0KB".
        val fileSize = (file.length() / 1024).toInt()
        Log.d("Files", fileName + " has " + fileSize + "KB")
        return fileSize.toString() + "KB"
    }

    fun checkFileExists(filename: String): Boolean {
        if (filename == "") {
            return false
        }
        val file = File(context.filesDir, filename)
        return file.exists()
    }

    fun listFiles(filepath: String): java.util.ArrayList<String> {
        val fileArr = ArrayList<String>()
        // Only bare names are returned, not paths. A missing path or a non-directory, for which
        // listFiles returns null, yields an empty list.
        val folder = File(context.filesDir, filepath)
        if(folder.exists()){
            val files = folder.listFiles()
            if (files != null) {
                if (files.isNotEmpty()) {
                    for (file in files)
                        fileArr.add(file.name)
                }
            }
        }
        return fileArr
    }
}
