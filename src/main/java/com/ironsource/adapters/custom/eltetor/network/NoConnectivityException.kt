/*
 * IOException that NetworkConnectionInterceptor throws when the device appears offline.
 */
package com.ironsource.adapters.custom.eltetor.network

import java.io.IOException

class NoConnectivityException : IOException("No Internet Connection")
