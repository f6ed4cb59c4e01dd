/*
 * Builds a device record from one SSDP datagram so that only devices announcing one fixed service
 * type are kept. `parse` decodes the packet text, accepts only a NOTIFY announcement or an HTTP
 * reply ending in OK, and gathers the header lines into a map with upper-cased keys. It then hands
 * that map to the unicast builder (search reply, matched on ST) or the multicast builder
 * (announcement, matched on NT). Equality and hashing ignore `isByeBye` and `lastUpdated`, so a
 * refreshed or departing announcement equals the earlier record of the same device.
 */
package com.zalvavio.musicxand.common

import android.os.SystemClock
import java.net.DatagramPacket
import java.util.HashMap
import java.util.regex.Pattern

class Device(
    val isByeBye: Boolean,
    val ipAddress: String,
    val descriptionUrl: String,
    val serviceType: String,
    val macAddr: String,
    val caName: String,
    val CaDevice: String,
    val CacheControl: String?
) {
    /**
     * Milliseconds since boot from `elapsedRealtime`, so it only moves forward and is unaffected
     * by wall-clock changes; it is set at construction and by `markUpdate`.
     */
    var lastUpdated: Long = 0
        private set

    init {
        lastUpdated = SystemClock.elapsedRealtime()
    }

    fun markUpdate() {
        lastUpdated = SystemClock.elapsedRealtime()
    }

    /**
     * Compares every string field but neither `isByeBye` nor `lastUpdated`, so an ssdp:byebye
     * notice equals the alive record it refers to.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        other as Device

        if (ipAddress != other.ipAddress) return false
        if (descriptionUrl != other.descriptionUrl) return false
        if (serviceType != other.serviceType) return false
        if (macAddr != other.macAddr) return false
        if (caName != other.caName) return false
        if (CaDevice != other.CaDevice) return false
        return CacheControl == other.CacheControl
    }

    /**
     * Mixes exactly the fields `equals` compares, so equal devices always hash alike; a null
     * CacheControl contributes 0.
     */
    override fun hashCode(): Int {
        var result = ipAddress.hashCode()
        result = 31 * result + descriptionUrl.hashCode()
        result = 31 * result + serviceType.hashCode()
        result = 31 * result + macAddr.hashCode()
        result = 31 * result + caName.hashCode()
        result = 31 * result + CaDevice.hashCode()
        result = 31 * result + (CacheControl?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "Device{" +
                "ip='" + ipAddress + '\'' +
                ", descriptionUrl='" + descriptionUrl + '\'' +
                ", serviceType='" + serviceType + '\'' +
                ", Mac-Addr='" + macAddr + '\'' +
                ", CA-NAME='" + caName + '\'' +
                ", CA-DEVICE='" + CaDevice + '\'' +
                ", CACHE-CONTROL='" + CacheControl + '\'' +
                '}'
    }

    companion object {
        /**
         * Matched exactly and case-sensitively against the trimmed ST or NT header value.
         */
        const val caudioServiceType = "urn:schemas-cocktailaudio-com:device:CaWebServer:1"

        fun parse(ssdpResult: DatagramPacket): Device? {
            val map: HashMap<String, String> = HashMap()
            var k: String
            var v: String
            val pattern = Pattern.compile("([^:]*):(.*)")

            // split into lines, dropping trailing empty ones
            val tempString = String(ssdpResult.data, ssdpResult.offset, ssdpResult.length)
            // Only the received span (offset plus length) of the buffer is decoded, using the
            // platform default charset.
            val splitStrings: Array<String> = tempString.split("\r\n".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()

            // "HTTP/1.1 200 OK" and "NOTIFY * HTTP/1.1" pass, while "M-SEARCH * HTTP/1.1" or an
            // empty packet return null.
            if (splitStrings.isEmpty() || !(splitStrings[0].startsWith("NOTIFY ") || (splitStrings[0].startsWith("HTTP") && splitStrings[0].endsWith("OK")))) {
                return null
            }

            // The start line is matched too, but start lines without a colon are skipped; a
            // repeated header overwrites the earlier one.
            for (splitString in splitStrings) {
                val matcher = pattern.matcher(splitString)
                if (matcher.matches()) {
                    k = matcher.group(1).trim().uppercase()
                    v = matcher.group(2).trim()
                    if (k == "LOCATION") {
                        if (v.startsWith("http")) {
                            map[k] = v
                        } else {
                            map[k] = "http://$v"
                        }
                    } else {
                        map[k] = v
                    }
                }
            }

            if (splitStrings[0].startsWith("HTTP") && splitStrings[0].endsWith("OK")) {
                return parseUnicastReply(ssdpResult, map)
            } else {
                return parseMulticastReply(ssdpResult, map)
            }
        }

        /**
         * Builds a device from a search reply only when ST matches and LOCATION, MAC-ADDR, CA-NAME
         * and CA-DEVICE are present; a reply is never treated as byebye, and the IP comes from the
         * packet sender, not from LOCATION.
         */
        private fun parseUnicastReply(ssdpResult: DatagramPacket, headers: HashMap<String, String>): Device? {
            if (headers["ST"] == caudioServiceType) {
                if (headers["LOCATION"] != null
                    && headers["MAC-ADDR"] != null
                    && headers["CA-NAME"] != null
                    && headers["CA-DEVICE"] != null
                ) {
                    val ip = ssdpResult.address.hostAddress
                    val location = headers["LOCATION"]
                    val service = headers["ST"]
                    val MacAddr = headers["MAC-ADDR"]
                    val CaName = headers["CA-NAME"]
                    val CaDevice = headers["CA-DEVICE"]
                    val CacheControl = headers["CACHE-CONTROL"]
                    // Re-reading the headers into locals and null-checking them lets the compiler
                    // treat them as non-null for the constructor.
                    if (location == null || service == null || MacAddr == null || CaName == null || CaDevice == null) {
                        return null
                    } else {
                        return Device(
                            false,
                            ip,
                            location,
                            service,
                            MacAddr,
                            CaName,
                            CaDevice,
                            CacheControl
                        )
                    }
                }
            }
            return null
        }

        private fun parseMulticastReply(ssdpResult: DatagramPacket, headers: HashMap<String, String>): Device? {
            if (headers["NT"] == caudioServiceType) {
                // Any NTS other than "ssdp:byebye", including a missing one, yields false; a
                // byebye still needs the four headers below or it is dropped.
                val isByeBye = headers["NTS"] == "ssdp:byebye"
                if (headers["LOCATION"] != null
                    && headers["MAC-ADDR"] != null
                    && headers["CA-NAME"] != null
                    && headers["CA-DEVICE"] != null
                ) {
                    val ip = ssdpResult.address.hostAddress
                    val location = headers["LOCATION"]
                    val service = headers["NT"]
                    val MacAddr = headers["MAC-ADDR"]
                    val CaName = headers["CA-NAME"]
                    val CaDevice = headers["CA-DEVICE"]
                    val CacheControl = headers["CACHE-CONTROL"]
                    if (location == null || service == null || MacAddr == null || CaName == null || CaDevice == null) {
                        return null
                    } else {
                        return Device(
                            isByeBye,
                            ip,
                            location,
                            service,
                            MacAddr,
                            CaName,
                            CaDevice,
                            CacheControl
                        )
                    }
                }
            }
            return null
        }
    }
}
