/*
 * Supplies a GoogleApiService as a no-argument function, returning GoogleApiService.create() on
 * each invoke.
 */
package com.belnovo.oops.activities.rider

import com.belnovo.oops.retrofit.GoogleApiService

internal class GoogleApiServiceProvider : () -> GoogleApiService {
    override fun invoke(): GoogleApiService {
        return GoogleApiService.create()

    }
}
