/*
 * Performs the same form-style POST and JSON parsing as the asynchronous request class, but on the
 * calling thread, returning the parsed object directly from doRequest(). It keeps no listener,
 * handler or dialog, so the caller picks the thread; Android forbids network I/O on the main
 * thread, so doRequest() belongs on a worker thread. The builders fix the encoding to UTF-8, and
 * the command helpers produce the same Cmd0/Cmd1/EventID envelope.
 */
package com.zalvavio.musicxand.common

import android.content.Context
import com.zalvavio.musicxand.WLog
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import org.json.JSONException
import org.json.JSONObject

class HttpSyncRequestPostJson {
    companion object {
        const val ENCODER_TYPE_UTF8 = 0
        const val ENCODER_TYPE_EUCKR = 1
        const val ENCODER_TYPE_MS949 = 2

        private const val HTTP_OK = 1
        private const val HTTP_FAIL = 2
        private const val SHOW_LOADING = 3
        private const val SHOW_LOADING_DELAY = 500L
        private val encoderTypes = arrayOf("utf-8", "euc-kr", "ms949")

        /**
         * Both builders return an object that sends nothing until doRequest() is called.
         */
        fun build(strUtl: String, requestBody: String): HttpSyncRequestPostJson {
            return HttpSyncRequestPostJson(strUtl, ENCODER_TYPE_UTF8, requestBody)
        }
        fun build(strUrl: String, jsonCmd: JSONObject): HttpSyncRequestPostJson {
            return HttpSyncRequestPostJson(strUrl, ENCODER_TYPE_UTF8, jsonCmd.toString())
        }
        /**
         * Same keys as the asynchronous helper: Cmd0, Cmd1 and EventID from Global.getEventId.
         */
        @Throws(JSONException::class)
        fun buildJsonObjectCmd1(context: Context, cmd0: String, cmd1: String): JSONObject {
            return JSONObject().apply {
                put("Cmd0", cmd0)
                put("Cmd1", cmd1)
                put("EventID", Global.getEventId(context))
            }
        }
        @Throws(JSONException::class)
        fun buildJsonObjectCmd2(context: Context, cmd0: String, cmd1: String, cmd2: String): JSONObject {
            val ret = buildJsonObjectCmd1(context, cmd0, cmd1)
            ret.put("Cmd2", cmd2)
            return ret
        }
    }

    private val strUrl: String
    private val encoderType: String
    private val requestBody: String

    /**
     * encoderType must be 0 to 2; any other value makes the array lookup throw.
     */
    constructor(strUrl:String, encoderType:Int, requestBody: String) {
        this.strUrl = strUrl
        this.encoderType = HttpSyncRequestPostJson.encoderTypes[encoderType]
        this.requestBody = requestBody
    }

    private fun parsingData(codeString:String): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            // Logs the raw response text before parsing, so the full response body ends up in the
            // log.
            WLog.e("builder.toString()  :  $codeString")
            jsonObject = JSONObject(codeString)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }

    /**
     * Blocks until the whole response is read. Returns null on any exception or when the text is
     * not a JSON object, so null does not say which case occurred. Each call opens a new
     * connection, so one object can repeat the same request.
     */
    fun doRequest(): JSONObject?
    {
        var result: JSONObject? = null
        var conn: HttpURLConnection? = null

        try
        {
            val url = URL(strUrl)
            conn = (url.openConnection() as HttpURLConnection).apply {
                defaultUseCaches = false
                doOutput = true
                doInput = true
                requestMethod = "POST"
                setRequestProperty("Connection", "Keep-Alive")
                setRequestProperty("Content-Type", "application/x-www-form-urlencoded")
                setRequestProperty("charset", "utf-8")
            }
            //requestBody 전송------------------------------------
            val outputStream: OutputStream = conn.getOutputStream() //output스트림 열기
            val writer: PrintWriter = PrintWriter(OutputStreamWriter(outputStream, Charset.forName(encoderType)))
            writer.write(requestBody)
            writer.flush()
            //응답 읽기---------------------------------------------
            val inputStream: InputStream = conn.getInputStream() //Input스트림 열기
            // Decodes the response with the same charset used for the request body.
            val reader = BufferedReader(InputStreamReader(inputStream, Charset.forName(encoderType)))
            val jsonString = reader.readText()
            result = parsingData(jsonString)
        }
        catch(e: Exception) {
            // on failure the result stays null
        }
        finally {
            // Releases the connection whether or not the request succeeded.
            conn?.disconnect()
        }

        return result
    }
}
