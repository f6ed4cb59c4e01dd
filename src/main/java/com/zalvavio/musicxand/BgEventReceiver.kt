/*
 * Keeps one background thread that opens a TCP socket, sends a single HTTP-style POST carrying a
 * JSON command, then reads a stream of HTTP-framed replies whose bodies are JSON events. connect
 * and disconnect, under a lock on this object, stop any running thread by closing its socket,
 * interrupting it and joining it. They keep isDisconnectingByUser true meanwhile so that the
 * thread's exit does not report a disconnect. The thread posts every EventHandler callback to the
 * main looper, so handlers run on the UI thread in the order they were posted.
 */
package com.zalvavio.musicxand

import android.os.Handler
import android.os.Looper
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.InetSocketAddress
import java.net.Socket
import java.util.regex.Pattern
import org.json.JSONObject

object BgEventReceiver {
    /**
     * The running receiver thread, or null; it is read and replaced only inside
     * synchronized(this).
     */
    private var serverThread: BgEventReceiverThread? = null

    /**
     * Callbacks from the receiver thread; each one is posted to the main looper rather than called
     * on the socket thread.
     */
    interface EventHandler {
        fun onEventReceived(jsonEvent: JSONObject)

        fun onConnected()
        fun onDisconnected()
        fun onError(msg: String)
    }

    class BgEventReceiverThread(private val ipAddr: String, private val port: Int, private val jsonCmd: JSONObject, private val eventHandler: EventHandler) : Thread("BgEventReceiverThread") {
        /**
         * Written by the receiver thread and closed from the caller's thread through closeSocket;
         * run sets it to null on setup failure, which is how the read loop is skipped after a
         * failed connect.
         */
        @Volatile
        private var socket: Socket? = Socket()
        private val mHandler = Handler(Looper.getMainLooper()) // posts callbacks to the UI thread

        @Throws(IOException::class)
        private fun setupConnection() {
            // Blocking connect with no timeout argument; any failure goes to the catch in run.
            socket!!.connect(InetSocketAddress(ipAddr, port))

            val out = PrintWriter(BufferedWriter(OutputStreamWriter(socket!!.getOutputStream(), Charsets.UTF_8)), false)
            out.write("POST / HTTP/1.1\r\n")
            val jsonString = jsonCmd.toString()
            // The length is counted in UTF-8 bytes, not characters, so non-ASCII text gets a
            // correct header; for example "é" is one char but two bytes.
            out.write("content-length:${jsonString.toByteArray(Charsets.UTF_8).size}\r\n\r\n")
            out.write(jsonString)
            // The writer is not closed, because closing it would close the socket's stream; flush
            // alone sends the request.
            out.flush()
        }

        @Throws(IOException::class)
        fun closeSocket() {
            // Closing from another thread makes a read blocked in run throw, which ends the
            // receive loop.
            socket?.close()
        }

        @Throws(IOException::class)
        private fun readResponseHeaders(response: String): HashMap<String, String> {
            val headers = HashMap<String, String>()

            // Each line with a colon splits at its first colon; the status line has no colon, so
            // it is skipped. Keys keep their case, so the later lookup finds only the exact
            // lowercase spelling content-length.
            val fieldPattern = "([^:]*):(.*)"
            val pattern = Pattern.compile(fieldPattern)

            response.reader().use { reader ->
                reader.forEachLine {
                    val matcher = pattern.matcher(it)
                    if (matcher.matches()) {
                        val fieldName = matcher.group(1)?.trim()
                        val fieldValue = matcher.group(2)?.trim()
                        if ((fieldName != null) && (fieldValue != null)) {
                            headers[fieldName] = fieldValue
                        }
                    }
                }
            }

            return headers
        }

        private fun searchPattern(src: ByteArray, srcLen: Int, pattern: ByteArray, startIndex: Int): Int {
            // Count of start positions at which the whole pattern still fits before srcLen; for
            // example, srcLen 10 and a 4-byte pattern give starts 0 to 6.
            val totalSearchLen = srcLen - pattern.size + 1

            var index = startIndex
            while (index < totalSearchLen) {
                if (src[index] == pattern[0]) {
                    // compare the remaining bytes from the end; match once index 1 agrees
                    for (j in pattern.size - 1 downTo 1) {
                        if (src[index + j] != pattern[j]) {
                            break
                        }
                        if (j == 1) {
                            return index
                        }
                    }
                }

                index++
            }

            return -1
        }

        override fun run() {
            try {
                setupConnection()
            } catch (e: Exception) {
                mHandler.post {
                    WLog.a(e, "error setting up connection.")
                    eventHandler.onError(e.toString())
                }
                if (socket != null) {
                    socket!!.close()
                    socket = null
                }
            }

            if (socket != null) {
                mHandler.post {
                    eventHandler.onConnected()
                }

                val buffer = ByteArray(4096)
                val input = socket!!.getInputStream()
                val responseHeaderBuf = ByteArrayOutputStream(4096)
                val bodyBuf = ByteArrayOutputStream(4096)
                // CR LF CR LF, the blank line that ends an HTTP header block.
                val headerSearchPattern = byteArrayOf(0x0D, 0x0A, 0x0D, 0x0A)

                // Number of bytes at the front of buffer, left from the previous message, that
                // belong to the next one.
                var prevRead = 0
                responseHeaderBuf.reset()
                bodyBuf.reset()

                while (!this.isInterrupted()) {
                    try {
                        var offset = 0
                        var read = 0

                        var headerEnd = -1
                        do {
                            // reading the headers..
                            // if there's some previous non-processed data
                            // don't read from socket, use that data..

                            if (read == 0 && prevRead > 0) {
                                read = prevRead
                                prevRead = 0
                            } else {
                                // Appends after the bytes already held, so a header split across
                                // reads is joined in buffer.
                                read = input.read(buffer, offset, buffer.size - offset)
                            }

                            // there could be some overlap...
                            val searchStartPtr = maxOf(0, offset - headerSearchPattern.size)

                            if (read > 0) {
                                offset += read

                                // The search starts four bytes before the old offset, so a
                                // terminator split across two reads is still found; for example,
                                // after 10 bytes ending in CR LF, a read starting with CR LF is
                                // found at index 8 by a search from 6.
                                headerEnd = searchPattern(buffer, offset, headerSearchPattern, searchStartPtr)
                                // A match at index 0 is treated like -1, and continue jumps to the
                                // loop condition.
                                if (headerEnd <= 0) {
                                    // search failed. read more data..
                                    continue
                                }

                                responseHeaderBuf.write(buffer, 0, headerEnd)
                                // The bytes after the terminator in this chunk are the start of
                                // the body, possibly followed by the next message.
                                bodyBuf.write(buffer, headerEnd + headerSearchPattern.size, offset - headerEnd - headerSearchPattern.size)
                                break
                            }
                        } while (read >= 0)

                        // A negative read means end of stream.
                        if (read < 0) {
                            WLog.w("socket closed while reading.")
                            break
                        }

                        val response = responseHeaderBuf.toString("UTF-8")
                        offset = 0

                        val headers = readResponseHeaders(response)

                        // toInt throws on a non-numeric value, which the catch below turns into
                        // ending the loop.
                        val contentLen = headers["content-length"]?.toInt()

                        var bodyContent: ByteArray = ByteArray(0)
                        if (contentLen != null) {
                            // read remaining body content..
                            offset = bodyBuf.size()

                            while (offset < contentLen) {
                                // Reads no more than the missing count, so any surplus can only
                                // come from the chunk that held the header.
                                read = input.read(buffer, 0, minOf(contentLen - offset, buffer.size))
                                bodyBuf.write(buffer, 0, read)
                                offset += read
                            }

                            // For example, a 300-byte read with the header ending at 96 leaves 200
                            // body bytes. With content-length 150, the last 50 belong to the next
                            // message, so they are copied to the front of buffer, and prevRead 50
                            // makes the next header pass use them without reading the socket.
                            if (offset > contentLen) {
                                //we've read more than expected! let's pull that out...
                                bodyContent = bodyBuf.toByteArray()
                                bodyBuf.reset()
                                bodyBuf.write(bodyContent, 0, contentLen)
                                prevRead = offset - contentLen
                                ByteArrayInputStream(bodyContent, contentLen, prevRead).read(buffer)
                            }

                            bodyContent = bodyBuf.toString("UTF-8").toByteArray()

                            // Invalid JSON throws and ends the loop through the catch.
                            val jsonEvent = JSONObject(String(bodyContent))
                            mHandler.post {
                                eventHandler.onEventReceived(jsonEvent)
                            }
                        } else {
                            // Without a length the body's end is unknown, so leftover bytes are
                            // dropped and the next pass reads fresh data.
                            WLog.e("error reading events.. no content length?")
                            responseHeaderBuf.reset()

                            // we will read more data..
                            prevRead = 0
                        }

                        responseHeaderBuf.reset()
                        bodyBuf.reset()
                    } catch (e: Exception) {
                        WLog.a(e, "exception in receiver thread")
                        break
                    }
                }

                // Reached after end of stream, after an exception, or after an interrupt.
                socket!!.close()
                socket = null
                // Suppressed while connect or disconnect tears this thread down; they set the flag
                // before closing the socket and clear it only after join.
                if (!BgEventReceiver.isDisconnectingByUser) {
                    mHandler.post {
                        eventHandler.onDisconnected()
                    }
                }

            } //endif
        }
    }

    @Volatile
    var isDisconnectingByUser: Boolean = false

    fun connect(ipAddr: String, port: Int, jsonCmd: JSONObject, eventHandler: EventHandler) : Boolean {
        synchronized(this) {
            // Set before the old thread is stopped, so its exit doesn't post onDisconnected.
            this.isDisconnectingByUser = true
            if (serverThread != null) {
                disonnectLocked() // disconnect if we're already connected..
            }

            serverThread = BgEventReceiverThread(ipAddr, port, jsonCmd, eventHandler)
            serverThread!!.start()
            this.isDisconnectingByUser = false
        }
        // Always true; connection errors arrive later through onError.
        return true
    }

    private fun disonnectLocked() {
        // Closing comes first so that a blocked read returns; interrupt alone does not unblock
        // socket I/O.
        serverThread!!.closeSocket()
        serverThread!!.interrupt()
        // join runs while the lock is held, so calls from other threads wait until the old thread
        // has exited.
        serverThread!!.join()
        serverThread = null
    }

    fun disconnect() {
        synchronized(this) {
            this.isDisconnectingByUser = true
            if (serverThread != null) {
                disonnectLocked()
            }
            this.isDisconnectingByUser = false
        }
    }
}
