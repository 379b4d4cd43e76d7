package com.wisecoders.dbschema.sys.licensing.states

import unnamed.LicenseState

/** No trial started yet: not licensed, a trial may start. */
class CommunityEvaluableState : LicenseState(false)

/** A running trial; [expiresAt] is the epoch day it ends. */
class TrialState(private val expiresAt: Long) : LicenseState(true) {
    fun expiresAt() = expiresAt
}
