package com.obdeto.ui

/** Display states of the voice core. */
enum class VoiceCoreState { IDLE, LISTENING, PROCESSING, SPEAKING, ERROR }
