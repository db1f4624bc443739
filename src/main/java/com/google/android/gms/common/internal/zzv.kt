/*
 * The app's "incoming period" of a received message (the optimizer left it under a Play services
 * name): the privacy-mode period the message claims, and whether that period is no longer live so
 * the message has to be reopened before it is shown.
 */
package com.google.android.gms.common.internal

class zzv(@JvmField val zza: String?, @JvmField val zzc: Boolean)
