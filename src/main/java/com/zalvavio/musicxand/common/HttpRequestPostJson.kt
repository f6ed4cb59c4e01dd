/*
 * Sends a POST request with a text body on a background thread, reads the whole response as text,
 * parses it as a JSON object, and reports the outcome to a listener through a Handler on the
 * thread that created the request. run() first queues a delayed loading-dialog message, then posts
 * either a success message carrying the JSONObject or a failure message. HttpResultHandler cancels
 * the pending dialog message, dismisses any dialog already shown and calls the listener. A shared
 * counter rises in start() and falls when the handler processes a result, so isAnyInProgress()
 * reports requests whose outcome has not been delivered yet. Constructors without a Context start
 * the request at once, while those taking a Context need an explicit start() call.
 */
package com.zalvavio.musicxand.common

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Message
import android.view.ViewGroup
import android.view.WindowManager
import com.zalvavio.musicxand.R
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.Charset
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONException
import org.json.JSONObject

class HttpRequestPostJson : Runnable {
    /**
     * Both callbacks run on the thread whose Looper the HttpResultHandler was bound to, not on the
     * network thread.
     */
    interface HHttpRequestPostJsonListener {
        fun httpRequestComplete(parsingJsonObj: JSONObject)
        fun httpRequestError()
    }

    companion object {
        /**
         * Index values into encoderTypes; for example ENCODER_TYPE_EUCKR (1) selects "euc-kr" for
         * both writing the body and reading the response.
         */
        const val ENCODER_TYPE_UTF8 = 0
        const val ENCODER_TYPE_EUCKR = 1
        const val ENCODER_TYPE_MS949 = 2

        private const val HTTP_OK = 1
        private const val HTTP_FAIL = 2
        private const val SHOW_LOADING = 3
        /**
         * Milliseconds before the loading dialog appears; a result arriving sooner removes the
         * queued message, so no dialog is shown.
         */
        private const val SHOW_LOADING_DELAY = 500L
        private val encoderTypes = arrayOf("utf-8", "euc-kr", "ms949")

        /**
         * Shared by every instance; incremented in start() and decremented in handleMessage on
         * HTTP_OK or HTTP_FAIL.
         */
        private val inProgressCount = AtomicInteger(0)
        fun isAnyInProgress(): Boolean = inProgressCount.get() > 0

        /**
         * Reads the target URL from the "url" preference, and the !! throws NullPointerException
         * if that lookup returns null. The request starts immediately and never shows a dialog
         * because its handler has no context.
         */
        fun buildDefault(context: Context, requestBody: String, listener: HHttpRequestPostJsonListener
        ): HttpRequestPostJson = HttpRequestPostJson(
            Util.loadSharedPreferences(context, "url")!!,
            HttpRequestPostJson.ENCODER_TYPE_UTF8,
            requestBody,
            listener)

        fun buildDefault(context: Context, jsonParam: JSONObject, listener: HHttpRequestPostJsonListener
        ): HttpRequestPostJson = HttpRequestPostJson(
            Util.loadSharedPreferences(context, "url")!!,
            HttpRequestPostJson.ENCODER_TYPE_UTF8,
            jsonParam,
            listener)

        /**
         * Returns an unstarted request that the caller must start(). The dialog appears only if
         * the context is a running Activity and no result arrives within 500 ms.
         */
        fun buildLoading(context: Context, jsonParam: JSONObject, listener: HHttpRequestPostJsonListener
        ): HttpRequestPostJson = HttpRequestPostJson(
            context,
            Util.loadSharedPreferences(context, "url")!!,
            HttpRequestPostJson.ENCODER_TYPE_UTF8,
            jsonParam,
            listener)

        /**
         * Same as buildLoading but with a 100 ms dialog delay, so slow responses show the dialog
         * almost at once; also returned unstarted.
         */
        fun buildLoadingNow(context: Context, jsonParam: JSONObject, listener: HHttpRequestPostJsonListener
        ): HttpRequestPostJson = HttpRequestPostJson(
            context,
            Util.loadSharedPreferences(context, "url")!!,
            HttpRequestPostJson.ENCODER_TYPE_UTF8,
            jsonParam.toString(),
            listener,
            100)

        /**
         * Builds the common command envelope with the keys Cmd0, Cmd1 and EventID.
         */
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

    private val handler: HttpResultHandler
    private val strUrl: String
    private val encoderType: String
    private val requestBody: String
    private val listener: HHttpRequestPostJsonListener
    private val loadingDelay: Long
    /**
     * Set by start() and cleared by stop(), both while synchronized on this.
     */
    private var thread: Thread? = null

    /**
     * Handler() with no Looper argument binds to the constructing thread's Looper, so the request
     * must be built on a thread that has one, such as the main thread.
     */
    class HttpResultHandler(private val context: Context?, private val listener: HHttpRequestPostJsonListener) : Handler() {
        /**
         * Holds the loading dialog between SHOW_LOADING and the result message; null while none is
         * shown.
         */
        var dlg: Dialog? = null

        override fun handleMessage(msg: Message)
        {
            when(msg.what)
            {
                HTTP_OK ->{
                    // Cancels a still-queued SHOW_LOADING so the dialog cannot appear after the
                    // result has arrived.
                    removeMessages(SHOW_LOADING)
                    dlg?.let { if (it.isShowing) { it.dismiss() } }
                    dlg = null
                    inProgressCount.decrementAndGet()
                    listener.httpRequestComplete(msg.obj as JSONObject)
                }
                HTTP_FAIL ->{
                    removeMessages(SHOW_LOADING)
                    dlg?.let { if (it.isShowing) { it.dismiss() } }
                    dlg = null
                    inProgressCount.decrementAndGet()
                    listener.httpRequestError()
                }
                SHOW_LOADING ->{
                    // Only an Activity that is not finishing hosts the dialog; with a null or
                    // non-Activity context the message is ignored.
                    if (context != null && context is Activity && !context.isFinishing) {
                        dlg = Dialog(context)
                        dlg?.let {
                            // Full-screen transparent window over the activity that touches
                            // outside it do not dismiss.
                            it.setCanceledOnTouchOutside(false)
                            it.setContentView(R.layout.dialog_loading)
                            it.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                            val lpWindow = WindowManager.LayoutParams()
                            lpWindow.copyFrom(it.window!!.attributes)
                            lpWindow.width = ViewGroup.LayoutParams.MATCH_PARENT
                            lpWindow.height = ViewGroup.LayoutParams.MATCH_PARENT
                            it.window!!.attributes = lpWindow
                            it.show()
                        }
                    }
                }
            }
        }
    }

    /**
     * Starts the request immediately; encoderType must be 0 to 2 or the array lookup throws.
     */
    constructor(strUrl:String, encoderType:Int, requestBody: String, listener: HHttpRequestPostJsonListener) {
        this.handler = HttpResultHandler(null, listener)
        this.listener = listener
        this.strUrl = strUrl
        this.encoderType = encoderTypes[encoderType]
        this.requestBody = requestBody
        this.loadingDelay = SHOW_LOADING_DELAY
        start()
    }
    constructor(strUrl: String, encoderType:Int, jsonObj : JSONObject, listener: HHttpRequestPostJsonListener) {
        this.handler = HttpResultHandler(null, listener)
        this.listener = listener
        this.strUrl = strUrl
        this.encoderType = encoderTypes[encoderType]
        this.requestBody = jsonObj.toString()
        this.loadingDelay = SHOW_LOADING_DELAY
        start()
    }
    /**
     * Unlike the context-free constructors, this one does not call start().
     */
    constructor(context: Context?, strUrl: String, encoderType:Int, jsonObj : JSONObject, listener: HHttpRequestPostJsonListener) {
        this.handler = HttpResultHandler(context, listener)
        this.listener = listener
        this.strUrl = strUrl
        this.encoderType = encoderTypes[encoderType]
        this.requestBody = jsonObj.toString()
        this.loadingDelay = SHOW_LOADING_DELAY
    }
    constructor(context: Context?, strUrl:String, encoderType:Int, requestBody: String, listener: HHttpRequestPostJsonListener, loadingDelay:Long = SHOW_LOADING_DELAY) {
        this.handler = HttpResultHandler(context, listener)
        this.listener = listener
        this.strUrl = strUrl
        this.encoderType = encoderTypes[encoderType]
        this.requestBody = requestBody
        this.loadingDelay = loadingDelay
    }

    /**
     * Counts the request before the thread runs, so isAnyInProgress() is already true when start()
     * returns. A second start() launches another thread and counts again.
     */
    fun start() {
        synchronized(this) {
            inProgressCount.incrementAndGet()
            thread = Thread(this)
            thread!!.start()
        }
    }

    /**
     * Must follow start(), because thread is null otherwise and the !! throws. The counter is
     * lowered only if a result message is later handled.
     */
    @Throws(InterruptedException::class)
    fun stop() {
        synchronized(this) {
            thread!!.interrupt()
            thread!!.join()
            thread = null
        }
    }

    override fun run()
    {
        var flag: Boolean? = null
        var conn: HttpURLConnection? = null
        try
        {
            // Queued first so the dialog timer covers connecting as well as the transfer.
            handler.sendEmptyMessageDelayed(SHOW_LOADING, loadingDelay)
            val url: URL = URL(strUrl)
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
            val reader = BufferedReader(InputStreamReader(inputStream, Charset.forName(encoderType)))
            // Reads the entire response into memory before parsing.
            val jsonString = reader.readText()
            val jsonObj: JSONObject? = parsingData(jsonString)
            jsonObj?.let {
                val msg: Message = handler.obtainMessage()
                msg.what = HTTP_OK
                msg.obj = it
                flag = handler.sendMessage(msg)
            }
            // flag stays null when parsing failed, which turns an unparseable response into
            // HTTP_FAIL.
            if (flag == null) handler.sendEmptyMessage(HTTP_FAIL)
        }
        catch(e1: Exception) {
            // Any exception, including getInputStream throwing on an HTTP error status or an
            // unknown charset name, ends in HTTP_FAIL.
            handler.sendEmptyMessage(HTTP_FAIL)
            e1.printStackTrace()
        }
        finally {
            // Runs on both paths, so the connection is released after success or failure.
            conn?.disconnect()
        }
    }

    /**
     * Returns null instead of throwing, for example for a body of "[1,2]" or plain text, which are
     * not JSON objects.
     */
    private fun parsingData(codeString:String): JSONObject? {
        var jsonObject: JSONObject? = null
        try {
            jsonObject = JSONObject(codeString)
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject
    }
}
