package com.galvivo.base

/** The base of the SDK's data objects that are kept with Android.serialize. */
open class DataModel
