package com.valdano.intent.sdk.api.ppeInstruments.models

/** Why the link button is hidden; no reason is given yet. */
enum class LinkButtonHideReason
