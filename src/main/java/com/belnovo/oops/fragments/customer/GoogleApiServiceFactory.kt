/*
 * Function object that builds a new GoogleApiService through its create factory on every
 * invocation.
 */
package com.belnovo.oops.fragments.customer

import com.belnovo.oops.retrofit.GoogleApiService

internal object GoogleApiServiceFactory : () -> GoogleApiService {
    override fun invoke(): GoogleApiService {
        return GoogleApiService.create()
    }
}
