/*
 * Lists the connection labels that ConnectionInfo returns. Each entry's value is the exact string
 * reported, and its casing can differ from the constant name; for example, IDEN reports "iDen" and
 * UNKNOWN reports "unknown".
 */
package com.ironsource.adapters.custom.eltetor.utils

enum class ConnectionType(val value: String) {
    UNKNOWN("unknown"),
    WIRED("Wired"),
    WIFI("WiFi"),
    MOBILE("Mobile"),
    VPN("VPN"),
    GSM("GSM"),
    GPRS("GPRS"),
    EDGE("EDGE"),
    UMTS("UMTS"),
    CDMA("CDMA"),
    EVDO_0("EVDO_0"),
    EVDO_A("EVDO_A"),
    EVDO_B("EVDO_B"),
    CDMA2000_1x("CDMA2000_1x"),
    HSDPA("HSDPA"),
    HSUPA("HSUPA"),
    HSPA("HSPA"),
    IDEN("iDen"),
    LTE("LTE"),
    EHRPD(
        "eHRPD"
    ),
    HSPA_PLUS("HSPA_Plus"),
    TD_SCDMA("TD_SCDMA"),
    IWLAN(
        "IWLAN"
    ),
    NR("NR")
}
